// Stand-in for the application server host: the event of an added, updated or removed repository item.
package atg.repository;

import java.util.EventObject;

/**
 * Names the item (item descriptor and repository id) that was added, updated or removed.
 * The source is the item descriptor.
 */
public class PropertiesChangedEvent extends EventObject
{
  String mItemDescriptorName;
  String mRepositoryId;

  public PropertiesChangedEvent(Object pSource, String pItemDescriptorName, String pRepositoryId) {
    super(pSource);
    mItemDescriptorName = pItemDescriptorName;
    mRepositoryId = pRepositoryId;
  }

  public String getItemDescriptorName() { return mItemDescriptorName; }
  public String getRepositoryId() { return mRepositoryId; }
}
