package atg.deployment.manifest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file of ints (4 bytes each, big-endian), appended one at a time and read by position. The
 * apply keeps in it the indexes of the repository adds it deferred.
 */
public class IntStore
{
  File mFile;
  RandomAccessFile mAccess;
  boolean mReadOnly;

  public IntStore(File pFile) {
    mFile = pFile;
  }

  /** Creates the file empty (replacing an existing one) and opens it for writing. */
  public void create()
    throws IOException
  {
    close();
    File dir = mFile.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs())
      throw new IOException("cannot make directory " + dir);
    RandomAccessFile access = new RandomAccessFile(mFile, "rw");
    access.setLength(0);
    mAccess = access;
    mReadOnly = false;
  }

  /** Opens an existing file for reading and appending; false when there is no file. */
  public boolean open()
    throws IOException
  {
    return open(false);
  }

  /** Opens an existing file; false when there is no file. */
  public boolean open(boolean pReadOnly)
    throws IOException
  {
    close();
    if (!mFile.isFile())
      return false;
    RandomAccessFile access;
    try {
      access = new RandomAccessFile(mFile, pReadOnly ? "r" : "rw");
    } catch (FileNotFoundException fnfe) {
      return false;
    }
    // A partly written last int is cut off.
    long length = access.length();
    if (!pReadOnly && length % 4 != 0)
      access.setLength(length - length % 4);
    mAccess = access;
    mReadOnly = pReadOnly;
    return true;
  }

  /** Appends a value. */
  public void add(int pValue)
    throws IOException
  {
    if (mAccess == null)
      throw new IOException("not open: " + this);
    if (mReadOnly)
      throw new IOException("opened read-only: " + this);
    long length = mAccess.length();
    mAccess.seek(length - length % 4);
    mAccess.writeInt(pValue);
  }

  /** The value at the given position. */
  public int get(int pIndex)
    throws IOException
  {
    if (mAccess == null)
      throw new IOException("not open: " + this);
    int size = size();
    if (pIndex < 0 || pIndex >= size)
      throw new IOException("no entry " + pIndex + " in " + this + " (" + size + " entries)");
    mAccess.seek(4L * pIndex);
    return mAccess.readInt();
  }

  /** The number of values; read from the file when the store is not open, 0 when there is none. */
  public int size() {
    long length;
    if (mAccess != null) {
      try {
        length = mAccess.length();
      } catch (IOException ioe) {
        length = mFile.length();
      }
    } else {
      length = mFile.length();
    }
    return (int) (length / 4);
  }

  /** Closes the file; closing a closed store does nothing. */
  public void close()
    throws IOException
  {
    RandomAccessFile access = mAccess;
    mAccess = null;
    if (access != null)
      access.close();
  }

  /** Closes and removes the file; a missing file is fine. */
  public void delete()
    throws IOException
  {
    close();
    if (mFile.exists() && !mFile.delete())
      throw new IOException("cannot delete " + mFile);
  }

  /** A one-line summary: file, size, first and last values. */
  public String dumpSummary() {
    StringBuffer b = new StringBuffer();
    b.append(this).append(" size=").append(size());
    if (mAccess != null && size() > 0) {
      try {
        b.append(" first=").append(get(0)).append(" last=").append(get(size() - 1));
      } catch (IOException ioe) {
        b.append(" unreadable: ").append(ioe.getMessage());
      }
    }
    b.append(mAccess == null ? " closed" : (mReadOnly ? " read-only" : " open"));
    return b.toString();
  }

  public String toString() {
    return "IntStore(" + mFile + ")";
  }
}
