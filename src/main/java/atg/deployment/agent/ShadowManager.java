package atg.deployment.agent;

import atg.adapter.gsa.GSARepository;
import atg.beans.DynamicPropertyDescriptor;
import atg.deployment.common.Constants;
import atg.deployment.common.DeploymentException;
import atg.deployment.common.RConstants;
import atg.deployment.common.ResourceUtil;
import atg.deployment.manifest.DestinationResolver;
import atg.deployment.manifest.ManifestException;
import atg.naming.NameContext;
import atg.nucleus.Configuration;
import atg.nucleus.Nucleus;
import atg.nucleus.NucleusNameResolver;
import atg.nucleus.ServiceEvent;
import atg.nucleus.ServiceException;
import atg.nucleus.ServiceMap;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.service.jdbc.SwitchingDataSource;
import atg.vfs.VirtualFileSystem;
import atg.vfs.switchable.SwitchableLocalFileSystem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

/**
 * This class is used to manage the creation and reset of shadow
 * repositories and VFS's used by the deployment system and publishing
 * agent.  Its main task is to manage the relationships between the real
 * repository and its shadow, the real VFS and its shadow and keep
 * the shadow objects consistent across different modes of deployment.  Additionally,
 * the class implements the DestinationResolver interface to hide the details
 * of shadow resolution from normal repository lookup.
**/

