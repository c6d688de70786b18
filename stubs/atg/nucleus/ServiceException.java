// Stand-in for the application server host: the failure of a component's start or stop.
package atg.nucleus;

/**
 * Thrown when a component cannot start or stop.
 */
public class ServiceException extends Exception
{
  public ServiceException(String pMessage) { super(pMessage); }
  public ServiceException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
