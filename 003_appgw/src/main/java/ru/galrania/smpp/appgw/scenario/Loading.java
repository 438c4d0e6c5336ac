/*
 * Tracks a scenario file and the resource files it depends on, recording each one's modification
 * time so needReload can later tell whether any of them changed on disk. The address string is
 * stored and returned unchanged. Files are registered through the constructor and addResourceFile,
 * and needReload then compares the current timestamps against those stored values.
 */
package ru.galrania.smpp.appgw.scenario;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

public class Loading
{
    private static Category cat = Category.getInstance(Loading.class);

    private String address;
    private File scenariosFile;
    private long scenariosFileLastModified;
    /**
     * Maps each File to a Long holding the modification time recorded for it; adding the same file
     * again overwrites its entry.
     */
    private HashMap resourceFiles = new HashMap();

    /**
     * The scenario file's timestamp is taken here, so only changes made after construction count
     * as modifications; the file must be non-null.
     */
    public Loading(String address, File file)
    {
        setAddress(address);
        setScenariosFile(file);
        setScenariosFileLastModified(file.lastModified());
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public File getScenariosFile()
    {
        return scenariosFile;
    }

    public void setScenariosFile(File scenariosFile)
    {
        this.scenariosFile = scenariosFile;
    }

    public long getScenariosFileLastModified()
    {
        return scenariosFileLastModified;
    }

    public void setScenariosFileLastModified(long scenariosFileLastModified)
    {
        this.scenariosFileLastModified = scenariosFileLastModified;
    }

    /**
     * Records the given timestamp rather than the file's current one, and needReload compares
     * against it.
     */
    public void addResourceFile(File file, long lastModified)
    {
        resourceFiles.put(file, new Long(lastModified));
    }

    public void addResourceFile(File file)
    {
        resourceFiles.put(file, new Long(file.lastModified()));
    }

    public boolean isExists()
    {
        return scenariosFile.exists();
    }

    /**
     * Returns true on the first timestamp mismatch, checking the scenario file before any resource
     * file. Any difference counts, including an older time. A deleted file reports 0 from
     * File.lastModified, which also differs from a nonzero stored time.
     */
    public boolean needReload()
    {
        File file;
        long fileLastModified;

        if (scenariosFile.lastModified() != scenariosFileLastModified) {
            cat.debug(scenariosFile + " modified.");
            return true;
        }
        for (Iterator iterator = resourceFiles.keySet().iterator(); iterator.hasNext();) {
            file = (File) iterator.next();
            fileLastModified = (((Long) resourceFiles.get(file)).longValue());
            if (file.lastModified() != fileLastModified) {
                cat.debug(file + " modified.");
                return true;
            }
        }
        return false;
    }
}
