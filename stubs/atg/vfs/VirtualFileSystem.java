// Stand-in for the application server host: the virtual file system interface.
package atg.vfs;

/**
 * A tree of files addressed by "/" separated paths relative to its root.
 */
public interface VirtualFileSystem
{
  /** Returns the file at the given path; the file need not exist. */
  public VirtualFile getFile(VirtualPath pPath);

  /** Returns the file at the given "/" separated path, relative to the root. */
  public VirtualFile getFile(String pPath);

  /** Returns the name of this file system. */
  public String getVFSName();

  /** Tells the file system that its contents were changed from outside. */
  public void handleUpdate();
}
