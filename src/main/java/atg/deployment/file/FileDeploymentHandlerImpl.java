package atg.deployment.file;

import atg.deployment.common.RConstants;
import atg.deployment.common.ResourceUtil;
import atg.nucleus.Nucleus;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Looks up deployed files in the file system components of the global Nucleus and checks them
 * against the checksum (CRC32 of the bytes), size and last modified time the controller recorded.
 */
public class FileDeploymentHandlerImpl implements FileDeploymentHandler
{
  /**
   * Returns the file at pFilePath in the file system component at pFileSystemPath. The result
   * holds an error instead when the path names no file system, when pMustExist is set and the
   * file is missing, or when pMustBeFile is set and it is a folder. pRequest and pAttributes
   * belong to the caller; this handler does not use them.
   */
  public VirtualFileReturn getVirtualFile(int pRequest, String pFileSystemPath, String pFilePath,
                                          Map pAttributes, boolean pMustExist, boolean pMustBeFile) {
    try {
      Nucleus nucleus = Nucleus.getGlobalNucleus();
      Object component = null;
      if (nucleus != null && pFileSystemPath != null)
        component = nucleus.resolveName(pFileSystemPath);
      if (component == null)
        return error(ResourceUtil.format(RConstants.ESM_DEST_NOT_FOUND, pFileSystemPath), null);
      if (!(component instanceof VirtualFileSystem))
        return error(ResourceUtil.format(RConstants.ESM_VFS_NOT_VFS, pFileSystemPath,
                                         component.getClass().getName()), null);
      if (pFilePath == null)
        return error("No file path given for file system " + pFileSystemPath, null);

      VirtualFile file = ((VirtualFileSystem) component).getFile(pFilePath);
      if (pMustExist && !file.exists())
        return error(ResourceUtil.format(RConstants.FILE_DOES_NOT_EXIST, pFilePath, pFileSystemPath), null);
      if (pMustBeFile && file.isDirectory())
        return error("File " + pFilePath + " in " + pFileSystemPath + " is a folder", null);
      return new VirtualFileReturn(file, null);
    } catch (RuntimeException re) {
      return error("Cannot look up file " + pFilePath + " in " + pFileSystemPath + ": " + re, re);
    }
  }

  /**
   * Returns null when the file matches, else an error naming each of checksum, size and last
   * modified time that differs. A 0 argument is not compared. With a null pFile the file is
   * looked up by pFileSystemPath and pFilePath.
   */
  public FileDeploymentError checksumFile(String pFileSystemPath, String pFilePath, long pChecksum,
                                          long pSize, long pLastModified, VirtualFile pFile,
                                          Map pAttributes) {
    VirtualFile file = pFile;
    if (file == null) {
      VirtualFileReturn result = getVirtualFile(0, pFileSystemPath, pFilePath, pAttributes, true, true);
      if (result.getMessage() != null)
        return result.getMessage();
      file = result.getFile();
    }

    List differences = new ArrayList();
    if (pSize != 0 && file.length() != pSize)
      differences.add("size is " + file.length() + ", expected " + pSize);
    if (pLastModified != 0 && file.lastModified() != pLastModified)
      differences.add("last modified is " + file.lastModified() + ", expected " + pLastModified);
    if (pChecksum != 0) {
      long checksum;
      try {
        checksum = checksum(file);
      } catch (IOException ioe) {
        return new FileDeploymentError("Cannot read file " + pFilePath + " in " + pFileSystemPath + ": " + ioe, ioe);
      }
      if (checksum != pChecksum)
        differences.add("checksum is " + checksum + ", expected " + pChecksum);
    }
    if (differences.isEmpty())
      return null;

    StringBuilder b = new StringBuilder("File ").append(pFilePath).append(" in ")
      .append(pFileSystemPath).append(" does not match: ");
    for (int i = 0; i < differences.size(); i++) {
      if (i > 0) b.append("; ");
      b.append(differences.get(i));
    }
    return new FileDeploymentError(b.toString());
  }

  /** Returns the CRC32 of the file's bytes. */
  public static long checksum(VirtualFile pFile) throws IOException {
    CRC32 crc = new CRC32();
    byte[] buffer = new byte[8192];
    try (InputStream in = pFile.getInputStream()) {
      int count;
      while ((count = in.read(buffer)) > 0)
        crc.update(buffer, 0, count);
    }
    return crc.getValue();
  }

  VirtualFileReturn error(String pMessage, Throwable pCause) {
    return new VirtualFileReturn(null, new FileDeploymentError(pMessage, pCause));
  }
}
