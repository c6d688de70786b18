package atg.deployment.file;

import atg.nucleus.GenericService;

/**
 * The file deployment service of this host: the port it is reached on and the handler that looks
 * up and checks deployed files.
 */
public class FileDeploymentServer extends GenericService
{
  int mPort;
  FileDeploymentHandler mFileDeploymentHandler;

  /** The port of the file deployment service, reported to the controller. */
  public int getPort() {
    return mPort;
  }

  public void setPort(int pPort) {
    mPort = pPort;
  }

  public FileDeploymentHandler getFileDeploymentHandler() {
    return mFileDeploymentHandler;
  }

  public void setFileDeploymentHandler(FileDeploymentHandler pFileDeploymentHandler) {
    mFileDeploymentHandler = pFileDeploymentHandler;
  }
}
