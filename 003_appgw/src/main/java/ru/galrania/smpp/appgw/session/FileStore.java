/*
 * Keeps sessions as files in one directory, one file per session key, with the key URL-encoded
 * into the file name plus ".session" so that keys() can decode each name back into its key. load
 * and save go through Session.readObjectData and writeObjectData on object streams, and remove and
 * clear delete files. processExpires walks the stored keys, skips the ones the manager has loaded,
 * and deletes and ends each stored session that is no longer valid. The directory is "sessions"
 * under the working directory unless setDirectory changes it, and save creates it.
 */
package ru.galrania.smpp.appgw.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Keeps the sessions of a SessionPersistentManager in a directory, one file per session key, each
 * holding what Session.writeObjectData writes.
 */
public class FileStore {
	private static final Category Log = Category.getInstance(FileStore.class);
	private static final String EXTENSION = ".session";

	private File directory = new File("sessions");
	private ISessionManager manager = null;

	public void setDirectory(String path) {
		directory = new File(path);
	}

	public void setManager(ISessionManager manager) {
		this.manager = manager;
	}

	private File file(String key) throws IOException {
		// URLEncoder keeps "." and "*" and encodes "#", so the key "79001000001.*100#" becomes the
		// file "79001000001.*100%23.session".
		return new File(directory, URLEncoder.encode(key, "UTF-8") + EXTENSION);
	}

	public String[] keys() throws IOException {
		final List keys = new ArrayList();
		// list() gives null when the directory is missing or is not a directory, and the loop then
		// finds no keys.
		final String[] names = directory.list();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].endsWith(EXTENSION))
				keys.add(URLDecoder.decode(names[i].substring(0, names[i].length() - EXTENSION.length()), "UTF-8"));
		return (String[]) keys.toArray(new String[keys.size()]);
	}

	public int getSize() {
		try {
			return keys().length;
		} catch (IOException e) {
			// A store that cannot be read counts as empty.
			return 0;
		}
	}

	/** null when no session is stored under the key. */
	public Session load(String key) throws ClassNotFoundException, IOException {
		final File file = file(key);
		if (!file.exists())
			return null;
		final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			final Session session = new Session();
			session.readObjectData(in);
			return session;
		} finally {
			in.close();
		}
	}

	public void save(Session session) throws IOException {
		// A failed mkdirs is ignored here; if the path is a regular file, FileOutputStream throws
		// an IOException that reaches the caller.
		directory.mkdirs();
		final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file(session.getKey()))));
		try {
			session.writeObjectData(out);
		} finally {
			out.close();
		}
	}

	public void remove(String key) throws IOException {
		file(key).delete();
	}

	public void clear() throws IOException {
		final String[] keys = keys();
		for (int i = 0; i < keys.length; i++)
			remove(keys[i]);
	}

	/** Ends and removes each stored session that expired; the manager's copy in memory is its own. */
	public void processExpires() {
		try {
			final String[] keys = keys();
			for (int i = 0; i < keys.length; i++) {
				if (manager != null && manager.isLoaded(keys[i]))
					continue;
				final Session session = load(keys[i]);
				// load gives null when the file disappeared after keys() listed it, and such a key
				// is passed over.
				if (session != null && !session.isValid()) {
					remove(keys[i]);
					if (manager != null)
						manager.sessionEnd(session);
				}
			}
		} catch (Exception e) {
			// One failure ends the pass for the remaining keys, and the next call starts over from
			// a fresh listing.
			Log.error("Expiring stored sessions failed.", e);
		}
	}
}
