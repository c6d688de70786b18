// Stand-in for the application server host: a property of a repository item descriptor.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

/**
 * A property of an item descriptor. A reference property names the item descriptor of the items
 * it refers to; a plain string property has none.
 */
public class RepositoryPropertyDescriptor extends DynamicPropertyDescriptor
{
  volatile RepositoryItemDescriptor mPropertyItemDescriptor;
  volatile RepositoryItemDescriptor mComponentItemDescriptor;

  public RepositoryPropertyDescriptor(String pName) { super(pName); }

  /** The item descriptor of the referenced item, null for a plain string property. */
  public RepositoryItemDescriptor getPropertyItemDescriptor() { return mPropertyItemDescriptor; }
  public void setPropertyItemDescriptor(RepositoryItemDescriptor pDescriptor) { mPropertyItemDescriptor = pDescriptor; }

  /** The item descriptor of the elements of a collection property, null here (no collections). */
  public RepositoryItemDescriptor getComponentItemDescriptor() { return mComponentItemDescriptor; }
  public void setComponentItemDescriptor(RepositoryItemDescriptor pDescriptor) { mComponentItemDescriptor = pDescriptor; }
}
