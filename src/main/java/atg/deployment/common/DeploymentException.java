package atg.deployment.common;

/**
 * A failure of a deployment step. The message given is kept exactly, so the deployment threads
 * can recognise their "STOP" and "ABORT" exceptions by it.
 */
public class DeploymentException extends Exception {
  private static final long serialVersionUID = 1L;

  /** Makes an exception with exactly this message. */
  public DeploymentException(String pMessage) {
    super(pMessage);
  }

  /** Makes an exception with exactly this message and a cause. */
  public DeploymentException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

  /**
   * Makes an exception whose message is the text of the key in the named bundle, formatted with
   * the arguments (the key itself when the bundle has no such text).
   */
  public DeploymentException(String pBundleName, String pKey, Object[] pArgs) {
    super(ResourceUtil.format(ResourceUtil.getStringResource(pBundleName, pKey), pArgs));
  }
}
