package atg.deployment.file;

import atg.vfs.VirtualFile;

/**
 * The result of looking up a deployed file: the file, or the error saying why there is none.
 */
public class VirtualFileReturn
{
  VirtualFile mFile;
  FileDeploymentError mMessage;

  public VirtualFileReturn(VirtualFile pFile, FileDeploymentError pMessage) {
    mFile = pFile;
    mMessage = pMessage;
  }

  /** Returns the file, or null when it could not be looked up. */
  public VirtualFile getFile() {
    return mFile;
  }

  /** Returns the error, or null when the file was looked up. */
  public FileDeploymentError getMessage() {
    return mMessage;
  }
}
