// Stand-in for the application server host: a repository item whose properties can be set.
package atg.repository;

/**
 * An item whose properties can be changed; the changes are stored by the repository's
 * addItem or updateItem.
 */
public interface MutableRepositoryItem extends RepositoryItem
{
  /** Sets a String, a RepositoryItem (or its id) for a reference property, or null to clear. */
  public void setPropertyValue(String pPropertyName, Object pValue);
}
