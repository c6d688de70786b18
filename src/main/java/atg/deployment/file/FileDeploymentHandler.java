package atg.deployment.file;

import atg.vfs.VirtualFile;

import java.util.Map;

/**
 * Looks up deployed files in the file systems of this host and checks them against what the
 * controller deployed.
 */
public interface FileDeploymentHandler
{
  /**
   * Returns the file at pFilePath in the file system component at pFileSystemPath, or an error
   * when there is no such file system.
   */
  public VirtualFileReturn getVirtualFile(int pRequest, String pFileSystemPath, String pFilePath,
                                          Map pAttributes, boolean pMustExist, boolean pMustBeFile);

  /**
   * Returns null when the file matches the checksum, size and last modified time given (a 0 is
   * not compared), else an error naming what differs.
   */
  public FileDeploymentError checksumFile(String pFileSystemPath, String pFilePath, long pChecksum,
                                          long pSize, long pLastModified, VirtualFile pFile,
                                          Map pAttributes);
}
