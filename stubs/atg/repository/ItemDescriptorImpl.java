// Stand-in for the application server host: the base of item descriptors, holding properties and change listeners.
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An item descriptor with named properties (in their defined order) and listeners told of
 * changed items. The repository supplies the view.
 */
public abstract class ItemDescriptorImpl implements RepositoryItemDescriptor
{
  String mItemDescriptorName;
  Repository mRepository;
  Map<String, DynamicPropertyDescriptor> mPropertyDescriptors = new LinkedHashMap<String, DynamicPropertyDescriptor>();
  List<PropertiesChangedListener> mListeners = new CopyOnWriteArrayList<PropertiesChangedListener>();

  protected ItemDescriptorImpl(String pItemDescriptorName, Repository pRepository) {
    mItemDescriptorName = pItemDescriptorName;
    mRepository = pRepository;
  }

  public String getItemDescriptorName() { return mItemDescriptorName; }

  public Repository getRepository() { return mRepository; }

  public DynamicPropertyDescriptor[] getPropertyDescriptors() {
    return mPropertyDescriptors.values().toArray(new DynamicPropertyDescriptor[0]);
  }

  public DynamicPropertyDescriptor getPropertyDescriptor(String pName) {
    return mPropertyDescriptors.get(pName);
  }

  /** Adds a property while the descriptor is built. */
  protected void addPropertyDescriptor(DynamicPropertyDescriptor pDescriptor) {
    mPropertyDescriptors.put(pDescriptor.getName(), pDescriptor);
  }

  /** Same descriptor: same name. */
  public boolean areInstances(RepositoryItemDescriptor pDescriptor) {
    return pDescriptor != null && mItemDescriptorName.equals(pDescriptor.getItemDescriptorName());
  }

  public void addPropertiesChangedListener(PropertiesChangedListener pListener) {
    if (!mListeners.contains(pListener))
      mListeners.add(pListener);
  }

  /** Tells every listener that the item of that id was added, updated or removed. */
  protected void firePropertiesChanged(String pRepositoryId) {
    PropertiesChangedEvent event = new PropertiesChangedEvent(this, mItemDescriptorName, pRepositoryId);
    for (PropertiesChangedListener listener : mListeners)
      listener.propertiesChanged(event);
  }
}
