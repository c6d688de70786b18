package atg.deployment.manifest;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps the manifests the controller sends as <code>&lt;directory&gt;/&lt;id&gt;.jar</code>
 * and reads them back as Manifest objects.
 */
public class ManifestManager
  extends GenericService
{
  /** The file name suffix of a stored manifest. */
  public static final String MANIFEST_SUFFIX = ".jar";

  File mDirectory;

  /** Sets the folder the manifests are kept in. */
  public void setDirectory(File pDirectory) {
    mDirectory = pDirectory;
  }

  /** The folder the manifests are kept in. */
  public File getDirectory() {
    return mDirectory;
  }

  /** Without a configured directory, uses "manifests" in the data directory; makes the folder. */
  public void doStartService()
    throws ServiceException
  {
    if (!mDirectory.isDirectory() && !mDirectory.mkdirs())
      throw new ServiceException("cannot make manifest directory " + mDirectory);
  }

  /** The file a manifest is stored in. */
  public File getManifestFile(String pManifestID)
    throws ManifestException
  {
    return new File(mDirectory, pManifestID + MANIFEST_SUFFIX);
  }

  /** The stored manifest with its header read, or null when there is none. */
  public Manifest getManifest(String pManifestID)
    throws ManifestException
  {
    File file = getManifestFile(pManifestID);
    if (!file.isFile())
      return null;
    return new Manifest(pManifestID, file);
  }

  /** Reads the stored manifest again; a missing one is an error. */
  public Manifest reloadManifest(String pManifestID)
    throws ManifestException
  {
    Manifest manifest = getManifest(pManifestID);
    if (manifest == null)
      throw new ManifestException("no manifest " + pManifestID + " in " + mDirectory);
    return manifest;
  }

  /** A stream that stores the bytes written to it as the manifest's jar (replacing one). */
  public OutputStream getManifestJarOutputStream(String pManifestID)
    throws ManifestException
  {
    File file = getManifestFile(pManifestID);
    if (!mDirectory.isDirectory() && !mDirectory.mkdirs())
      throw new ManifestException("cannot make manifest directory " + mDirectory);
    try {
      return new BufferedOutputStream(new FileOutputStream(file));
    } catch (IOException ioe) {
      throw new ManifestException("cannot write manifest " + file, ioe);
    }
  }

  /** Deletes the stored manifest; a missing one is fine. */
  public void deleteManifest(String pManifestID)
    throws ManifestException
  {
    File file = getManifestFile(pManifestID);
    if (!file.exists())
      return;
    if (!file.delete())
      throw new ManifestException("cannot delete manifest " + file);
    if (isLoggingDebug())
      logDebug("deleted manifest " + file);
  }
}
