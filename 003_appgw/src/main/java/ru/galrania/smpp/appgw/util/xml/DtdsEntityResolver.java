/*
 * Resolves XML external entities such as DTDs to files in a local directory that is checked when
 * the resolver is built. The parser calls resolveEntity with each system ID. The ID is mapped to a
 * path under the repository and canonicalised, and it is refused unless it lies within that
 * directory.
 */
package ru.galrania.smpp.appgw.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.galrania.smpp.appgw.InitializationException;

public class DtdsEntityResolver implements EntityResolver {

  private String dtdRepository = null;

  /**
   * The repository must be a non-blank path naming an existing directory, or construction fails.
   */
  public DtdsEntityResolver(String dtdRepository) throws InitializationException {
    if (dtdRepository == null || dtdRepository.trim().equals(""))
      throw new InitializationException("Illegal DTD repository.");
    else {
      File dtdDir = new File(dtdRepository);
      if (!dtdDir.exists())
        throw new InitializationException("DTD repository not found.");
      else if (!dtdDir.isDirectory())
        throw new InitializationException("Illegal DTD repository.");
      else
        this.dtdRepository = dtdRepository;
    }
  }

  public InputSource resolveEntity(String publicId, String systemId)
          throws SAXException, IOException {
    // file:/// URLs are reduced to their last path segment and looked up in the repository
    File base = new File(dtdRepository).getCanonicalFile();
    File dtd = new File(
            dtdRepository + System.getProperty("file.separator") +
                    (systemId.toLowerCase().startsWith("file:///")
                            ? systemId.substring(systemId.lastIndexOf("/")) : systemId)).getCanonicalFile();
    if (!isInside(base, dtd))
      throw new FileNotFoundException("DTD not found in repository: " + systemId);
    return new InputSource(new FileInputStream(dtd));
  }

  /**
   * Walks up from the file's parent, so files in nested subdirectories pass but the base itself
   * does not.
   */
  private static boolean isInside(File base, File file) {
    for (File f = file.getParentFile(); f != null; f = f.getParentFile())
      if (f.equals(base))
        return true;
    return false;
  }
}
