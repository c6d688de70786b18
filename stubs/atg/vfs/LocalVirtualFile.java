// Stand-in for the application server host: a virtual file backed by a file on the local disk.
package atg.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A virtual file that maps its path onto a folder of the local disk.
 */
public class LocalVirtualFile implements VirtualFile
{
  VirtualFileSystem mFileSystem;
  File mRoot;
  VirtualPath mPath;
  File mFile;

  /** Makes the file at pPath under pRoot, owned by pFileSystem. */
  public LocalVirtualFile(VirtualFileSystem pFileSystem, File pRoot, VirtualPath pPath) {
    if (pRoot == null)
      throw new IllegalStateException("no root folder set for " + pFileSystem);
    mFileSystem = pFileSystem;
    mRoot = pRoot;
    mPath = pPath;
    File file = pRoot;
    String[] elements = pPath.getElements();
    for (int i = 0; i < elements.length; i++)
      file = new File(file, elements[i]);
    mFile = file;
  }

  public boolean exists() {
    return mFile.exists();
  }

  public boolean isDirectory() {
    return mFile.isDirectory();
  }

  public String[] list() {
    String[] names = mFile.list();
    if (names == null) return new String[0];
    Arrays.sort(names);
    return names;
  }

  public VirtualFile getChild(String pName) {
    return new LocalVirtualFile(mFileSystem, mRoot, mPath.getChild(pName));
  }

  public String getPath() {
    return mPath.toString();
  }

  public long length() {
    return mFile.length();
  }

  public long lastModified() {
    return mFile.lastModified();
  }

  public boolean delete() {
    return mFile.delete();
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(mFile);
  }

  public OutputStream getOutputStream() throws IOException {
    File parent = mFile.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
      throw new IOException("cannot make folder " + parent);
    return new FileOutputStream(mFile);
  }

  public String toString() {
    return mFileSystem.getVFSName() + ":" + getPath();
  }
}
