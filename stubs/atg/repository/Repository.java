// Stand-in for the application server host: a store of items described by item descriptors.
package atg.repository;

/**
 * A store of items, each of one item descriptor and identified by its repository id.
 */
public interface Repository
{
  /** Returns the item with that id and item descriptor, or null when there is none. */
  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException;

  /** Returns the item descriptor of that name; an unknown name is an error. */
  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException;

  /** The names of the item descriptors, in their defined order. */
  public String[] getItemDescriptorNames();
}