public class ShadowManager
  implements DestinationResolver, Constants
{
  //-------------------------------------
  /** class version string */
  public static String CLASS_VERSION =
    "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/ShadowManager.java#2 $$Change: 651448 $";

  //-------------------------------------
  // Member variables
  //-------------------------------------

  // the Agent instance
  DeploymentAgent mAgent;
  HashMap mShadowCache;

  // the real and shadow repositories
  GSARepository mRealRepository;
  GSARepository mShadowRepository;
  // The SwitchingDataSource for this GSARepository
  SwitchingDataSource mSwitchingDataSource;
  // The real and shadow VFS systems
  VirtualFileSystem mRealVFS;
  VirtualFileSystem mShadowVFS;

  // information on the most recent datasources
  DataSource mActiveDataSource;
  String mActiveDataSourceName;
  DataSource mShadowDataSource;
  String mShadowDataSourceName;
  
  //-------------------------------------
  // Constructors
  //-------------------------------------

  /**
   * Hide the default constructor
  **/
  private ShadowManager () { };

  /**
   * Constructs the shadow manager from the DeploymentAgent.
  **/
  ShadowManager(DeploymentAgent pAgent)
  {
    mAgent = pAgent;
    mShadowCache = 
      new HashMap(29);
  }

  /**
   * Resolves the repository from the named component path.  In switched
   * deployment mode the shadow of a switchable repository is returned.
   * If the destination does not need to be resolved by this agent, return null.
  **/
  public GSARepository resolveRepository(String pServicePath)
    throws ManifestException
  {
    boolean responsible  =
      mAgent.isResponsibleForDestination("REPOSITORY", pServicePath);
    return resolveRepository(pServicePath, responsible);
  }

  public GSARepository resolveRepository(String pServicePath, boolean pIsResponsible)
    throws ManifestException
  {
    if (pIsResponsible == false)
      return null;
    
    try
    {
      GSARepository r;
      Nucleus nuke = Nucleus.getGlobalNucleus();
      Object rep = nuke.resolveName(pServicePath, true);
      if (rep == null)
      {
        if (mAgent.isLoggingWarning())
          mAgent.logWarning(ResourceUtil.format(RConstants.ESM_DEST_NOT_FOUND, pServicePath));
        return null;
      }

      if ((rep instanceof GSARepository) == false)
      {
        String type = rep.getClass().getName();
        throw new ManifestException(ResourceUtil.format(RConstants.ESM_REPO_NOT_GSA, pServicePath, type));
      }

      r = (GSARepository) rep;
        
      // deployment mode 11 resolves to the shadow
      if (mAgent.mStatus.getDeploymentMode() != 11)
        return r;
        
      return getShadowRepository(r);
    }
    catch(ServiceException se)
    {
      throw new ManifestException(
        ResourceUtil.format(
          RConstants.ESM_ERR_CREATING_SHADOW, pServicePath), se);
    }
  }


  /**
   *  Resolves the VFS for the specified switching destination, returning
   *  its shadow in switched deployment mode.
   */
  public VirtualFileSystem resolveVFS(String pServicePath)
    throws ManifestException
  {
    boolean responsible = mAgent.isResponsibleForDestination("VFS", pServicePath);
    // if this agent is not responsible, just return null
    if (responsible == false)
      return null;
    
    Nucleus nuke = Nucleus.getGlobalNucleus();
    Object vfsObj = nuke.resolveName(pServicePath, true);
    
    if (vfsObj == null)
    {
      if (mAgent.isLoggingWarning())
        mAgent.logWarning(ResourceUtil.format(RConstants.ESM_DEST_NOT_FOUND, pServicePath));
      return null;
    }

    if ((vfsObj instanceof VirtualFileSystem) == false)
    {
      String type = vfsObj.getClass().getName();
      throw new ManifestException(ResourceUtil.format(RConstants.ESM_VFS_NOT_VFS, pServicePath, type));
    }

    VirtualFileSystem vfs = (VirtualFileSystem) vfsObj;

    if (mAgent.mStatus.getDeploymentMode() == 11)
      return getShadowVFS(vfs);
    
    return vfs;
  }

  public void updateForeignRepositoryReferences()
    throws DeploymentException
  {

    if (mAgent.isLoggingDebug())
      mAgent.logDebug("updating foreign references in shadow repositories");
      
    try
    {
      Collection c = mShadowCache.values();
      Iterator i = c.iterator();
      while (i.hasNext())
      {
        ShadowManager sm = (ShadowManager) i.next();
        if (sm.mShadowRepository != null)
        {
          if (mAgent.isLoggingDebug())
            mAgent.logDebug("updating foreign references in shadow repository " +
                            sm.mShadowRepository.getName());
          
          updateForeignRepositoryReferences(sm.mShadowRepository);
        }
      }
    }
    catch(RepositoryException se)
    {
      ResourceUtil.exception(se, "FAILED_FOREIGN_REP_REF");
    }
  }

  public void resetShadowDestinations()
    throws DeploymentException
  {
    if (mAgent.isLoggingDebug())
      mAgent.logDebug("resetting shadow destinations");
      
    try
    {
      Collection c = mShadowCache.values();
      Iterator i = c.iterator();
      while(i.hasNext())
      {
        ShadowManager sm = (ShadowManager) i.next();
        if (sm.resetShadowRepository())
        {
          if (mAgent.isLoggingDebug())
            mAgent.logDebug("resetting shadow repository for repository " + sm.mRealRepository.getName());
        }
        
        if (sm.resetShadowVFS())
        {
          if (mAgent.isLoggingDebug())
            mAgent.logDebug("resetting shadow VFS for VFS " + sm.mRealVFS.getVFSName());
        }
      }
    }
    catch(ServiceException se)
    {
      ResourceUtil.exception(se, "FAILED_SHADOW_RESET");
    }
  }


  //---------------------------------------------
  // local methods
  //---------------------------------------------

  /**
   * Returns the shadow repository for the specified repository.
   * If this repository is not switchable, the repository itself is returned,
   * or null once the deployment has been switched.  A cached shadow is
   * recreated; a switchable repository without one gets a new shadow.
   * The shadow is kept by a separate shadow manager, cached under both
   * the real and the shadow repository names.
   */
  GSARepository getShadowRepository(GSARepository pRepository)
    throws ServiceException
  {
    // first, check to see if it is in the cache
    ShadowManager sm =
      (ShadowManager) mShadowCache.get(pRepository.getName());

    // if it is in the cache, return a fresh shadow instance
    if (sm != null)
    {
      // re-sync shadow
      sm.resetShadowRepository();
      if (sm.mShadowRepository == null)
      {
        sm.createShadowRepository();
        if (mAgent.isLoggingDebug())
          mAgent.logDebug("created shadow repository " +
                          sm.mShadowRepository.getAbsoluteName() +
                          " for repository " +
                          sm.mRealRepository.getName());
      }
      return sm.mShadowRepository;
    }

    // if not in the cache, then check to see if it is
    // a switching repository
    if (mAgent.isDestinationSwitchable(pRepository))
    {
      // create a new shadow manager to manage this relationship
      sm = createRepositoryShadowManager(pRepository);
      if (mAgent.isLoggingDebug())
        mAgent.logDebug("created shadow repository " +
                        sm.mShadowRepository.getAbsoluteName() +
                        " for repository " +
                        sm.mRealRepository.getName());
        
      mShadowCache.put(sm.mRealRepository.getName(), sm);
      mShadowCache.put(sm.mShadowRepository.getName(), sm);        
      // return the shadow instance
      return sm.mShadowRepository;
    }
    // if not in the cache and not switchable, 
    // check if the deployment has already been switched
    if (mAgent.mStatus.isDeploymentSwitched())
    {
      // if so, we need to return null to indicate not to resolve the repository
      if (mAgent.isLoggingDebug())
        mAgent.logDebug("post-switch resolve requested for non-switchable repository : " +
                        pRepository.getAbsoluteName());
      return null;
    }
    // otherwise, just return the instance
    return pRepository;
  }

  /**
   * Returns the shadow VFS for the specified VFS.
   * If this VFS is not switchable, the VFS itself is returned,
   * or null once the deployment has been switched.  A cached shadow is
   * recreated; a switchable VFS without one gets a new shadow.
   * The shadow is kept by a separate shadow manager, cached under both
   * the real and the shadow VFS.
   */
  VirtualFileSystem getShadowVFS(VirtualFileSystem pVFS)
  {
     // first, check to see if it is in the cache
    ShadowManager sm = (ShadowManager) mShadowCache.get(pVFS.toString());

    // if it is in the cache, return a fresh shadow instance
    if (sm != null)
    {
      sm.resetShadowVFS();
      if (sm.mShadowVFS == null)
      {
        sm.createShadowVFS();
        if (mAgent.isLoggingDebug())
          mAgent.logDebug("created shadow VFS " +
                          sm.mShadowVFS.toString() +
                          " for VFS " +
                          sm.mRealVFS.getVFSName());
      }
      return sm.mShadowVFS;
    }

    // if not in the cache, then check to see if it is
    // a switching VFS
    if (mAgent.isDestinationSwitchable(pVFS))
    {
      // create a new shadow manager to manage this relationship
      sm = createVFSShadowManager(pVFS);
      if (mAgent.isLoggingDebug())
        mAgent.logDebug("created shadow VFS " +
                        sm.mShadowVFS.toString() +
                        " for VFS " +
                        sm.mRealVFS.getVFSName());
        
      mShadowCache.put(sm.mRealVFS.toString(), sm);
      mShadowCache.put(sm.mShadowVFS.toString(), sm);        
      // return the shadow instance
      return sm.mShadowVFS;
    }
    // if not in the cache and not switchable, 
    // check if the deployment has already been switched
    if (mAgent.mStatus.isDeploymentSwitched())
    {
      // if so, we need to return null to indicate not to resolve the VFS
      if (mAgent.isLoggingDebug())
        mAgent.logDebug("post-switch resolve requested for non-switchable VFS : " +
                        pVFS);
      return null;
    }
    // otherwise, just return the instance
    return pVFS;
  }
  
  /**
   * Creates a shadow manager for the given repository, cloning the
   * real repository into a new shadow repository.
  **/
  ShadowManager createRepositoryShadowManager(GSARepository pRepository)
    throws ServiceException
  {
    ShadowManager sm = new ShadowManager(mAgent);
    sm.mRealRepository = pRepository;
    sm.createShadowRepository();
    return sm;
  }

  /**
   * Creates a shadow manager for the given VFS, using its staging
   * data store as the shadow.
  **/
  ShadowManager createVFSShadowManager(VirtualFileSystem pVFS)
  {
    ShadowManager sm = new ShadowManager();
    sm.mRealVFS = pVFS;
    sm.createShadowVFS();
    return sm;
  }

  
  /**
   * Updates the foreign repository properties for the
   * passed GSARepository.  This makes sure that foreign repository references for shadow
   * repositories are also shadows.
  **/
  void updateForeignRepositoryReferences(GSARepository pRepository)
    throws RepositoryException, DeploymentException
  {
    String[] names = pRepository.getItemDescriptorNames();
    for (int i = 0; i < names.length; i++)
    {
      RepositoryItemDescriptor itemDescriptor =
        pRepository.getItemDescriptor(names[i]);
      DynamicPropertyDescriptor[] props =
        itemDescriptor.getPropertyDescriptors();

      for(int j = 0; j < props.length; j++)
      {
        DynamicPropertyDescriptor dpd = props[j];
        updateForeignRepositoryReferences(dpd, pRepository);
      }
    }
  }

  /**
   * Points the property and component item descriptors of a repository
   * property at their shadows, where they exist.
  **/
  void updateForeignRepositoryReferences(DynamicPropertyDescriptor pPropertyDescriptor,
                                         GSARepository pRepository)
    throws RepositoryException, DeploymentException
  {
    RepositoryPropertyDescriptor rpd = null;
    RepositoryItemDescriptor itemDescriptor = null;
    RepositoryItemDescriptor shadow = null;
    
    if (pPropertyDescriptor instanceof RepositoryPropertyDescriptor)
    {
      rpd = (RepositoryPropertyDescriptor)pPropertyDescriptor;

      itemDescriptor = rpd.getPropertyItemDescriptor();
      if (itemDescriptor != null)
      {
        shadow = shadowForeignItemDescriptor(itemDescriptor, pRepository);
        if (shadow != null)
          rpd.setPropertyItemDescriptor(shadow);
      }

      itemDescriptor = rpd.getComponentItemDescriptor();
      if (itemDescriptor != null)
      {
        shadow = shadowForeignItemDescriptor(itemDescriptor, pRepository);
        if (shadow != null)
          rpd.setComponentItemDescriptor(shadow);
      }
    }
  }

  /**
   * This method is used to shadow foreign item descriptors for table and collection
   * properties.  When a ItemDescriptor does not belong to the same repository as
   * its property descriptor, that is a foreign reference and its shadow needs
   * to be retrieved and used in the property mapping.
  **/
  RepositoryItemDescriptor shadowForeignItemDescriptor(RepositoryItemDescriptor pDescriptor, GSARepository pRepository)
    throws RepositoryException, DeploymentException
  {
    Repository repo = pDescriptor.getRepository();
    // if it belongs to the owning repository, just return
    if (repo.equals(pRepository) == true)
      return null;

    if (repo instanceof GSARepository)
    {
      GSARepository gsa = (GSARepository) repo;
      ShadowManager sm = (ShadowManager) mShadowCache.get(gsa.getName());
      Repository shadowRepo = (sm == null) ? null : sm.mShadowRepository;
      // if there is no shadow, just return
      if (shadowRepo == null)
        return null;
      
      String name = pDescriptor.getItemDescriptorName();
      return shadowRepo.getItemDescriptor(name);
    }
    return null;
  }

  /**
   * Does the actual work of cloning the real repository.
  **/
  void createShadowRepository()
    throws ServiceException
  {
    extractSwitchingDataSourceInfo();

    // get name context
    NameContext mainContext = mRealRepository.getNameContext();

    // name under which the shadow is registered in the name context
    String name = mRealRepository.getName() + "-shadow";

    
    Nucleus nuke = mRealRepository.getNucleus();
    Configuration config = mRealRepository.getServiceConfiguration();

    NucleusNameResolver nameResolver = new NucleusNameResolver(nuke, mainContext, true);

    mShadowRepository = (GSARepository)config.createNewInstance(mRealRepository);
    config.configureService(mShadowRepository, nameResolver, mRealRepository);

    mShadowRepository.setCacheSwitchHot(false);
    mShadowRepository.setDataSource(mShadowDataSource);

    mainContext.putElement(name, mShadowRepository);
    ServiceEvent startEvent = new ServiceEvent(mRealRepository, mShadowRepository,
                                               nuke, config);
    mShadowRepository.startService(startEvent);
    if (mAgent.mStatus.isSelectiveCacheInvalidationEnabled() && mAgent.getSCIAgentService() != null)
      mAgent.getSCIAgentService().addShadowRepository(mShadowRepository, mRealRepository.getAbsoluteName());
  }

  /**
   * Handles creation of the VFS shadow.
  **/
  void createShadowVFS()
  {
    SwitchableLocalFileSystem svfs = (SwitchableLocalFileSystem)mRealVFS;
    mShadowVFS = svfs.getStagingDataStore();
  }

  
  /**
   * Resets the shadow repository to track the real repository.
  **/
  boolean resetShadowRepository()
    throws ServiceException
  {
    if (mShadowRepository == null)
      return false;
    
    mShadowRepository.stopService();

    // Remove the shadow repository from the name context.
    NameContext context = mRealRepository.getNameContext();
    context.removeElement(mShadowRepository.getName());

    mShadowRepository = null;
    return true;
  }


  boolean resetShadowVFS()
  {
    if (mShadowVFS == null)
      return false;
    else
    {
      mShadowVFS = null;
      return true;
    }
  }
  
  /**
   * This method will extract the  datasource information from
   * the real repository.  Each repository used by the deployment system
   * must be using a SwitchingDataSource.
  **/
  void extractSwitchingDataSourceInfo()
    throws ServiceException
  {
    DataSource ds = mRealRepository.getDataSource();
    if (ds instanceof SwitchingDataSource == true)
    {
      mSwitchingDataSource = (SwitchingDataSource) ds;
      ServiceMap map = mSwitchingDataSource.getDataSources();
      if (map.size() != 2)
      {
        String name = mSwitchingDataSource.getAbsoluteName();
        String msg = ResourceUtil.format(RConstants.ESM_SDS_NOT_TWO, name, map);
        throw new ServiceException(msg);
      }

      Iterator iter = map.entrySet().iterator();
      Map.Entry e1 = (Map.Entry)iter.next();
      Map.Entry e2 = (Map.Entry)iter.next();
        
      if (e1.getValue() == mSwitchingDataSource.getCurrentDataSource())
      {
        mActiveDataSourceName = (String) e1.getKey();
        mActiveDataSource = (DataSource) e1.getValue();
        mShadowDataSourceName = (String) e2.getKey();
        mShadowDataSource = (DataSource) e2.getValue();
      }
      else
      {
        mShadowDataSourceName = (String) e1.getKey();
        mShadowDataSource = (DataSource) e1.getValue();
        mActiveDataSourceName = (String) e2.getKey();
        mActiveDataSource = (DataSource) e2.getValue();
      }
    }
    else
    {
      String name =  mRealRepository.getAbsoluteName();
      throw new ServiceException(ResourceUtil.format(RConstants.ESM_DS_NOT_SDS, name));
    }
  }

  
}
