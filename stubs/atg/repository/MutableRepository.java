// Stand-in for the application server host: a repository whose items can be added, changed and removed.
package atg.repository;

/**
 * A repository that can be changed.
 */
public interface MutableRepository extends Repository
{
  /** Makes a new item that is not stored yet; a null id gets a generated one. */
  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException;

  /** Stores a new item made by createItem; an existing id is an error. */
  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException;

  /** Returns a changeable copy of the item, or null when there is none. */
  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException;

  /** Stores the changes of an item got with getItemForUpdate. */
  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException;

  /** Removes the item; an absent item is not an error. */
  public void removeItem(String pId, String pDescriptorName) throws RepositoryException;
}
