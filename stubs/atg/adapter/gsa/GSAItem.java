// Stand-in for the application server host: an item of the generic SQL repository.
package atg.adapter.gsa;

import atg.beans.DynamicPropertyDescriptor;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * An item of a GSARepository: its id, item descriptor name and stored values (a reference is
 * stored as the referenced item's id). A reference is read through the property's current item
 * descriptor, so a shadow whose references were re-pointed reads from the shadows.
 * Changes are stored by the repository's addItem or updateItem.
 */
public class GSAItem implements MutableRepositoryItem
{
  GSARepository mRepository;
  String mItemDescriptorName;
  String mRepositoryId;
  Map<String, String> mValues;

  GSAItem(GSARepository pRepository, String pItemDescriptorName, String pRepositoryId, Map<String, String> pValues) {
    mRepository = pRepository;
    mItemDescriptorName = pItemDescriptorName;
    mRepositoryId = pRepositoryId;
    mValues = new HashMap<String, String>(pValues);
  }

  public String getRepositoryId() { return mRepositoryId; }

  public Repository getRepository() { return mRepository; }

  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
    return mRepository.getItemDescriptor(mItemDescriptorName);
  }

  /** The stored values, by property name. */
  synchronized Map<String, String> getValues() { return new HashMap<String, String>(mValues); }

  public Object getPropertyValue(String pPropertyName) {
    RepositoryPropertyDescriptor property = property(pPropertyName);
    String value;
    synchronized (this) {
      value = mValues.get(pPropertyName);
    }
    RepositoryItemDescriptor refers = property.getPropertyItemDescriptor();
    if (value == null || refers == null)
      return value;
    try {
      return refers.getRepository().getItem(value, refers.getItemDescriptorName());
    }
    catch (RepositoryException e) {
      throw new IllegalStateException("cannot read " + pPropertyName + " of " + this, e);
    }
  }

  public void setPropertyValue(String pPropertyName, Object pValue) {
    property(pPropertyName);
    String value;
    if (pValue == null || pValue instanceof String)
      value = (String) pValue;
    else if (pValue instanceof RepositoryItem)
      value = ((RepositoryItem) pValue).getRepositoryId();
    else
      throw new IllegalArgumentException("value of " + pPropertyName + " must be a String or a RepositoryItem: " + pValue);
    synchronized (this) {
      if (value == null)
        mValues.remove(pPropertyName);
      else
        mValues.put(pPropertyName, value);
    }
  }

  /** The property of that name of this item's descriptor; an unknown name is an error. */
  RepositoryPropertyDescriptor property(String pPropertyName) {
    DynamicPropertyDescriptor property;
    try {
      property = getItemDescriptor().getPropertyDescriptor(pPropertyName);
    }
    catch (RepositoryException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    if (property == null)
      throw new IllegalArgumentException("no property " + pPropertyName + " in item descriptor " + mItemDescriptorName);
    return (RepositoryPropertyDescriptor) property;
  }

  public synchronized String toString() {
    return mItemDescriptorName + ":" + mRepositoryId + mValues + " in " + mRepository.getRepositoryName();
  }
}
