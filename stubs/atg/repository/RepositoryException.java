// Stand-in for the application server host: the failure of a repository operation.
package atg.repository;

/**
 * Thrown when a repository operation fails.
 */
public class RepositoryException extends Exception
{
  public RepositoryException(String pMessage) { super(pMessage); }
  public RepositoryException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
