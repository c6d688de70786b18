// Stand-in for the application server host: the failure of a transaction boundary.
package atg.dtm;

/**
 * Thrown when a transaction cannot be begun or ended.
 */
public class TransactionDemarcationException extends Exception
{
  public TransactionDemarcationException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
