package atg.deployment.manifest;

import atg.beans.DynamicPropertyDescriptor;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One repository operation of a manifest, bound to the item descriptor its path resolved to:
 * the item's id and the property values it carries (a reference as the referenced item's id,
 * null to clear).
 */
public class ItemState
{
  String mStreamId;
  int mIndex;
  String mPath;
  String mItemDescriptorName;
  String mId;
  Map mProperties;
  RepositoryItemDescriptor mItemDescriptor;
  boolean mCreateMissing;

  ItemState(String pStreamId, int pIndex, String pPath, String pItemDescriptorName, String pId,
            Map pProperties, RepositoryItemDescriptor pItemDescriptor, boolean pCreateMissing)
  {
    mStreamId = pStreamId;
    mIndex = pIndex;
    mPath = pPath;
    mItemDescriptorName = pItemDescriptorName;
    mId = pId;
    mProperties = new LinkedHashMap(pProperties);
    mItemDescriptor = pItemDescriptor;
    mCreateMissing = pCreateMissing;
  }

  /** The resolved item descriptor (of the shadow repository in switch mode). */
  public RepositoryItemDescriptor getItemDescriptor() {
    return mItemDescriptor;
  }

  /** The repository item's id. */
  public String getId() {
    return mId;
  }

  //-------------------------------------
  /**
   * Adds the item with its properties. A reference whose item is not in the repository yet is
   * left out, and false is returned so the caller applies this state again later as an update.
   * An item that is already there gets the properties set instead.
   */
  public boolean addItem(MutableRepository pRepository)
    throws RepositoryException
  {
    MutableRepositoryItem item = pRepository.getItemForUpdate(mId, mItemDescriptorName);
    boolean exists = (item != null);
    if (!exists)
      item = pRepository.createItem(mId, mItemDescriptorName);
    boolean complete = setProperties(item, true);
    if (exists)
      pRepository.updateItem(item);
    else
      pRepository.addItem(item);
    return complete;
  }

  /**
   * Sets every property of the item. A missing item is created, except for a state that must
   * not create one (a defunct-reference update), which is then skipped.
   */
  public void updateItem(MutableRepository pRepository)
    throws RepositoryException
  {
    MutableRepositoryItem item = pRepository.getItemForUpdate(mId, mItemDescriptorName);
    if (item == null) {
      if (!mCreateMissing)
        return;
      item = pRepository.createItem(mId, mItemDescriptorName);
      setProperties(item, false);
      pRepository.addItem(item);
    } else {
      setProperties(item, false);
      pRepository.updateItem(item);
    }
  }

  /** Removes the item; an item that is not there is fine. */
  public void removeItem(MutableRepository pRepository)
    throws RepositoryException
  {
    if (pRepository.getItem(mId, mItemDescriptorName) != null)
      pRepository.removeItem(mId, mItemDescriptorName);
  }

  //-------------------------------------
  /**
   * Sets the properties on the item. A reference to an item that is not there is left out
   * when pDeferMissing (and false returned), otherwise it is an error.
   */
  boolean setProperties(MutableRepositoryItem pItem, boolean pDeferMissing)
    throws RepositoryException
  {
    boolean complete = true;
    for (Iterator i = mProperties.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry) i.next();
      String name = (String) e.getKey();
      String value = (String) e.getValue();
      RepositoryItemDescriptor target = getReferencedItemDescriptor(name);
      if (target == null || value == null) {
        pItem.setPropertyValue(name, value);
        continue;
      }
      RepositoryItem referenced = findReferencedItem(target, value);
      if (referenced != null) {
        pItem.setPropertyValue(name, referenced);
      } else if (pDeferMissing) {
        complete = false;
      } else {
        throw new RepositoryException("item " + value + " of " + target.getItemDescriptorName()
                                      + " referenced by property " + name + " of " + describe()
                                      + " is not in the repository");
      }
    }
    return complete;
  }

  /** The item descriptor a reference property points at, null for a plain property. */
  RepositoryItemDescriptor getReferencedItemDescriptor(String pName)
    throws RepositoryException
  {
    DynamicPropertyDescriptor pd = mItemDescriptor.getPropertyDescriptor(pName);
    if (pd == null)
      throw new RepositoryException("no property " + pName + " in item descriptor "
                                    + mItemDescriptorName + " (" + describe() + ")");
    if (pd instanceof RepositoryPropertyDescriptor)
      return ((RepositoryPropertyDescriptor) pd).getPropertyItemDescriptor();
    return null;
  }

  /**
   * Looks the referenced item up in the repository of the property's item descriptor, so a
   * shadow's references find the shadow's items.
   */
  RepositoryItem findReferencedItem(RepositoryItemDescriptor pTarget, String pId)
    throws RepositoryException
  {
    Repository repository = pTarget.getRepository();
    return repository.getItem(pId, pTarget.getItemDescriptorName());
  }

  //-------------------------------------
  String describe() {
    return mStreamId + "#" + mIndex + " " + mPath + ":" + mItemDescriptorName + ":" + mId;
  }

  /** Appends the operation, and with pDetail its property values, to the buffer. */
  public void dump(StringBuffer pBuffer, boolean pDetail) {
    pBuffer.append("ItemState[").append(describe());
    if (pDetail) {
      pBuffer.append(" {");
      boolean first = true;
      for (Iterator i = mProperties.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry e = (Map.Entry) i.next();
        if (!first)
          pBuffer.append(", ");
        first = false;
        pBuffer.append(e.getKey()).append('=');
        if (e.getValue() != null)
          pBuffer.append(e.getValue());
      }
      pBuffer.append('}');
    }
    pBuffer.append(']');
  }
}
