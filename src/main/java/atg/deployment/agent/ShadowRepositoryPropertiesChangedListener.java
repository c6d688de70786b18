package atg.deployment.agent;

import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.repository.ItemDescriptorImpl;
import atg.repository.PropertiesChangedEvent;
import atg.repository.PropertiesChangedListener;
import atg.repository.RepositoryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class specifies a properties changed listener for a
 * Shadow repository. This listener is registered with all the
 * item descriptors of the repository so that the ids of changed
 * items can be collected into a selective cache invalidation event.
 */

public class ShadowRepositoryPropertiesChangedListener
  implements PropertiesChangedListener
{
  //-------------------------------------
  /** class version string */
  public static String CLASS_VERSION =
    "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/ShadowRepositoryPropertiesChangedListener.java#2 $$Change: 651448 $";

  //-------------------------------------
  // Member variables
  //-------------------------------------

  // the shadow repository (on which this listener is registered)
  GSARepository mShadowRepository;
  String mRepositoryPath;

  public void setRepositoryPath(String pRepositoryPath)
  {
    mRepositoryPath = pRepositoryPath;
  }

  public String getRepositoryPath()
  {
    return mRepositoryPath;
  }

  /**
   * The ids of the items that have changed, grouped by the name of
   * the item descriptor they belong to.
   */
  Map<String, Set<String>> mItemDescriptorToIdsMap =
    Collections.synchronizedMap(new HashMap<String, Set<String>>());

  public void setItemDescriptorToIdsMap
    (Map<String, Set<String>> pItemDescriptorToIdsMap)
  {
    mItemDescriptorToIdsMap = pItemDescriptorToIdsMap;
  }

  public Map<String, Set<String>> getItemDescriptorToIdsMap()
  {
    return mItemDescriptorToIdsMap;
  }

  /**
   * Constructor
   */
  public ShadowRepositoryPropertiesChangedListener
    (GSARepository pShadowRepository, String pRepositoryPath)
  {
    super();
    mShadowRepository = pShadowRepository;
    mRepositoryPath = pRepositoryPath;

    registerListener();
  }

  /**
   * @see atg.repository.PropertiesChangedListener#propertiesChanged(atg.repository.PropertiesChangedEvent)
   */
  public void propertiesChanged(PropertiesChangedEvent pEvent)
  {
    // add ids to this item descriptor particular set
    String descriptorName = pEvent.getItemDescriptorName();

    Set<String> idSet;

    // the map is its own lock, so two threads cannot both make the set
    synchronized (mItemDescriptorToIdsMap)
    {
      idSet = mItemDescriptorToIdsMap.get(descriptorName);

      if (idSet == null)
      {
        idSet = Collections.synchronizedSet(new HashSet<String>());

        mItemDescriptorToIdsMap.put(descriptorName, idSet);
      }
    }

    idSet.add(pEvent.getRepositoryId());
  }

  public SelectiveCacheInvalidationEvent getSCIEvent()
  {
    return new SelectiveCacheInvalidationEvent(mRepositoryPath,
                                               mItemDescriptorToIdsMap);
  }

  //---------------------------------------------
  // local methods
  //---------------------------------------------

  protected void registerListener()
  {
    String[] itemDescriptorNames =
      mShadowRepository.getItemDescriptorNames();

    for (int i = 0; i < itemDescriptorNames.length; i++)
    {
      try
      {
        ItemDescriptorImpl itemDesc = (ItemDescriptorImpl)
          mShadowRepository.getItemDescriptor(itemDescriptorNames[i]);
        itemDesc.addPropertiesChangedListener(this);
       }
      catch (RepositoryException re)
      {
        // can't do anything, pass
      }
    }
  }
}
