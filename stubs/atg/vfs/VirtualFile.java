// Stand-in for the application server host: a file in a virtual file system.
package atg.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder of a virtual file system. The file need not exist.
 */
public interface VirtualFile
{
  public boolean exists();

  public boolean isDirectory();

  /** Returns the names of the children, sorted; empty when this is not a folder. */
  public String[] list();

  /** Returns the named child of this folder. */
  public VirtualFile getChild(String pName);

  /** Returns the path within the file system, "/" separated, e.g. "/a/b.txt". */
  public String getPath();

  /** Returns the size in bytes, 0 when missing. */
  public long length();

  /** Returns the last modification time in milliseconds, 0 when missing. */
  public long lastModified();

  /** Deletes this file, or this folder when it is empty. */
  public boolean delete();

  public InputStream getInputStream() throws IOException;

  /** Opens the file for writing, replacing its contents; missing parent folders are made. */
  public OutputStream getOutputStream() throws IOException;
}
