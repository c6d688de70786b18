package atg.deployment.manifest;

import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One file operation of a manifest, bound to the file system its path resolved to: the file's
 * path in that file system and, for an add or update, the manifest entry holding its bytes.
 */
public class FileState
{
  String mStreamId;
  int mIndex;
  String mVFSPath;
  String mFilePath;
  String mEntryName;
  VirtualFileSystem mFileSystem;
  Manifest mManifest;

  FileState(String pStreamId, int pIndex, String pVFSPath, String pFilePath, String pEntryName,
            VirtualFileSystem pFileSystem, Manifest pManifest)
  {
    mStreamId = pStreamId;
    mIndex = pIndex;
    mVFSPath = pVFSPath;
    mFilePath = pFilePath;
    mEntryName = pEntryName;
    mFileSystem = pFileSystem;
    mManifest = pManifest;
  }

  /** Writes the file from the manifest entry. */
  public void addFile()
    throws IOException
  {
    writeFile();
  }

  /** Rewrites the file from the manifest entry; a missing file is created. */
  public void updateFile()
    throws IOException
  {
    writeFile();
  }

  /** Removes the file (or folder); a file that is not there is fine. */
  public void removeFile()
    throws IOException
  {
    VirtualFile file = mFileSystem.getFile(mFilePath);
    if (file == null || !file.exists())
      return;
    boolean deleted;
    if (file.isDirectory())
      deleted = VirtualFileUtils.deleteAll(file);
    else
      deleted = file.delete();
    if (!deleted && file.exists())
      throw new IOException("cannot remove " + this);
  }

  void writeFile()
    throws IOException
  {
    if (mEntryName == null)
      throw new IOException("no content entry for " + this);
    VirtualFile file = mFileSystem.getFile(mFilePath);
    if (file == null)
      throw new IOException("no file " + mFilePath + " in " + mVFSPath);
    if (file.isDirectory())
      throw new IOException("a folder is in the way of " + this);
    InputStream in = mManifest.getEntryInputStream(mEntryName);
    try {
      OutputStream out = file.getOutputStream();
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
          out.write(buffer, 0, n);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append("FileState[").append(mStreamId).append('#').append(mIndex).append(' ')
      .append(mVFSPath).append(':').append(mFilePath);
    if (mEntryName != null)
      b.append(" <- ").append(mEntryName);
    b.append(']');
    return b.toString();
  }
}
