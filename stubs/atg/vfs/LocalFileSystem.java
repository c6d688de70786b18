// Stand-in for the application server host: a virtual file system over a folder of the local disk.
package atg.vfs;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.io.File;

/**
 * A virtual file system whose files are those under the folder of its <code>root</code> property.
 * Files are read from the disk on each access, so there is nothing to refresh.
 */
public class LocalFileSystem extends GenericService implements VirtualFileSystem
{
  File mRoot;

  public LocalFileSystem() {
  }

  /** Makes a file system over pRoot, named pName (for one that is not a registered component). */
  public LocalFileSystem(String pName, File pRoot) {
    setName(pName);
    mRoot = pRoot;
  }

  /** The folder that holds the files. */
  public void setRoot(File pRoot) {
    mRoot = pRoot;
  }

  /** Makes the root folder when it is missing. */
  public void doStartService() throws ServiceException {
    if (mRoot == null)
      throw new ServiceException("property root is not set");
    if (!mRoot.isDirectory() && !mRoot.mkdirs())
      throw new ServiceException("cannot make root folder " + mRoot);
  }

  public VirtualFile getFile(VirtualPath pPath) {
    return new LocalVirtualFile(this, mRoot, pPath);
  }

  public VirtualFile getFile(String pPath) {
    return getFile(new VirtualPath(pPath));
  }

  /** Returns the absolute name, else the name. */
  public String getVFSName() {
    if (getAbsoluteName() != null) return getAbsoluteName();
    return getName();
  }

  /** Files are read from the disk each time, so an update needs no work. */
  public void handleUpdate() {
    if (isLoggingDebug()) logDebug("handleUpdate: " + mRoot);
  }

  /** Names the class, the file system and its root folder. */
  public String toString() {
    return getClass().getName() + ":" + getVFSName() + "[" + mRoot + "]";
  }
}
