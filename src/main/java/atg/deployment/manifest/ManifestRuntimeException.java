package atg.deployment.manifest;

/**
 * A manifest was used in a way its state does not allow (for instance read while closed).
 */
public class ManifestRuntimeException
  extends RuntimeException
{
  public ManifestRuntimeException(String pMessage) {
    super(pMessage);
  }
}
