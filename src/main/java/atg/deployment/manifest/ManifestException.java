package atg.deployment.manifest;

/**
 * A manifest could not be stored, read, verified or resolved.
 */
public class ManifestException
  extends Exception
{
  public ManifestException(String pMessage) {
    super(pMessage);
  }

  public ManifestException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
