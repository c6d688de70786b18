// Stand-in for the application server host: the description of one kind of repository item.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

/**
 * Describes one kind of item of a repository: its name and properties.
 */
public interface RepositoryItemDescriptor
{
  public String getItemDescriptorName();

  public Repository getRepository();

  /** A view for querying the items of this descriptor. */
  public RepositoryView getRepositoryView();

  public DynamicPropertyDescriptor[] getPropertyDescriptors();

  /** The property of that name, or null. */
  public DynamicPropertyDescriptor getPropertyDescriptor(String pName);

  /** True when items of the other descriptor are items of this one (here: same name). */
  public boolean areInstances(RepositoryItemDescriptor pDescriptor);
}
