// Stand-in for the application server host: one item of a repository.
package atg.repository;

/**
 * An item of a repository.
 */
public interface RepositoryItem
{
  public String getRepositoryId();

  /** A String, a RepositoryItem for a reference property, or null when unset. */
  public Object getPropertyValue(String pPropertyName);

  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;

  public Repository getRepository();
}
