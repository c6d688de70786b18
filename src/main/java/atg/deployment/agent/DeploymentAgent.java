package atg.deployment.agent;

import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.adapter.secure.GenericSecuredRepository;
import atg.deployment.common.ClusterStatus;
import atg.deployment.common.Constants;
import atg.deployment.common.EventInterruptException;
import atg.deployment.common.RConstants;
import atg.deployment.common.ResourceUtil;
import atg.deployment.common.Status;
import atg.deployment.common.StatusUtil;
import atg.deployment.common.event.DeploymentEvent;
import atg.deployment.common.event.DeploymentEventListener;
import atg.deployment.common.event.DeploymentEventSender;
import atg.deployment.file.FileDeploymentError;
import atg.deployment.file.FileDeploymentHandler;
import atg.deployment.file.FileDeploymentHandlerImpl;
import atg.deployment.file.FileDeploymentServer;
import atg.deployment.file.VirtualFileReturn;
import atg.deployment.manifest.Manifest;
import atg.deployment.manifest.ManifestException;
import atg.deployment.manifest.ManifestManager;
import atg.deployment.manifest.ManifestRuntimeException;
import atg.deployment.sci.SelectiveCacheInvalidationAgentService;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryImpl;
import atg.service.jdbc.SwitchingDataSource;
import atg.vfs.VirtualFileSystem;
import atg.vfs.switchable.SwitchableLocalFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

//--------------------------------------------------------------------------------------------------
/**
* Deployment agent that handles the deployment commands sent by a controller.
* It uses an atg.deployment.manifest.ManifestManager for all manifest management.
 */
public class DeploymentAgent extends GenericService implements Constants, DeploymentEventSender, ShadowUpdateEventListener {
  /** Class version string. */
  public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/DeploymentAgent.java#2 $$Change: 651448 $";

  /** Stores the io status for this agent */
  Status mStatus;

  /** The ShadowManager for this agent */
  ShadowManager mShadows;

  /**
  * The deployment Manifest object under focus (either the active,
  * or the rollback manifest
   */
  Manifest mManifest;

  /** Used for manifest stream transfers */
  OutputStream mManifestStream;
  /**
   * Bytes written to the open manifest stream, reset to 0 whenever the stream is closed or
   * dropped.
   */
  long mManifestStreamCount;

  /** List of DeploymentEventListeners */
  LinkedList mEventListeners = new LinkedList();

  /** Template array to avoid zero-length copies */
  DeploymentEventListener[] mTemplateListeners = new DeploymentEventListener[0];

  /** Array used to iterate through event listeners */
  DeploymentEventListener[] mEventListenersArray = mTemplateListeners;

  /** the transaction batch size */
  int mTransactionBatchSize;

  /** Deployment responsibility : destinations principally handled by this agent */
  boolean mPrincipalRepository = true;
  /**
   * Set together with mPrincipalRepository from the principal list in prepareDeployment and
   * recoverAgent.
   */
  boolean mPrincipalVFS;

  /** Deployment responsibility : destinations explicitly excluded from this agent */
  String[] mExcludedAssets;

  /** Deployment responsibility : destinations explicitly given to this agent */
  String[] mIncludedAssets;

  /** Map of the asset destinations to be deployed by this agent, keyed by asset type */
  Map mAssetDestinations;

  /**
   * True while the current deployment is a resume; set from the prepare or recover packet.
   */
  boolean mResume = false;

  /** The applyThread - required here to facilitate deployment stop */
  ApplyManifestThread mApplyThread;

  /** The activationThread - required here to facilitate deployment stop */
  PrepareSwitchThread mSwitchThread;

  /**
   * Once true, activateDeployment keeps the destinations from applyManifest instead of reading
   * them from its own packet.
   */
  boolean mAgentApply = false;

  /** map of cluster statuses for this agent */
  Map mClusterStatusMap = new Hashtable();

  //-------------------------------------------
  // Property management for the ManifestManager
  //-------------------------------------------
  ManifestManager mManifestManager;
  public void setManifestManager(ManifestManager pManifestManager) {
    mManifestManager = pManifestManager;
  }
  public ManifestManager getManifestManager() {
    return mManifestManager;
  }

  //-------------------------------------
  // Property management for data directory
  //-------------------------------------
  File mDataDirectory;

  public void setDataDirectory(File pDataDirectory) {
    mDataDirectory = pDataDirectory;
  }

  public File getDataDirectory() {
    return mDataDirectory;
  }

  //-------------------------
  // Property management for the TransactionManager
  //-------------------------
  TransactionManager mTransactionManager = null;

  public void setTransactionManager(TransactionManager pTransactionManager) { mTransactionManager = pTransactionManager; }
  public TransactionManager getTransactionManager() { return mTransactionManager; }

  // Property management for the FileDeploymentServer
  //-------------------------------------
  FileDeploymentServer mFileDeploymentServer = null;

  /** Switchable data stores for switch mode deployments */
  Switchable[] mSwitchableDataStores;
  /**
   * Each entry is wrapped in a SwitchableDataSource at startup and added to the switchable data
   * stores.
   */
  SwitchingDataSource[] mSwitchingDataSources;

  /** Deployment thread priority delta */
  int mDeploymentThreadPriorityDelta;

  public FileDeploymentServer getFileDeploymentServer() {
    return mFileDeploymentServer;
  }

  public void setFileDeploymentServer(FileDeploymentServer pFileDeploymentServer) {
    mFileDeploymentServer = pFileDeploymentServer;
  }

  //-------------------------------------
  //Property management for the Switchable data stores to control in switch mode.
  //-------------------------------------
  public void setSwitchableDataStores(Switchable[] pSwitchableDataStores) {
    mSwitchableDataStores = pSwitchableDataStores;
  }
  //-------------------------------------
  public Switchable[] getSwitchableDataStores() {
    return mSwitchableDataStores;
  }
  //-------------------------------------
  public void setSwitchingDataSources(SwitchingDataSource[] pSwitchingDataSources) {
    mSwitchingDataSources = pSwitchingDataSources;
  }
  //-------------------------------------
  public SwitchingDataSource[] getSwitchingDataSources() {
    return mSwitchingDataSources;
  }

  //-------------------------------------
  //Property management for deployment thread priority delta.
  //-------------------------------------
  public void setDeploymentThreadPriorityDelta(int pDeploymentThreadPriorityDelta) {
    mDeploymentThreadPriorityDelta = pDeploymentThreadPriorityDelta;
  }
  //-------------------------------------
  public int getDeploymentThreadPriorityDelta() {
    return mDeploymentThreadPriorityDelta;
  }

  //-------------------------------------
  // Property debugItemDetail - if true, itemdetail is dumped as apply proceeds
  //-------------------------------------
  boolean mDebugItemDetail = false;

  /** Used to turn on debugging of repository items in the item log */
  public void setDebugItemDetail(boolean pDebugItemDetail) {
    mDebugItemDetail = pDebugItemDetail;
  }

  /** Used to turn on debugging of repository items in the item log */
  public boolean isDebugItemDetail() {
    return mDebugItemDetail;
  }

  //-------------------------------------
  //Property debugRepository - if true, debug output for direct repository munging is on
  //-------------------------------------
  boolean mDebugRepository = false;

  public void setDebugRepository(boolean pDebugRepository) {
    mDebugRepository = pDebugRepository;
  }

  public boolean isDebugRepository() {
    return mDebugRepository;
  }

  //-------------------------------------
  //Property debugApplyFailIndex - the agent will force a fail of the apply phase at the given tx index.
  //-------------------------------------
  int mDebugApplyFailIndex = -1;

  public void setDebugApplyFailIndex(int pApplyIndex) {
    mDebugApplyFailIndex = pApplyIndex;
  }

  public int getDebugApplyFailIndex() {
    return mDebugApplyFailIndex;
  }

  //-------------------------------------
  //Property debugSCIEvent - if true, output the SCIEvents received
  //-------------------------------------
  boolean mDebugSCIEvent = false;

  public void setDebugSCIEvent(boolean pDebugSCIEvent) {
    mDebugSCIEvent = pDebugSCIEvent;
  }

  public boolean isDebugSCIEvent() {
    return mDebugSCIEvent;
  }

  //-------------------------------------
  //Property manualDeleteAll - if true, delete the deployable items manually vs a repository delete.
  //-------------------------------------
  boolean mManualDeleteAll = false;

  public void setManualDeleteAll(boolean pManualDeleteAll) {
    mManualDeleteAll = pManualDeleteAll;
  }

  public boolean isManualDeleteAll() {
    return mManualDeleteAll;
  }

  //-------------------------------------
  //Property flushRepositoryCaches
  //-------------------------------------
  boolean mFlushRepositoryCaches = false;

  public void setFlushRepositoryCaches(boolean pFlushRepositoryCaches) {
    mFlushRepositoryCaches = pFlushRepositoryCaches;
  }

  public boolean isFlushRepositoryCaches() {
    return mFlushRepositoryCaches;
  }

  SelectiveCacheInvalidationAgentService mSCIAgentService;
  public SelectiveCacheInvalidationAgentService getSCIAgentService() {
    return mSCIAgentService;
  }

  public void setSCIAgentService(SelectiveCacheInvalidationAgentService pSCIAgentService) {
    mSCIAgentService = pSCIAgentService;
  }

  //------------------------------------
  // Implementation of the <code>ShadowUpdateEventListener</code> interface.<br>
  // This callback is implemented as part of the SCI feature.
  //------------------------------------
  public void receiveEvent(ShadowUpdateEvent pShadowUpdateEvent) {

    // The status is updated only when it exists and events are present, so events arriving before
    // startup or with a null array are dropped.
    SelectiveCacheInvalidationEvent[] sciEvents = pShadowUpdateEvent.getSCIEvents();
    if(isDebugSCIEvent() && isLoggingDebug()) {
      logDebug("receiveEvent(): sciEvents=");
      logDebug(SelectiveCacheInvalidationEvent.dumpEvents(sciEvents));
    }
    /**
    * If we have sciEvents and there is a status object instantiated, update
    * the status.  The check for the status object is required so that we don't
    * have an NPE.
     */
    if (sciEvents != null && mStatus != null) {
      mStatus.setSelectiveCacheInvalidationEvents(sciEvents);
    }
  }

  //-------------------------------------
  // Startup : read or create the agent status via StatusUtil
  //-------------------------------------
  public void doStartService() throws ServiceException {
    // set the data directory from the manifest manager if present - one less property if it's the same
    if (mDataDirectory == null && mManifestManager != null)
      mDataDirectory = mManifestManager.getDirectory();

    //------------------------
    // Create the shadow manager for configuration files.
    //------------------------
    mShadows = new ShadowManager(this);

    //----------------------------------------------------------------------
    // Read up any status sibling files.  We are looking for local-agent status
    // there should be only one, but log if there are more
    //
    // if no status file is present, assume the DeploymentAgent is starting
    // for the first time, initialize status and initialize the DeploymentAgent
    //----------------------------------------------------------------------
    if(!mDataDirectory.exists())
      mDataDirectory.mkdirs();

    // Get all existing plus new agent status objects
    Status[] statuses = StatusUtil.read(this, mDataDirectory, this);

    // Among all persisted statuses whose target is local-agent, the one with the latest state
    // timestamp wins. On a tie the first one read is kept, and every other one is logged as a
    // warning.
    Status oldStatus;
    for(int i=0;statuses != null && i < statuses.length; i++) {
      if(statuses[i].getTarget().equals("local-agent")) {
        oldStatus = null;
        if(mStatus == null)
          mStatus = statuses[i];
        else if(statuses[i].getStateTimestamp() > mStatus.getStateTimestamp()) {
          oldStatus = mStatus;
          mStatus = statuses[i];
        } else {
          oldStatus = statuses[i];
        }

        if(oldStatus != null && isLoggingWarning())
          logWarning(ResourceUtil.format(RConstants.MULTIPLE_AGENT_STATUSES, oldStatus));
      }
    }

    // if no status, then create one and write it out
    if(mStatus == null) {
      // No local-agent status on disk means a first start: state 1 is persisted at once so later
      // commands always have mStatus.
      if(isLoggingDebug()) logDebug("agent starting up with no status : creating new status for agent");
      mStatus = StatusUtil.newStatus(this, mDataDirectory, this);
      mStatus.setState(1);
      mStatus.setTarget("local-agent");
      StatusUtil.update(mStatus);
    }
    else if(mStatus.isStateActive()) {
      // A status that was still active when the service started is moved to error state 3 with
      // ODD_AGENT_STATUS, so the controller sees the interrupted work instead of a live-looking
      // state.
      if(isLoggingWarning()) logWarning(ResourceUtil.format(RConstants.ODD_AGENT_STATUS, mStatus.getStateString()));
      mStatus.setState(3);
      mStatus.setErrorMsgResourceKey("ODD_AGENT_STATUS");
      mStatus.setErrorMsgResourceArguments(Status.stateToString(mStatus.getPreviousState()));
      StatusUtil.update(mStatus);
    }

    // Cluster statuses are reloaded from the data directory on every start; each key is a cluster
    // ID.
    mClusterStatusMap = StatusUtil.readClusterStatuses(this, mDataDirectory, this);

    //-------------------------
    // Attempt to set the local
    // port for this agent
    //-------------------------
    if (mFileDeploymentServer != null) {
      // Only done when a file deployment server is configured; otherwise the stored port stays as
      // it was.
      mStatus.setDeploymentAgentLocalPort(mFileDeploymentServer.getPort());
      StatusUtil.update(mStatus);
    }

    // initialize the switchable data sources
    initializeSwitchableDataSources();
  }

  public void initializeSwitchableDataSources() {

    // clear any previous vfs handled for this agent
    mStatus.setDeploymentAgentSwitchableVFS(new ArrayList());

    // First add all SwitchingDataSources and direct Switchable
    //datastores to hold the datasources for the SDS
    if (getSwitchingDataSources() != null) {
      // Compute the array size for the new switchable data stores -
      //it should be the size of the # of SwitchingDataSources
      //plus the original getSwitchableDataStores().length which can be null.
      int arraySize = getSwitchingDataSources().length;
      // Example: 2 switching data sources plus 3 configured switchables give an array of 5. Slots
      // 0 and 1 hold new SwitchableDataSource wrappers, and slots 2 to 4 hold the configured ones
      // in their original order.
      if (getSwitchableDataStores() != null)
        arraySize += getSwitchableDataStores().length;

      Switchable[] switchables = new Switchable[arraySize];
      for (int i = 0; i < getSwitchingDataSources().length; i++) {
        switchables[i] = new SwitchableDataSource(getSwitchingDataSources()[i]);
      }

      //Add any direct Switchable DSes in as well

      if (getSwitchableDataStores() != null)
        System.arraycopy(getSwitchableDataStores(), 0, switchables, getSwitchingDataSources().length, getSwitchableDataStores().length);

      // From here on the switchableDataStores property also holds the wrappers, and every later
      // switch, check and lookup in this class goes through the combined array.
      setSwitchableDataStores(switchables);
    }

    // determine if this agent is 'switchable'
    if (getSwitchableDataStores() != null && getSwitchableDataStores().length > 0) {
      mStatus.setSwitchable(true);
      Switchable[] switchables = getSwitchableDataStores();
      String[] switchablePaths = new String[switchables.length];

      for (int i = 0; switchables != null && i < switchables.length; i++) {
        if (switchables[i] instanceof SwitchableLocalFileSystem) {
          GenericService gs = (GenericService)switchables[i];
          mStatus.addDeploymentAgentSwitchableVFS(gs.getAbsoluteName());
        }
        // Every switchable must also be a GenericService, or this cast throws ClassCastException
        // during startup.
        switchablePaths[i] = ((GenericService) switchables[i]).getAbsoluteName();
      }

      // The paths are stored in the same order as the switchable array, including the ones that
      // are not file systems.
      mStatus.setSwitchablePaths(switchablePaths);

      // verify switchable dataStores for consistent live names
      this.verifySwitchableDataStores(0);
    } else {
      // Without switchables the agent reports itself as not switchable and clears any stored
      // paths.
      mStatus.setSwitchable(false);
      mStatus.setSwitchablePaths(null);
    }

    // Persists whatever verifySwitchableDataStores set, including a SWITCHABLE_MISMATCH error
    // state 3.
    StatusUtil.update(mStatus);
  }

  //-------------------------------------
  public void doStopService() throws ServiceException {

    //---------------------------
    // for now nothing to do here
    //---------------------------
  }

  //**********************
  // Event management
  //**********************
  /**
  * Gets the array of currently registered deployment event subscribers
  *
  * @return the array of currently registered deployment event subscribers
   */
  public DeploymentEventListener[] getDeploymentEventListeners() {
    return mEventListenersArray;
  }

  //-------------------------------------
  /**
  * Adds an deployment event subscriber
  *
  * @param pListener the service to be added
   */
  public void addDeploymentEventListener(DeploymentEventListener pListener) {
    synchronized (mEventListeners) {
      if (!mEventListeners.contains(pListener)) {
        mEventListeners.add(pListener);
        // Copy on write: the array is rebuilt under the list lock on every change, so
        // fireDeploymentEvent can read mEventListenersArray without locking and never sees a
        // half-updated listener set.
        mEventListenersArray = (DeploymentEventListener[]) mEventListeners.toArray(mTemplateListeners);
      }
    }
  }

  //-------------------------------------
  /**
  * Removes an deployment event subscriber
  *
  * @param pListener the service to be removed
   */
  public void removeDeploymentEventListener(DeploymentEventListener pListener) {
    synchronized (mEventListeners) {
      if (mEventListeners.contains(pListener)) {
        mEventListeners.remove(pListener);
        mEventListenersArray = (DeploymentEventListener[]) mEventListeners.toArray(mTemplateListeners);
      }
    }
  }

  //-------------------------------------
  /**
  * Fires a deployment event to all registered listeners
  *
  * @param pEvent the event to send
   */
  public void fireDeploymentEvent(DeploymentEvent pEvent) {
    // Iterates the snapshot taken here, so listeners added or removed during delivery only affect
    // later events.
    DeploymentEventListener[] listeners = this.getDeploymentEventListeners();
    if (listeners != null && listeners.length > 0) {
      for (int i = 0; i < listeners.length; i++) {
        DeploymentEventListener listener = listeners[i];
        try {
          // A RuntimeException from one listener is logged and the remaining listeners are still
          // called, so a faulty listener cannot take the agent out of service.
          listener.deploymentEvent(pEvent);
        } catch (RuntimeException re) {

          //-------------------------
          // extra insurance here... this leaves the agent available in the face of a
          // serious runtime exception
          //-------------------------
          if (isLoggingError()) logError(RConstants.EVENT_RUNTIME, re);
        }

        //----------------------------------------------
        // send any interrupts to the surrounding event framework
        //----------------------------------------------
        if (pEvent.isInterrupted())
          throw new EventInterruptException(pEvent);
      }
    }
  }

  //**********************
  // IO handling management
  //**********************
  // Get state
  //----------------------------------------------------------------------
  public int getState() { return mStatus.getState(); }

  // Get status
  //----------------------------------------------------------------------
  public Status getStatus() {
    // The caller gets the result of getSafeCopy rather than mStatus itself. It always carries a
    // cluster status, freshly created when the agent has none.
    ClusterStatus cStat;
    if(mStatus.getClusterStatus() == null)
      cStat = StatusUtil.newClusterStatus();
    else
      cStat = StatusUtil.getSafeCopy(mStatus.getClusterStatus());
    Status s = StatusUtil.getSafeCopy(mStatus);
    s.setClusterStatus(cStat);
    // The live data store names are read from the switchables on every call, so they reflect the
    // current switch position rather than anything stored.
    updateLiveDatastores(s);
    return s;
  }

  // Get status
  //----------------------------------------------------------------------
  public synchronized Status getStatus(String pClusterID) {
    // Unlike getStatus(), this is synchronized on the agent and attaches the named cluster's
    // status instead of the agent's current one.
    Status s = StatusUtil.getSafeCopy(mStatus);
    // it's possible that we don't have a cluster status,
    // in that case, we create one
    ClusterStatus cStat = StatusUtil.getSafeCopy(this.getClusterStatus(pClusterID));
    s.setClusterStatus(cStat);

    return s;
  }

  //----------------------------------------------------------------------
  // Get status
  public ClusterStatus getClusterStatus(String pClusterID) {
    // Any lookup with an unknown cluster ID creates, persists and registers a new cluster status.
    // A single query therefore adds to the map and can trip the multi-cluster checks in
    // loadManifest and installManifest.
    ClusterStatus clusterStatus = (ClusterStatus)mClusterStatusMap.get(pClusterID);
    // an agent/cluster match will allow for deployment
    if(clusterStatus == null) {
      // new cluster ID for this agent, valid
      clusterStatus = StatusUtil.newClusterStatus(pClusterID, mDataDirectory, this);
      StatusUtil.update(clusterStatus);
      mClusterStatusMap.put(pClusterID, clusterStatus);
    }
    return clusterStatus;
  }

  //----------------------------------------------------------------------
  // Get all the status for all the clusters associated with this agent.
  public Collection getAllClusterStatus() {
    // Each entry is passed through getSafeCopy before it is returned.
    Collection allClusterStatus = new LinkedList();
    Iterator i = mClusterStatusMap.values().iterator();
    while(i.hasNext()) {
      ClusterStatus cStat = (ClusterStatus)i.next();
      allClusterStatus.add(StatusUtil.getSafeCopy(cStat));
    }
    return allClusterStatus;
  }

  //---------------------------------------
  // The general IO command handler (the 'consumer')
  //---------------------------------------
  public Status handleCommand(Map pCommandPacket) {
    try {
      // The command code must be present as an Integer; a missing entry fails with a
      // NullPointerException that is not caught here.
      int cmd = ((Integer) pCommandPacket.get("DPLY_CMD_COMMAND")).intValue();
      switch (cmd) {
        case 1:
          return reset(pCommandPacket);
        case 2:
          return unlockAgent(pCommandPacket);
        case 4:
          return recoverAgent(pCommandPacket);
        case 101:
          return initializeSnapshot(pCommandPacket);
        case 102:
          return deleteManifest(pCommandPacket);
        case 201:
          return lockAgent(pCommandPacket);
        case 301:
          return prepareDeployment(pCommandPacket);
        case 402:
          return doneCreate(pCommandPacket);
        case 501:
          return installManifest(pCommandPacket);
        // 502 shares the handler with 501; installManifest tells them apart by reading the command
        // code again.
        case 502:
          return installManifest(pCommandPacket);
        case 601:
          return loadManifest(pCommandPacket);
        case 701:
          return applyManifest(pCommandPacket);
        case 704:
          return abortApply(pCommandPacket);
        case 801:
          return activateDeployment(pCommandPacket);
        case 802:
          return prepareSwitch(pCommandPacket);
        case 804:
          return abortActivate(pCommandPacket);
        case 901:
          return stopDeployment(pCommandPacket);
        case 1001:
          return setAgentStatus(pCommandPacket);
        case 1002:
          return setClusterDestinations(pCommandPacket);
        case 1003:
          return this.switchDatastores(pCommandPacket);
        case 1201:
          return this.cancelDeployment(pCommandPacket);
        case 1401:
          return this.verifyFile(pCommandPacket);
        default :
          if(isLoggingInfo())
            logInfo(ResourceUtil.format(RConstants.UNKNOWN_DEPLOYMENT_COMMAND,
                pCommandPacket.get("DPLY_CMD_COMMAND"), pCommandPacket.get("DPLY_CMD_SERVER_NAME")));
          // An unknown command gets a fresh status in state 3 and leaves the agent's own status
          // untouched.
          Status s = StatusUtil.newStatus(3);
          s.setErrorMsgResourceKey("UNKNOWN_DEPLOYMENT_COMMAND");
          s.setErrorMsgResourceArguments(pCommandPacket.get("DPLY_CMD_COMMAND"), pCommandPacket.get("DPLY_CMD_SERVER_NAME"));
          return s;
      }
    } catch (EventInterruptException eie) {
      // return the current status object out with the interrupt
      eie.handleInterrupt(mStatus);
      // An interrupt raised by a listener during any command ends up here. The interrupt is
      // applied to the live status first, and its copy is returned in place of the command's own
      // result.
      return getStatus();
    }
  }

  //--------------------------
  /**
  * This method creates a new admin servlet for this service.
  *
  * This provides a view on the agent and cluster statuses.
   */
  protected Servlet createAdminServlet() { return new AdminServlet(this, getNucleus()); }

  //---------------------------------------------------------------------------------------------------
  // Private implementation methods for specific commands.
  // All may return a status that will be passed back as the response from the command consumer
  //---------------------------------------------------------------------------------------------------
  // Handle the general update required when an error occurs (log,status update,resource arg mgmt)
  //-------------------------------------
  void errorUpdate(int pErrorCode, String pKey, Object[] pArgs, Throwable pError) {

    //-------------------------
    // log only if error logging is on
    //-------------------------
    if (this.isLoggingError()) {
      // Logging depends on the error log level, but the status below is always updated and
      // persisted.
      String msg = ResourceUtil.getStringResource(pKey);
      if (pArgs != null) {
        msg = ResourceUtil.format(msg, pArgs);
      }
      if (pError == null) {
        logError(msg);
      } else {
        logError(msg, pError);
      }
    }

    // update the status package
    mStatus.setState(pErrorCode);
    // A null key, argument list or cause leaves the earlier value on mStatus, so an older error
    // message can survive into this error state.
    if (pKey != null)
      mStatus.setErrorMsgResourceKey(pKey);
    if (pArgs != null)
      mStatus.setErrorMsgResourceArguments(pArgs);
    if (pError != null)
      mStatus.setErrorCausedByException(pError);
    // store the updated status
    StatusUtil.update(mStatus);
  }

  // Handle a snapshot initialization deployment command
  //-------------------------------------
  Status initializeSnapshot(Map pCommandPacket) {

    // Locks on mStatus so the snapshot and state updates do not interleave with reset, lockAgent
    // or stopDeployment, which use the same lock.
    synchronized (mStatus) {
      String snapshot = (String) pCommandPacket.get("DPLY_CMD_SNAPSHOT");
      String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

      if (isLoggingInfo())
        logInfo(ResourceUtil.format(RConstants.SNAPSHOT_INITIALIZATION,
                                     mStatus.getDeployedSnapshot(), snapshot, clusterID));

      try {
        // May create and persist the cluster status if this cluster ID has never been seen.
        ClusterStatus clusterStatus = this.getClusterStatus(clusterID);
        // Set the deployedSnapshot to the snapshot passed to us from the initiator.
        clusterStatus.setDeployedSnapshot(snapshot);
        StatusUtil.update(clusterStatus);
        mStatus.setClusterStatus(clusterStatus);
        // Tell the controller that we have updated the deployedSnapshot so you can unlock the agent.
        mStatus.setState(101);
        // Store the updated status
        StatusUtil.update(mStatus);
        // The return value is computed before the finally block runs, so the caller sees state 101
        // while the stored agent and cluster states end at 1 on both success and failure.
        return this.getStatus();
      } finally {
        // Not based on success or failure, we are done with the status so set the state to idle and update the status again.
        ClusterStatus cStat = mStatus.getClusterStatus();
        // Assumes mStatus has a cluster status; it was set just above unless getClusterStatus
        // threw.
        cStat.setClusterState(1);
        StatusUtil.update(cStat);
        // Both the cluster state and the agent state go back to 1 here.
        StatusUtil.update(mStatus, 1);
      }
    }
  }

  // Handle a reset deployment command
  //-------------------------------------
  Status reset(Map pCommandPacket) {
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    // In state 1 a reset only makes sure the named cluster is idle and becomes the agent's current
    // cluster; no warning is logged and nothing else is cleared.
    if (mStatus.getState() == 1) {
      // Already in a reset state but lets make sure that the clusterID is set correctly.
      synchronized (mStatus) {
        ClusterStatus cStat = this.getClusterStatus(clusterID);
        if (cStat != null) {
          cStat.setClusterState(1);
          // Add the status back into the map.
          mClusterStatusMap.put(cStat.getClusterID(), cStat);
          StatusUtil.update(cStat);
          mStatus.setClusterStatus(cStat);
          // Store the updated status
          StatusUtil.update(mStatus);
        }
      }
      return this.getStatus();
    } else {
      // make sure we are with an agent that belongs to this cluster
      if(mStatus.getClusterStatus() != null) {
        // Outside state 1 a reset from a cluster other than the agent's current one is refused
        // with 203 and changes nothing.
        if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
          return StatusUtil.newStatus(203, "AGENT_LOCKED");
      }
    }

    // The user ID and server name are used only in the warning below.
    String resetID = (String) pCommandPacket.get("DPLY_CMD_USER_ID");
    String serverName = (String) pCommandPacket.get("DPLY_CMD_SERVER_NAME");

    if (isLoggingWarning())
      logWarning(ResourceUtil.format(RConstants.AGENT_RESET, resetID, serverName));

    //-------------------------
    // outstanding deployment should be stopped, but if we get here
    // and we don't want to throw an embedded exception
    //-------------------------
    synchronized (mStatus) {
      ClusterStatus cStat = mStatus.getClusterStatus();
      // The deployed snapshot is cleared only when the interrupted deployment had committed, so an
      // uncommitted reset keeps the last good snapshot.
      if (mStatus.isDeploymentCommitted() && cStat != null )
        cStat.setDeployedSnapshot(null);
      if (cStat != null) {
        cStat.setClusterState(1);
        // Add the status back into the map.
        mClusterStatusMap.put(cStat.getClusterID(), cStat);
        StatusUtil.update(cStat);
      }
      // Store the updated status
      StatusUtil.update(mStatus, 1);
    }
    return this.getStatus();
  }

  // Handle a lock command from a controller
  //-------------------------------------
  Status lockAgent(Map pCommandPacket) {
    // Get these out of the command first
    String createInitiator = (String) pCommandPacket.get("DPLY_CMD_USER_ID");
    String serverName = (String) pCommandPacket.get("DPLY_CMD_SERVER_NAME");
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    // Unboxed below, so the lock command must always carry DPLY_CMD_RECOVERING.
    Boolean recovering = (Boolean) pCommandPacket.get("DPLY_CMD_RECOVERING");
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    Long deployStartTime = (Long)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_START_TIME");
    // All lock checks and the lock itself happen under the mStatus lock, so two controllers cannot
    // lock the agent at the same time.
    synchronized (mStatus) {
      // a targeted agent in any state but idle with the correct deployment ID is
      // eligible for locking
      if (mStatus.getState() != 1 && !mStatus.getDeploymentID().equals(deploymentID)) {
        // we are locked for deployment for a different controller so bail out now.
        // make sure we are with an agent that belongs to this cluster
        if(mStatus.getClusterStatus() != null) {
          // The agent must not be idle and the deployment ID must differ before this refusal
          // applies; a different deployment from the same cluster falls through and may take the
          // lock.
          if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
            return StatusUtil.newStatus(203, "AGENT_LOCKED");
        }
      }

      // reset in recovery mode - IF AN AGENT IS UNLOCKED ONLY
      if (recovering && mStatus.getDeploymentID() != null &&
          !mStatus.getDeploymentID().equals(deploymentID) &&
          !mStatus.getClusterStatus().getClusterID().equals(clusterID)) {
        // In recovery mode a deployment ID and cluster that both differ from the agent's mean the
        // agent was taken over, and the failure is recorded as error 203.
        errorUpdate(203, "AGENT_CHANGED", null, null);
        return this.getStatus();
      }

      // An agent locks to one cluster at a time: any other cluster still in cluster state 2 blocks
      // the lock, while the requesting cluster's own entry is skipped.
      Iterator cItr = mClusterStatusMap.values().iterator();
      ClusterStatus cStat;
      
      // locking agent to cluster 1 - NOT ALLOWED if agent is already locked to any other cluster
      while(cItr.hasNext()) {
        cStat = (ClusterStatus)cItr.next();
        // allow for matching cluster IDs
        if(cStat.getClusterID().equals(clusterID)) continue;
        if(cStat.getClusterState() == 2) {
          // lock already exists with another cluster
          Status s = StatusUtil.newStatus(203, "AGENT_LOCKED_CLUSTER");
          s.setErrorMsgResourceArguments(cStat.getClusterID());
          s.setUseAgentErrorMsgResourceKey(true);
          return s;
        }
      }
      
      // update the status package      
      // Get the cluster status for this agent and cluster ID.
      ClusterStatus clusterStatus = this.getClusterStatus(clusterID);
      
      // check to see if we are starting a new release... if so, reset the state
      if(mStatus.getDeploymentID() != null) {
          // A new deployment ID resets the agent and cluster deployment state. The start time from
          // the packet is applied only in that case, so a repeated lock for the same deployment
          // keeps its original begin time.
          if(!mStatus.getDeploymentID().equals(deploymentID)) {
              // reset status and related cluster statuses including apply status if appropriate
              StatusUtil.deploymentReset(mStatus);
              StatusUtil.deploymentReset(clusterStatus);
              if(deployStartTime != null)
                  mStatus.setDeploymentBeginTimestamp(deployStartTime.longValue());
          }
      }
      // Set the state to locked state.
      clusterStatus.setClusterState(2);
      // Cluster state 2 on this entry is what the loop above tests to refuse other clusters.
      mStatus.setState(201);
      mStatus.setClusterStatus(clusterStatus);
      mStatus.setDeploymentCreateInitiator(createInitiator);
      mStatus.setDeploymentServer(serverName);
      mStatus.setDeploymentID(deploymentID);
      // Store the updated status
      StatusUtil.update(clusterStatus);
      // The persisted state becomes 202 even though 201 was set just before; the returned status
      // is the lock contract for the controller.
      StatusUtil.update(mStatus, 202);
    }
    // Return a status object that will be used by the controller as the lock contract
    return this.getStatus();
  }

  // Handle a create deployment 'package' command from a controller
  //-------------------------------------
  Status prepareDeployment(Map pCommandPacket) {

    // get the deploymentID for detecting controller state
    String deploymentID = (String)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    // get the cluster ID for detecting controller state
    String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    // refuse the package if the agent is locked by another deployment of another cluster
    if(mStatus.getDeploymentID() != null) {
      // Same lock check as the other commands: a different deployment is refused only when it
      // comes from a different cluster.
      if(!mStatus.getDeploymentID().equals(deploymentID)) {
        // make sure we are with an agent that belongs to this cluster
        if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
          return StatusUtil.newStatus(203, "AGENT_LOCKED");
      }
    }

    // we are locked by this controller so allow status updates to go out
    StatusUtil.update(mStatus, 301);

    // get off the command which should have all the parts here
    String protoVersion = (String)pCommandPacket.get("DPLY_CMD_PROTOCOL_VERSION");
    // resume, rollback, isOneoff and txSize are unboxed below without null checks, so the packet
    // must carry them. type must also be present for the incremental check.
    Integer type = (Integer)pCommandPacket.get("DPLY_CMD_TYPE");
    Integer mode = (Integer)pCommandPacket.get("DPLY_CMD_MODE");
    String[] projects = (String[])pCommandPacket.get("DPLY_CMD_PROJECTS");
    String fromSnapshot = (String)pCommandPacket.get("DPLY_CMD_FROM_SNAPSHOT");
    String toSnapshot = (String)pCommandPacket.get("DPLY_CMD_SNAPSHOT");
    Boolean resume = (Boolean)pCommandPacket.get("DPLY_CMD_RESUME");
    Boolean rollback = (Boolean)pCommandPacket.get("DPLY_CMD_ROLLBACK");
    Integer txSize = (Integer)pCommandPacket.get("DPLY_CMD_TX_SIZE");
    String[] principal = (String[])pCommandPacket.get("DPLY_CMD_PRINCIPAL");
    String[] excludes = (String[])pCommandPacket.get("DPLY_CMD_EXCLUDE_ASSET ");
    String[] includes = (String[])pCommandPacket.get("DPLY_CMD_INCLUDE_ASSET ");
    Set destinations = (Set)pCommandPacket.get("DPLY_CMD_ASSET_DESTINATIONS");

    Boolean isOneoff = (Boolean)pCommandPacket.get("DPLY_CMD_ONEOFF");
    // check the protocol for compatibility with the controller and fail if controller is not compatible
    if(protoVersion == null || !protoVersion.equals("Hydra")) {
      // The controller's protocol string must equal Hydra exactly; a null or different value is
      // refused with error 303.
      errorUpdate(303, "PROTOCOL_MISMATCH", new Object[] {protoVersion, "Hydra"}, null);
      return this.getStatus();
    }

    // an incremental deployment needs a deployed snapshot unless resuming, rolling back or one-off
    if(mStatus.getClusterStatus().getDeployedSnapshot() == null && type.intValue() == Manifest.INCREMENTAL_DEPLOYMENT && !resume.booleanValue() && !rollback.booleanValue() && !isOneoff.booleanValue()) {
      // Type 2, shown as INCREMENTAL on the admin page, needs a deployed snapshot unless the run
      // is a resume, a rollback or a one-off.
      errorUpdate(303, "ONLY_FULL_WHEN_NO_SNAPSHOT", null, null);
      return this.getStatus();
    }

    if(isLoggingDebug()) {
      if(!rollback.booleanValue()) {
        if(!mResume && resume.booleanValue()) logDebug("RESUME deployment");
        if(mResume && resume.booleanValue()) logDebug("RESUME-RESUME deployment");
      }
      else {
        if(!resume.booleanValue()) logDebug("ROLLBACK deployment");
        else logDebug("RESUME-ROLLBACK deployment");
      }
    }

      // The current cluster status is preferred; the packet's cluster ID is consulted only when
      // the agent has none.
      ClusterStatus cStat = mStatus.getClusterStatus();
      
      if(cStat == null)
          cStat = this.getClusterStatus(clusterID);
    //-----------------------------
    // some state
    //-----------------------------
    cStat.setDeploymentProjectIDs(projects);
    cStat.setDeploymentToSnapshot(toSnapshot);
    cStat.setDeploymentFromSnapshot(fromSnapshot);
    // we need to unwrap any secure destinations at this point so that the cluster
    // and agent have the same thing
    Set unwrapped = DeploymentAgent.unwrapSecureDestinations(destinations);
    
    // verify that no destinations being serviced by this agent are handled by another cluster being managed by this agent
    if(unwrapped != null) {
        Iterator dItr = unwrapped.iterator();
        String responsibleCluster;
        String destination;
        while(dItr.hasNext()) {
            destination = (String)dItr.next();
            // check that this destination is not already being managed by another cluster
            // within this agent
            responsibleCluster = this.isDestinationUniqueToTarget(destination, clusterID);
            // One destination cannot be served for two clusters through the same agent; the first
            // clash aborts the prepare.
            if(responsibleCluster != null) {
                // destination already managed by this agent from another controller, disallow
                errorUpdate(303, "errorMultipleClustersForRepository", 
                        new String[] {destination, responsibleCluster}, null);
                // The agent-side message key is switched on only for the returned status and then
                // switched off, so later statuses use the default key again.
                mStatus.setUseAgentErrorMsgResourceKey(true);
                Status safeCopy = this.getStatus();
                mStatus.setUseAgentErrorMsgResourceKey(false);
                return safeCopy;
            }
        }
    }
    cStat.setAssetDestinations(unwrapped);
    mStatus.setDeploymentType(type==null?-1:type.intValue());
    mStatus.setDeploymentMode(type==null?-1:mode.intValue());

    // The batch size is read from the packet on every prepare and does not outlive the agent
    // process.
    mTransactionBatchSize = txSize.intValue();
    // find out whether or not it's a resume operation
    mResume = resume.booleanValue();
    mStatus.setDeploymentRollback(rollback.booleanValue());
    // restore to false for default load
    mPrincipalRepository = false;
    mPrincipalVFS = false;

    // Principal flags are rebuilt from scratch on every prepare. ALL sets both, REPOSITORY and VFS
    // set one each, and unknown values are ignored.
    for(int i=0;principal != null && i < principal.length;i++) {
      if(principal[i].equals("REPOSITORY")) mPrincipalRepository = true;
      else if(principal[i].equals("VFS")) mPrincipalVFS = true;
      else if(principal[i].equals("ALL")) { mPrincipalVFS = true; mPrincipalRepository = true; }
      else if(principal[i].equals("NONE")) { mPrincipalRepository = false; }
    }
    // empty exclude or include lists are treated as absent
    mExcludedAssets = (excludes!=null&&excludes.length>0)?excludes:null;
    // An empty array is stored as null so that hasDeploymentResponsibilities and
    // isResponsibleForDestination only need a null test.
    mIncludedAssets = (includes!=null&&includes.length>0)?includes:null;

    // a resume or a rollback requires that we check for current work on this agent
    if(resume.booleanValue() || rollback.booleanValue()) {
      // abort any currently running apply or switch thread and wait for it to finish
      if(mApplyThread != null)
        mApplyThread.mAbort = true;
      // join it here
      while(mApplyThread != null && mApplyThread.isRunning())
        try { Thread.sleep(250); }
          catch(InterruptedException ie) {}
      // Aborting only sets a flag; these loops poll every 250 ms until each thread reports it is
      // no longer running, and an interrupt while sleeping just retries.
      if(mSwitchThread != null)
        mSwitchThread.mAbort = true;
      // join it here
      while(mSwitchThread != null && mSwitchThread.isRunning())
        try { Thread.sleep(250); }
          catch(InterruptedException ie) {}
    }

    // if there are switchable data stores, we need to determine the current
    // live data store and store it in the status
    if( getSwitchableDataStores() != null && getSwitchableDataStores().length > 0 &&
        mStatus.getDeploymentAgentInitialLiveDataStore() == null && !rollback.booleanValue()) {
      // The live store is recorded only once per deployment and never during a rollback, because a
      // rollback must switch back to the store recorded at the forward run's start.
      this.verifySwitchableDataStores(301);

      // if there was a data store mismatch, the state of the agent
      //will have been changed to error, so don't
      //attempt to get the currently live data store.
      if (mStatus.isStateError()) {
        return this.getStatus();
      }

      // set the live data store name in the agent status
      String live = getSwitchableDataStores()[0].getLiveDataStoreName();
      // All switchables were just checked to agree, so the first one's live name stands for all of
      // them.
      mStatus.setDeploymentAgentInitialLiveDataStore(live);

      //record if we have any SCI enabled switchables for this deployment
      // Recorded per deployment so prepareSwitch can decide whether to forward SCI events.
      mStatus.setSelectiveCacheInvalidationEnabled(isSelectiveCacheInvalidationEnabled());
    }
    // Store the updated status
    StatusUtil.update(cStat);
    // The cluster status is persisted even on the early returns above.
    StatusUtil.update(mStatus, 302);
    return this.getStatus();
  }

  // Handle a command that completes the create phase with the affected item types
  //-------------------------------------
  Status doneCreate(Map pCommandPacket) {

    // get the deploymentID for detecting controller state
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    // get the cluster ID for detecting controller state
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    // refuse the command if the agent is locked by another deployment of another cluster
    if (mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      // make sure we are with an agent that belongs to this cluster
      if (!mStatus.getClusterStatus().getClusterID().equals(clusterID)) {
        // Same lock rule as prepareDeployment: only a different deployment from a different
        // cluster is refused.
        return StatusUtil.newStatus(203, "AGENT_LOCKED");
      }
    }

    Map affectedTypes = (Map) pCommandPacket.get("DPLY_CMD_AFFECTED_TYPES");
    if (affectedTypes != null) {
      // A null map is replaced by an empty table in memory only; unlike a supplied map it is not
      // persisted.
      mStatus.setAffectedItemTypes(affectedTypes);
      StatusUtil.update(mStatus);
    }
    else
      mStatus.setAffectedItemTypes(new Hashtable());

    return this.getStatus();
  }

  // Handle a deployment load manifest (load from file) packet
  //-------------------------------------
  Status loadManifest(Map pCommandPacket) {

    // if there's no manifest manager, there can't be a manifest to load
    if(mManifestManager == null) {
      // Returned without touching mStatus, so the agent's own state stays as it was.
      return StatusUtil.newStatus(603, "NO_MANIFEST_MANAGER");
    }

    // When the agent holds no deployment ID, any deployment may load a manifest.
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    // if we are not unlocked, then deploymentID needs to match
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      return StatusUtil.newStatus(603, "AGENT_LOCKED");
    }
    
    // quick double check for multi-cluster issues:
    if(mClusterStatusMap.entrySet().size() > 1) {
        // Manifest load is refused once the agent has seen more than one cluster, even if the
        // others are idle.
        errorUpdate(503, "ERR_MULTI_CA_CLUSTER_ENVIRONMENT_NOT_ALLOWED", null, null);
        mStatus.setUseAgentErrorMsgResourceKey(true);
        Status safeCopy = this.getStatus();
        mStatus.setUseAgentErrorMsgResourceKey(false);
        return safeCopy;
    }
    String manifestID = (String) pCommandPacket.get("DPLY_CMD_MANIFEST_ID");

    // track the manifest ID
    mStatus.setState(601);
    // State 601 and the manifest ID are persisted before loading, so a failed load still shows
    // which manifest was tried.
    mStatus.setDeploymentManifestID(manifestID);
    StatusUtil.update(mStatus);
    try {
      // Cleared first so a failed load leaves no manifest rather than the previous one.
      mManifest = null;
      mManifest = getManifestManager().getManifest(manifestID);

      // A missing manifest is error 604, while exceptions from the manager are error 603.
      if (mManifest == null)
        errorUpdate(604, "MANIFEST_NOT_FOUND", new Object[]{manifestID}, null);
      else
        StatusUtil.update(mStatus, 602);
    } catch (ManifestException me) {
      errorUpdate(603, "AGENT_ERR_MANIFEST_LOAD", new Object[]{manifestID}, me);
    } catch (ManifestRuntimeException mre) {
      errorUpdate(603, "AGENT_ERR_MANIFEST_LOAD", new Object[]{manifestID}, mre);
    }
    return this.getStatus();
  }

  // Handle a deployment install manifest packet (transfer over net): open, write or close
  // the manifest stream
  //-------------------------------------
  Status installManifest(Map pCommandPacket) {

    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    // if we are not unlocked, then deploymentID needs to match
    if (mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }
    
    // quick double check for multi-cluster issues:
    if(mClusterStatusMap.entrySet().size() > 1) {
        errorUpdate(503, "ERR_MULTI_CA_CLUSTER_ENVIRONMENT_NOT_ALLOWED", null, null);
        mStatus.setUseAgentErrorMsgResourceKey(true);
        Status safeCopy = this.getStatus();
        mStatus.setUseAgentErrorMsgResourceKey(false);
        return safeCopy;
    }
    // Read again here because both 501 and 502 are routed to this method.
    int cmd = ((Integer)pCommandPacket.get("DPLY_CMD_COMMAND")).intValue();

    // get the current state - decides between opening the stream and writing to it
    int state = this.getState();

    // Commands 501 and 502 both arrive here. While the agent is not in state 501, a 501 command
    // only opens the stream and writes nothing. Further 501 commands write bytes, and any other
    // command closes the stream.
    if (cmd == 501) {
      // open a stream to the manifest manager unless we are already installing
      if ( state != 501)
        return openManifestStream(pCommandPacket);
      // we receive data packets as we're in the installing manifest state
      if ( state == 501)
        return writeManifestBytes(pCommandPacket);
      Status s = StatusUtil.newStatus(3);
      s.setErrorMsgResourceKey("WRONG_PHASE_ORDER");
      s.setErrorMsgResourceArguments(Status.stateToString(501), mStatus.getStateString());
      return s;
    }

    // any other install command closes the stream
    return closeManifestStream(pCommandPacket);
  }

  //-------------------------------------
  Status openManifestStream(Map pCommandPacket) {

    // if there's no manifest manager, there can't be a stream
    if(mManifestManager == null) {
      return StatusUtil.newStatus(603, "NO_MANIFEST_MANAGER");
    }

    // The manifest ID is tracked in the status before the stream is acquired, so an acquisition
    // failure reports the right ID.
    String manifestID = (String) pCommandPacket.get("DPLY_CMD_MANIFEST_ID");

    if (isLoggingDebug())
      logDebug("openManifestStream for manifest '" + manifestID + "'");

    // track the manifest ID
    mStatus.setState(501);
    mStatus.setDeploymentManifestID(manifestID);
    StatusUtil.update(mStatus);

    // if there's an existing stream, close it
    if( mManifestStream != null)
      this.handleStreamError(null, null);

    // acquire the manifest stream for writing
    try {
        // Any stream left over from an earlier install was closed above without touching the
        // status, because handleStreamError records nothing when its error is null.
        mManifestStream = getManifestManager().getManifestJarOutputStream(manifestID);
    }
    catch(ManifestException me) {
      errorUpdate(503, "NO_MANIFEST_STREAM", new Object[] { manifestID }, me);
    }
    catch(ManifestRuntimeException mre) {
      errorUpdate(503, "NO_MANIFEST_STREAM", new Object[] { manifestID }, mre);
    }
    return this.getStatus();
  }

  //-------------------------------------
  // write a packet of manifest data to the open manifest stream
  //-------------------------------------
  Status writeManifestBytes(Map pCommandPacket) {

    // if there's no manifest manager, there can't be a stream
    if(mManifestManager == null) {
      return StatusUtil.newStatus(603, "NO_MANIFEST_MANAGER");
    }

    // we're trying to write data to an existent stream
    String manifestID = (String) pCommandPacket.get("DPLY_CMD_MANIFEST_ID");
    // The packet must carry both the byte count and the bytes; a missing count throws before the
    // write is attempted.
    Integer numBytes = (Integer) pCommandPacket.get("DPLY_CMD_INSTALL_NUM_BYTES");
    byte[] bytes = (byte[]) pCommandPacket.get("DPLY_CMD_INSTALL_BYTES");
    // if we have no manifest stream, record the error
    if (mManifestStream == null) {
      errorUpdate(503, "NULL_MANIFEST_STREAM", new Object[] { manifestID }, null);
    }
    // emit the data to the stream - we'll let the manifest manager sort out boundaries
    else {
      try {
        // Writes exactly DPLY_CMD_INSTALL_NUM_BYTES from offset 0, so the packet's byte array may
        // be longer than the count. The count must not exceed the array length, or the stream
        // throws and handleStreamError records the failure.
        mManifestStream.write(bytes, 0, numBytes.intValue());
        // Running total used only for the debug line at close; for example, three packets of 8192
        // bytes log 24576.
        mManifestStreamCount += numBytes.intValue();
      } catch (RuntimeException re) {
        this.handleStreamError(manifestID, re);
      } catch (IOException ioe) {
        this.handleStreamError(manifestID, ioe);
      }
    }

    return this.getStatus();
  }

  //-------------------------------------
  // close the manifest stream and load the installed manifest
  //-------------------------------------
  Status closeManifestStream(Map pCommandPacket) {

    // if there's no manifest manager, there can't be a stream
    if(mManifestManager == null) {
      return StatusUtil.newStatus(603, "NO_MANIFEST_MANAGER");
    }

    // Closing persists state 502 and then runs a full loadManifest with the same packet, so its
    // lock and multi-cluster checks apply again.
    String manifestID = (String) pCommandPacket.get("DPLY_CMD_MANIFEST_ID");
    // close will flush out to file and close the current environmental stream
    if (isLoggingDebug())
      logDebug("wrote " + mManifestStreamCount + " bytes : closeManifestStream for manifest " + manifestID);

    // close the manifest here
    if (mManifestStream != null) {
        // If no stream is open the close is skipped entirely, the manifest is not loaded and the
        // current status is returned unchanged.
        try {
          mManifestStream.close();
          mManifestStream = null;
          mManifestStreamCount = 0L;
          // State 502 is recorded before loading, and loadManifest then moves it to 602 or to an
          // error state, so the status returned reflects the load, not just the close.
          StatusUtil.update(mStatus, 502);
          // since installing the manifest automatically includes loading it, we'll
          // automatically begin to load any manifest installed from the controller
          loadManifest(pCommandPacket);
        }
        catch (RuntimeException re) { this.handleStreamError(manifestID, re); }
        catch(IOException ioe) { this.handleStreamError(manifestID, ioe); }
     }
     return this.getStatus();
  }

  //-------------------------------------
  void handleStreamError(String pManifestID, Throwable pError) {

    // record the error
    if(pError != null)
      errorUpdate(503, "AGENT_ERR_MANIFEST_INSTALL", new Object[] { pManifestID }, pError);

    // we have an open stream, close it
    if (mManifestStream != null) {
      // With a null error this only closes and clears the stream; the status changes only when an
      // error is given.
      try {
        mManifestStream.close();
        mManifestStream = null;
        mManifestStreamCount = 0L;
      } catch (Throwable t) {
        // force the manifest stream to null and reset the stream count
        mManifestStream = null;
        // The stream is dropped even when close fails, so the next open starts clean instead of
        // writing to a broken stream.
        mManifestStreamCount = 0L;
        if (isLoggingError()) logError(RConstants.ERR_CLOSING_MANIFEST_STREAM, t);
      }
    }
  }

  // Handle a deployment apply (lock to deploy, controller separate from agent)
  //-------------------------------------
  Status applyManifest(Map pCommandPacket) {

    // if there's no manifest manager, no point in applying
    if(mManifestManager == null) {
      return StatusUtil.newStatus(603, "NO_MANIFEST_MANAGER");
    }

    // Refused with 203 only when the agent holds a different deployment ID.
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    // if we are not unlocked, then deploymentID needs to match
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    //-----------------------------------------------------------------------------------
    // this command reiterates some state that might be used here
    //-----------------------------------------------------------------------------------
    Boolean firstApply = (Boolean)pCommandPacket.get("DPLY_CMD_FIRST_APPLY");
    // Stored for activateDeployment, which reuses these destinations instead of reading its own
    // packet once an apply has run.
    mAssetDestinations = (Map)pCommandPacket.get("DPLY_CMD_ASSET_DESTINATIONS");

    // Stays true until the agent restarts; after the first apply, activateDeployment always uses
    // the destinations from the apply packet.
    mAgentApply = true;
    // launch a deployment thread to do the deed, we're the consumer thread, we shouldn't stall it
    // doing deployment work
    StatusUtil.update(mStatus, 701);

    //-----------------------------------------------------------------------------------
    // if the agent has no apply responsibility, bypass the apply phase
    //-----------------------------------------------------------------------------------
    boolean runApply = true;
    // With no principal type and no include list there is nothing to apply, and the state goes
    // straight to 703.
    if(!hasDeploymentResponsibilities()) {
      if(isLoggingDebug()) logDebug("agent has no deployment responsibilities - skipping apply");
      runApply = false;
    }

    // in switch mode, skip the apply phase of a resumed deployment that has already switched,
    // of a rollback that has switched with no apply cursor left, and of a rollback that never switched
    if(runApply && firstApply.booleanValue() && mResume && !mStatus.isDeploymentRollback() && mStatus.isDeploymentSwitched()) {
      // firstApply is unboxed in these conditions, so the packet must carry DPLY_CMD_FIRST_APPLY
      // when the agent has responsibilities.
      if(isLoggingDebug()) logDebug("skipping apply phase of non-first-run deployment that has already switched");
      runApply = false;
    }
    else if(runApply && firstApply.booleanValue() && mStatus.isDeploymentRollback() && mStatus.isDeploymentSwitched() && StatusUtil.getApplyCursor(mStatus) == null) {
      if(isLoggingDebug()) logDebug("skipping apply phase of non-first-run deployment that has already switched");
      runApply = false;
    }
    else if(runApply && firstApply.booleanValue() && mStatus.isDeploymentRollback() && mStatus.getDeploymentMode() == 11 && !mStatus.isDeploymentSwitched()) {
      if(isLoggingDebug()) logDebug("skipping apply phase of non-first-run deployment that never switched");
      runApply = false;
    }

    // The thread is kept in mApplyThread so abortApply, prepareDeployment and stopDeployment can
    // reach it.
    if(runApply)
      mApplyThread = new ApplyManifestThread(this);
    else
      StatusUtil.update(mStatus, 703);

    return this.getStatus();
  }

  ///-------------------------------------
  Status abortApply(Map pCommandPacket) {

    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    // if we are not unlocked, then deploymentID needs to match
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    // Only raises the abort flag and returns without waiting; the thread decides when to stop.
    if(mApplyThread != null)
      mApplyThread.mAbort = true;

    return this.getStatus();
  }

  // Handle a deployment prepareSwitch (final steps of apply, requires the lock to deploy)
  //-------------------------------------
  Status prepareSwitch(Map pCommandPacket) {

    // Same lock rule as the other commands; a match on either deployment or cluster lets the
    // command through.
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    // refuse the command if the agent is locked by another deployment of another cluster
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      // make sure we are with an agent that belongs to this cluster
      if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
        return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    // we are locked by this controller so allow status updates to go out
    StatusUtil.update(mStatus, 801);

    //--------------------------------------------------
    // Only do this if SCI is set in the agent.
    //-------------------------------------------------
    if(mStatus.isSelectiveCacheInvalidationEnabled()) {
      // Events are read from the packet only when SCI was recorded as enabled in
      // prepareDeployment; otherwise the thread gets none.
      SelectiveCacheInvalidationEvent[] events = (SelectiveCacheInvalidationEvent[])pCommandPacket.get("DPLY_CMD_SCIEVENTS");
      if(isDebugSCIEvent() && isLoggingDebug()) {
        logDebug("prepareSwitch(): sciEvents=");
        logDebug(SelectiveCacheInvalidationEvent.dumpEvents(events));
      }
      if (getSCIAgentService() != null) {
        // The SCI service may replace the controller's events, and the thread receives its result,
        // not the original array.
        events = getSCIAgentService().updateEvents(getStatus().getDeploymentID(), events);
        if(isDebugSCIEvent() && isLoggingDebug()) {
            logDebug("SCIAgentService.udpateEvents(): sciEvents=");
            logDebug(SelectiveCacheInvalidationEvent.dumpEvents(events));
        }
      }
      mSwitchThread = new PrepareSwitchThread(this, events);
    }
    else {
      mSwitchThread = new PrepareSwitchThread(this);
    }

    return this.getStatus();
  }

  // Handle prepareSwitch abort
  //-------------------------------------
  Status abortActivate(Map pCommandPacket) {

    // While the switch thread is running only its abort flag is set. Otherwise a deployment that
    // has not switched yet is reverted directly, and one that has switched is left alone.
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    // refuse the command if the agent is locked by another deployment of another cluster
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      // make sure we are with an agent that belongs to this cluster
      if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
        return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    // abort a running switch thread, otherwise revert any not yet committed switch
    if(mSwitchThread != null && mSwitchThread.isRunning())
      mSwitchThread.mAbort = true;
    else if(!mStatus.isDeploymentSwitched())
        // Call revert switch since we didn't switch the data stores yet.
        this.revertSwitch();

    return this.getStatus();
  }

  // Handle a deployment activate (final steps of apply, requires the lock to deploy)
  //-------------------------------------
  Status activateDeployment(Map pCommandPacket) {

    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    // refuse the command if the agent is locked by another deployment of another cluster
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      // make sure we are with an agent that belongs to this cluster
      if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
        return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    // The VFS order is optional; without it every affected VFS is refreshed in set order.
    String[] vfsUpdateOrder = (String[])pCommandPacket.get("DPLY_CMD_VFS_ORDER");

    // execute the repository timestamp signaling and VFS updates, and record the start time
    Long deployEndTime = (Long)pCommandPacket.get("DPLY_CMD_DEPLOYMENT_END_TIME");

    // Without a prior apply on this agent the destinations come from this packet; the map must not
    // be null, or the VFS lookup below throws.
    if(!mAgentApply)
      mAssetDestinations = (Map)pCommandPacket.get("DPLY_CMD_ASSET_DESTINATIONS");

    // State 801 is recorded only when the agent is not already in 801 or 802, so a repeated
    // activate does not reset the phase.
    if(mStatus.getState() != 801 && mStatus.getState() != 802)
      StatusUtil.update(mStatus, 801);

    // The phase start time is used only for the deployed snapshot timestamp below.
    long startPhaseTime = System.currentTimeMillis();
    boolean success = true;

    // The steps run in order: switch, then VFS refresh, then repository refresh. The first failure
    // skips the rest, and its error state stays on the status.
    if(success) success = this.switchDataStores();

    // now that we are done, we have to push off any vfs or repository updates
    // that we've cached since we're switched
    List affectedVFSs = (List)mAssetDestinations.get("VFS");
    // VFS updates are pushed after the switch so file systems pick up content that is already
    // live.
    if(success) success =  refreshVFSes(affectedVFSs, vfsUpdateOrder);
    if(success) {
      List affectedRepositories = (List)mAssetDestinations.get("REPOSITORY");
      Boolean refreshRepositories = (Boolean)pCommandPacket.get("DPLY_CMD_REFRESH_REPOSITORIES");
      boolean refresh = false;
      if(refreshRepositories != null) refresh = refreshRepositories.booleanValue();
      success = refreshRepositories(affectedRepositories, refresh);
    }
    if(success) {
      // all went ok, update the deployedSnapshot and
      // signal the controller that were are done	  
      ClusterStatus cStat = mStatus.getClusterStatus();
      // A loaded manifest's target edition takes precedence over the snapshot named in the status.
      if(mManifest != null) {
        cStat.setDeployedSnapshot(this.mManifest.getToEdition());
      } else {
        cStat.setDeployedSnapshot(mStatus.getDeploymentToSnapshot());

        // Store the deployment end time in the cluster status file along with the
        // time spent in this phase.
        if(deployEndTime != null) {
          // Example: an end time of 1,000,000 ms and a phase that took 350 ms give a deployed
          // timestamp of 1,000,350. The timestamp is set only when no manifest is loaded and the
          // packet supplies an end time.
          long endPhaseTime = System.currentTimeMillis();
          long delta = endPhaseTime - startPhaseTime;
          cStat.setDeployedSnapshotTimestamp(deployEndTime.longValue() + delta);
        }
      }
      StatusUtil.update(cStat);
      // State 803 is one of the states from which unlockAgent will release the agent.
      StatusUtil.update(mStatus, 803);
    }
    return this.getStatus();
  }

  //-------------------------------------
  boolean switchDataStores() {
    // switch any oustanding data stores if we are in switching mode
    if(mStatus.getDeploymentMode() !=  11)
      return true;
    // Reached only in mode 11, shown as SWITCH on the admin page; every other mode counts as
    // success with nothing switched.
    try {
      Switchable[] switchables = getSwitchableDataStores();
      String wasLive = mStatus.getDeploymentAgentInitialLiveDataStore();
      Switchable s;

      for (int i = 0; switchables != null && i < switchables.length; i++) {
        s = switchables[i];

        // Both directions compare against the live store recorded at deployment start. A rerun
        // after a partial failure therefore only flips the stores that still need it and never
        // flips one back.
        if(mStatus.isDeploymentRollback()) {
          // in rollback case, we need to switch back to the datastore that was live
          // at the start of the deployment
          if(!s.getLiveDataStoreName().equals(wasLive)) {
            if (isLoggingDebug()) {
              if(s instanceof GenericService)
                logDebug("revert switching data store : " + ((GenericService)s).getName());
              else
                logDebug("revert switching data store : " + s);
            }
            s.performSwitch();
          }
        }
        // safe to switch, we're in forward mode
        else {
          // switch here only if the data store is still the original live one
          if(s.getLiveDataStoreName().equals(wasLive)) {
            if (isLoggingDebug()) {
              if(s instanceof GenericService)
                logDebug("switching data store : " + ((GenericService)s).getName());
              else
                logDebug("switching data store : " + s);
            }
            // Only performSwitch is called here; revertSwitch and switchDatastores also call
            // prepareSwitch first.
            s.performSwitch();
          }
        }
      }

      // The switched flag flips at most once per direction, and each flip clears the apply cursor
      // so a later resume does not continue an apply that is already live.
      if(!mStatus.isDeploymentRollback()) {
        // one shot consistency marking
        if(!mStatus.isDeploymentSwitched()) {
          // This flag drives the apply-skipping rules in applyManifest and the unlock rules in
          // unlockAgent.
          mStatus.setDeploymentSwitched(true);
          StatusUtil.setApplyCursor(mStatus, null);
        }
      } else {
        if(mStatus.isDeploymentSwitched()) {
          mStatus.setDeploymentSwitched(false);
          StatusUtil.setApplyCursor(mStatus, null);
        }
      }

      StatusUtil.update(mStatus);
      return true;
    } catch(Exception e) {
      errorUpdate(804, "AGENT_ERR_SWITCHING", null, e);
      return false;
    }
  }

  //-------------------------------------
  boolean refreshVFSes(List pAffectedVFSs, String[] pVFSUpdateOrder) {
    // notify the affected vfses of the update
    try {
      // The list is copied into a set so ordered entries can be removed as they are refreshed,
      // leaving only the unordered rest.
      Set affectedVFSs = (pAffectedVFSs == null) ? null : new HashSet(pAffectedVFSs);

      if(affectedVFSs != null && affectedVFSs.size() > 0) {
        // update the affected vfses in vfs update order first
        VirtualFileSystem vfs;
        // Names in the order list that were not affected are skipped; a name that does not resolve
        // is dropped without an error.
        for(int i=0;pVFSUpdateOrder != null && i < pVFSUpdateOrder.length;i++) {
          if(affectedVFSs.contains(pVFSUpdateOrder[i])) {
            vfs = (VirtualFileSystem)Nucleus.getGlobalNucleus().resolveName(pVFSUpdateOrder[i], false);
            if(vfs != null) {
              if (isLoggingDebug()) logDebug("refreshing/updating VFS : " + pVFSUpdateOrder[i]);
              vfs.handleUpdate();
            }
            // Removed even when the name did not resolve, so it is not attempted again below.
            affectedVFSs.remove(pVFSUpdateOrder[i]);
          }
        }

        // now update the rest of the vfses that weren't issued ORDERED updates
        Iterator i = affectedVFSs.iterator();
        String vfsName;

        // The remaining file systems are refreshed in set iteration order, which is not defined.
        while(i.hasNext()) {
          vfsName = (String)i.next();
          vfs = (VirtualFileSystem)Nucleus.getGlobalNucleus().resolveName(vfsName, false);
          if(vfs != null) {
            if (isLoggingDebug()) logDebug("refreshing/updating VFS : " + vfsName);
            vfs.handleUpdate();
          }
        }
       }
      return true;
    } catch(RuntimeException re) {
      errorUpdate(804, "AGENT_ERR_VFS_UPDATE", null, re);
    } catch(Exception e) {
      errorUpdate(804, "AGENT_ERR_VFS_UPDATE", null, e);
    }
    return false;
  }

  //-------------------------------------
  boolean refreshRepositories(List pAffectedRepositories, boolean pRefreshAffectedRepositories) {
    // This method always reports success; a missing list or a name that does not resolve is
    // skipped.
    if(pAffectedRepositories != null && pAffectedRepositories.size() > 0) {
      Iterator i = pAffectedRepositories.iterator();
      String repositoryName;
      Repository r;

      while(i.hasNext()) {
        repositoryName = (String)i.next();
        r = (Repository)Nucleus.getGlobalNucleus().resolveName(repositoryName, false);
        // With the refresh flag every affected repository is considered. Without it only
        // repositories this agent is not responsible for are flushed, because the agent's own
        // apply already handled the rest.
        if(pRefreshAffectedRepositories) {
          // invalidate the caches of every affected repository that isn't switched
          if(r != null) {
            // In mode 10, shown as ONLINE, the cache is always invalidated. In switch mode only
            // repositories whose data source is not one of the agent's switchables are
            // invalidated, since a switch changes the data source itself.
            if(mStatus.getDeploymentMode() == 10) {
              // we can only 'signal the cache clear' here
              if(r instanceof GenericSecuredRepository)
                r = ((GenericSecuredRepository)r).getRepository();
              ((RepositoryImpl)r).invalidateCaches();
            } else {
              // when in switch mode, if the data stores for this repository are not switchable,
              // then we have to clean the cache as well
              if(!isDestinationSwitchable(r)) {
                if(r instanceof GenericSecuredRepository)
                  r = ((GenericSecuredRepository)r).getRepository();
                ((RepositoryImpl)r).invalidateCaches();
              }
            }
          }
        }
        else {
            // check responsibility
            boolean responsible = this.isResponsibleForDestination("REPOSITORY", repositoryName);
            // One secured wrapper layer is removed before the cast; the target must then be a
            // RepositoryImpl.
            if(!responsible && r != null) {
              // not responsible - we need to flush
              if(mStatus.getDeploymentMode() == 10) {
                // we can only 'signal the cache clear' here
                if(r instanceof GenericSecuredRepository)
                  r = ((GenericSecuredRepository)r).getRepository();
                ((RepositoryImpl)r).invalidateCaches();
              } else {
                // when in switch mode, if the data stores for this repository are not switchable,
                // then we have to clean the cache as well
                if(!isDestinationSwitchable(r)) {
                  if(r instanceof GenericSecuredRepository)
                    r = ((GenericSecuredRepository)r).getRepository();
                  ((RepositoryImpl)r).invalidateCaches();
                }
              }
            }
        }
      }
    }
    return true;
  }
  
  
  //-------------------------------------
  void revertSwitch() {
      // If we have switchable data stores, revert the settings back to the original 
      // data store.
      if(getSwitchableDataStores() != null && getSwitchableDataStores().length > 0) {
          // Every store whose live name differs from the one recorded at deployment start is
          // switched back.
          if(isLoggingDebug()) logDebug("attempting to revert any possibly switched data stores");
          try {
            Switchable[] switchables = getSwitchableDataStores();
            String oldLive = mStatus.getDeploymentAgentInitialLiveDataStore();
            Switchable s;

            for (int i = 0; switchables != null && i < switchables.length; i++) {
              s = switchables[i];

              // revert the data stores here if they aren't already the correct live one
              if (!s.getLiveDataStoreName().equals(oldLive)) {
                if (isLoggingDebug()) {
                    if(s instanceof GenericService)
                        logDebug("revert switching data store : " + ((GenericService) s).getName());
                    else
                        logDebug("revert switching data store : " + s);
                }
                // Failures are only logged; the agent status is not changed, so a partial revert
                // is not visible to the controller.
                s.prepareSwitch();
                s.performSwitch();
              }
            }
          } catch(Exception e) {
            if (isLoggingError()) logError(RConstants.ERROR_REVERTING_PREPARE, e);
          }
      }
  }
  
  //-------------------------------------
  Status unlockAgent(Map pCommandPacket) {

    // Same lock rule as the other commands.
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    // refuse the command if the agent is locked by another deployment of another cluster
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      // make sure we are with an agent that belongs to this cluster
      if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
        return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    // unlock only from a locked, committed or prepared-for-switch state
    if(mStatus.getState() == 202 ||
        (mStatus.getState() == 803 ||
        (mStatus.getState() == 703 &&
         mStatus.isDeploymentSwitched())) ||
        (mStatus.getDeploymentMode() == 11 &&
         mStatus.isDeploymentRollback() &&
         !mStatus.isDeploymentSwitched() &&
         mStatus.getState() == 703)) {

      // Release happens only from 202, from 803, from 703 after a switch, or from 703 in a
      // switch-mode rollback that never switched; in any other state the status is returned
      // unchanged.
      if(mStatus.getState() == 803 || (mStatus.getState() == 703 &&
                                                              mStatus.isDeploymentSwitched()))
        StatusUtil.update(mStatus, 2);

      // The thread references are dropped so a later prepare or stop does not wait on threads from
      // this deployment.
      mApplyThread = null;
      mSwitchThread = null;
      mStatus.setAffectedItemTypes(null);
      // cluster specifics
      mStatus.setLastDeployedClusterID(clusterID);

      // Get the cluster status and set the clusterState as idle.
      ClusterStatus cStat = mStatus.getClusterStatus();
      cStat.setClusterState(1);
      StatusUtil.update(cStat);

      // Store the updated status
      StatusUtil.update(mStatus, 1);
    }
    return this.getStatus();
  }

  // Handle a deployment stop - this is a forced stop to any status aside from IDLE
  //-------------------------------------
  Status stopDeployment(Map pCommandPacket) {

    // An idle agent ignores stop without any lock check.
    if(mStatus.getState() == 1) return this.getStatus();

    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    // refuse the command if the agent is locked by another deployment of another cluster
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      // make sure we are with an agent that belongs to this cluster
      if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
        return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    // The stop initiator and state 901 are recorded under the mStatus lock before waiting on the
    // threads.
    String stopInitiator = (String) pCommandPacket.get("DPLY_CMD_USER_ID");
    // prevent collision into the apply from the test
    synchronized(mStatus) {
      // deployment is terminated, issue a stop and roll out the state
      mStatus.setDeploymentStopInitiator(stopInitiator);
      // Nothing here sets the threads' abort flags; the loops below only wait until each thread
      // reports it is no longer running.
      StatusUtil.update(mStatus, 901);
    }

    // join the apply thread here
    while(mApplyThread != null && mApplyThread.isRunning())
      try { Thread.sleep(250); }
        catch(InterruptedException ie) {}

    // we also have to join the possible activate to clean up threads
    while(mSwitchThread != null && mSwitchThread.isRunning())
      try { Thread.sleep(250); }
        catch(InterruptedException ie) {}

    // if the deployment we were applying was committed, we should not treat
    // this as reverting to the 'first' snapshot, but rather to nothing (failure)
    if(mStatus.isDeploymentCommitted()) {
      // A committed deployment that was stopped leaves no trustworthy snapshot, so the deployed
      // snapshot is cleared rather than kept.
      if (isLoggingWarning())
        logWarning(ResourceUtil.format(RConstants.SNAPSHOT_REVERT_FROM_INTERRUPT, this.mStatus.getDeployedSnapshot()));

      ClusterStatus cStat = mStatus.getClusterStatus();
      cStat.setDeployedSnapshot(null);
      StatusUtil.update(cStat);
    }
    // Store the updated status
    StatusUtil.update(mStatus, 902);

    // send out the status
    return this.getStatus();
  }

  //-------------------------------------------------------------------
  Status cancelDeployment(Map pCommandPacket) {

    // Same lock rule as the other commands.
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");

    // refuse the command if the agent is locked by another deployment of another cluster
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      // make sure we are with an agent that belongs to this cluster
      if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
        return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    // we basically unlock this agent without doing anything else other than updating its status
    StatusUtil.update(mStatus, 1201);

    // Assumes the agent has a current cluster status; the cluster is set idle and put back into
    // the map under its own ID.
    ClusterStatus cStat = mStatus.getClusterStatus();
    cStat.setClusterState(1);
    // Add the status back into the map.
    mClusterStatusMap.put(cStat.getClusterID(), cStat);
    StatusUtil.update(cStat);
    StatusUtil.update(mStatus, 1);

    return this.getStatus();
  }

  // Handle a recover agent command - allow for the controller to reset in
  // the middle of a deployment
  //-------------------------------------
  Status recoverAgent(Map pCommandPacket) {
    // reset any internals, the details come from the controller
    StatusUtil.deploymentReset(mStatus);

    // Recovery skips the lock check and rebuilds deployment state from the packet, with the begin
    // time set to now.
    String createInitiator = (String) pCommandPacket.get("DPLY_CMD_USER_ID");
    String serverName = (String) pCommandPacket.get("DPLY_CMD_SERVER_NAME");
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    mStatus.setDeploymentCreateInitiator(createInitiator);
    mStatus.setDeploymentServer(serverName);
    mStatus.setDeploymentID(deploymentID);
    mStatus.setDeploymentBeginTimestamp(System.currentTimeMillis());

    // the part that we really need
    Integer type = (Integer)pCommandPacket.get("DPLY_CMD_TYPE");
    Integer mode = (Integer)pCommandPacket.get("DPLY_CMD_MODE");
    String toSnapshot = (String)pCommandPacket.get("DPLY_CMD_SNAPSHOT");
    String fromSnapshot = (String)pCommandPacket.get("DPLY_CMD_FROM_SNAPSHOT");
    Boolean resume = (Boolean)pCommandPacket.get("DPLY_CMD_RESUME");
    Boolean rollback = (Boolean)pCommandPacket.get("DPLY_CMD_ROLLBACK");
    String[] principal = (String[])pCommandPacket.get("DPLY_CMD_PRINCIPAL");
    String[] excludes = (String[])pCommandPacket.get("DPLY_CMD_EXCLUDE_ASSET ");
    String[] includes = (String[])pCommandPacket.get("DPLY_CMD_INCLUDE_ASSET ");

    // The cluster status is reset as well, keeping only the target and source snapshots from the packet.
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    // Get a clean status object for this cluster
    ClusterStatus cStat = this.getClusterStatus(clusterID);
    StatusUtil.deploymentReset(cStat);
    cStat.setDeploymentToSnapshot(toSnapshot);
    cStat.setDeploymentFromSnapshot(fromSnapshot);
    StatusUtil.update(cStat);
    mStatus.setClusterStatus(cStat);
    mStatus.setDeploymentType(type==null?-1:type.intValue());
    mStatus.setDeploymentMode(type==null?-1:mode.intValue());
    // resume, rollback and mode are unboxed without null checks, so the recovery packet must carry
    // them.
    mResume = resume.booleanValue();
    mStatus.setDeploymentRollback(rollback.booleanValue());
    // restore to false for default load
    mPrincipalRepository = false;
    mPrincipalVFS = false;

    for(int i=0;principal != null && i < principal.length;i++) {
      if(principal[i].equals("REPOSITORY")) mPrincipalRepository = true;
      else if(principal[i].equals("VFS")) mPrincipalVFS = true;
      else if(principal[i].equals("ALL")) { mPrincipalVFS = true; mPrincipalRepository = true; }
      else if(principal[i].equals("NONE")) { mPrincipalRepository = false; }
    }
    // empty exclude or include lists are treated as absent
    mExcludedAssets = (excludes!=null&&excludes.length>0)?excludes:null;
    mIncludedAssets = (includes!=null&&includes.length>0)?includes:null;

    String manifestID = (String) pCommandPacket.get("DPLY_CMD_MANIFEST_ID");

    mStatus.setDeploymentManifestID(manifestID);

    mAssetDestinations = (Map)pCommandPacket.get("DPLY_CMD_ASSET_DESTINATIONS");
    String liveDataStore = (String)pCommandPacket.get("DPLY_CMD_SWITCH_LIVE");
    // The initial live store comes from the controller, so a recovered agent switches against the
    // controller's record rather than its own.
    mStatus.setDeploymentAgentInitialLiveDataStore(liveDataStore);

    // Recovery lands directly in state 202, the same stored state a fresh lock produces.
    StatusUtil.update(mStatus, 202);

    return this.getStatus();
  }

  //-------------------------------------
  Status deleteManifest(Map pCommandPacket) {
    // Deletes the manifest and its rollback counterpart; for manifest m42 that is m42 and m42-rb,
    // each with its deferred update file.

    // if there's no manifest manager, there is nothing to delete with
    if(mManifestManager == null) {
      return StatusUtil.newStatus(603, "NO_MANIFEST_MANAGER");
    }

    String manifestID = (String) pCommandPacket.get("DPLY_CMD_MANIFEST_ID");

    //-------------------------
    // attempt to kill the deferred update flag file for controller recovery
    //-------------------------
    Exception error = null;
    String idArg = null;

    // The flag file is removed before the manifest, whether or not the manifest delete succeeds.
    File f = ApplyManifestThread.getDeferredUpdateFile(getManifestManager(), manifestID);

    if(f.exists()) f.delete();

    try {
        // delete both the deployment and a potential rollback manifest
        mManifestManager.deleteManifest(manifestID);
    }
    catch(ManifestException me) { error = me; idArg = manifestID; if(isLoggingError()) logError(me); }

    //-------------------------
    // attempt to kill the deferred update flag file for controller recovery
    //-------------------------
    f = ApplyManifestThread.getDeferredUpdateFile(getManifestManager(), manifestID+"-rb");

    // The rollback delete runs even if the first delete failed.
    if(f.exists()) f.delete();

    try {
      // delete both the deployment and a potential rollback manifest
      mManifestManager.deleteManifest(manifestID+"-rb");
    }
    catch(ManifestException me) { error = (error==null)?me:error; idArg = (idArg==null)?manifestID+"-rb":idArg+" "+manifestID+"-rb"; if(isLoggingError()) logError(me); }

    // The first exception becomes the cause, and the ID argument lists every failed ID; for m42
    // with both failing it is "m42 m42-rb".
    if(error == null) { return StatusUtil.newStatus(102); }
    Status s = StatusUtil.newStatus(3);
    s.setErrorMsgResourceKey("AGENT_ERR_MANIFEST_DELETE");
    s.setErrorMsgResourceArguments(idArg);
    s.setErrorCausedByException(error);

    return s;
  }

  //-------------------------------------
  // Set the agent status
  //-------------------------------------
  Status setAgentStatus(Map pCommandPacket) {

    // Same lock rule as the other commands.
    String deploymentID = (String) pCommandPacket.get("DPLY_CMD_DEPLOYMENT_ID");
    String clusterID = (String) pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
    // refuse the command if the agent is locked by another deployment of another cluster
    if(mStatus.getDeploymentID() != null && !mStatus.getDeploymentID().equals(deploymentID)) {
      // make sure we are with an agent that belongs to this cluster
      if(!mStatus.getClusterStatus().getClusterID().equals(clusterID))
        return StatusUtil.newStatus(203, "AGENT_LOCKED");
    }

    // Each part of this command is optional: a new state, a deployed snapshot and a committed flag
    // are applied only when present.
    Integer newStatus = (Integer) pCommandPacket.get("DPLY_CMD_SET_AGENT_STATUS");
    Boolean firstApply = (Boolean) pCommandPacket.get("DPLY_CMD_SWITCH_FIRST");

    if(newStatus != null) {
      // The first-apply flag is passed on only when present.
      if(firstApply != null)
        StatusUtil.update(mStatus, newStatus.intValue(), firstApply);
      else
        StatusUtil.update(mStatus, newStatus.intValue());
    }

    String snapshotId = (String) pCommandPacket.get("DPLY_CMD_SNAPSHOT");
    if(snapshotId != null)
    {
      // The sentinel RollbackDeploymentFailure clears the deployed snapshot; any other value
      // becomes the deployed snapshot.
      ClusterStatus cStat = mStatus.getClusterStatus();
      //set the deployed snapshot back to null so that the Cluster can attempt the deployment again
      if(snapshotId.equals("RollbackDeploymentFailure"))
        cStat.setDeployedSnapshot(null);
      else
        cStat.setDeployedSnapshot(snapshotId);

      StatusUtil.update(cStat);
      StatusUtil.update(mStatus);
    }

    // The committed flag decides whether reset and stopDeployment clear the deployed snapshot.
    Boolean isApplyCommitted = (Boolean) pCommandPacket.get("DPLY_CMD_ACTIVE_APPLY_COMMITTED");
    if (isApplyCommitted != null) {
      mStatus.setDeploymentCommitted(isApplyCommitted.booleanValue());
      StatusUtil.update(mStatus);
    }

    return this.getStatus();
  }

    //-------------------------------------
    // Sets the asset destinations of a cluster.
    //-------------------------------------
    public Status setClusterDestinations(Map pCommandPacket) {
        
        // No lock check: any controller may set destinations for any cluster ID, which is created
        // if unknown.
        String clusterID = (String)pCommandPacket.get("DPLY_CMD_CLUSTER_ID");
        Set destinations = (Set)pCommandPacket.get("DPLY_CMD_ASSET_DESTINATIONS");
        // Destinations are unwrapped the same way as in prepareDeployment so the uniqueness check
        // compares like with like.
        Set unwrapped = DeploymentAgent.unwrapSecureDestinations(destinations);
        ClusterStatus cStat = this.getClusterStatus(clusterID);
        // Synchronizes on the cluster status itself, not on mStatus.
        synchronized(cStat) {
            cStat.setAssetDestinations(unwrapped);
            StatusUtil.update(cStat);
        }
        return this.getStatus(clusterID);
    }

    
        //-------------------------------------
        // Switch the datastores to be live.
        //-------------------------------------
        Status switchDatastores(Map pCommandPacket) {

        // only switch when the agent is idle or in a failed or stopped state
        if(mStatus.getState() != 1 && mStatus.getState() != 3 &&
                        mStatus.getState() != 203 && mStatus.getState() != 603 &&
                        mStatus.getState() != 503 && mStatus.getState() != 704 &&
                        mStatus.getState() != 303 && mStatus.getState() != 804 &&
                        mStatus.getState() != 902) {
            // Switching is refused while a deployment is in progress; only idle, error and stopped
            // states listed above are accepted.
            Status s = StatusUtil.newStatus(1101, "AGENT_ERR_SWITCHING");
            s.setErrorMsgResourceKey("errorAgentUnswitchable");
            return s;
        }
        
        // If we have datastores to switch
        List toSwitch = (List) pCommandPacket.get("DPLY_CMD_DATASTORES_TO_SWITCH");
        // An empty or missing list is not an error; the current status is returned unchanged.
        if(toSwitch != null && !toSwitch.isEmpty()) {
            ArrayList errorSwitching = new ArrayList();
            Iterator itr = toSwitch.iterator();
            while(itr.hasNext()) {
                String switchablePath = (String) itr.next();
                // Names that resolve to nothing are skipped without being reported.
                Switchable switchableDS = (Switchable) Nucleus.getGlobalNucleus().resolveName(switchablePath);
                if(switchableDS != null) {
                    try
                    {
                        switchableDS.prepareSwitch();
                        switchableDS.performSwitch();
                    }
                    catch(Exception e)
                    {
                        // A failure on one store does not stop the others; all failing paths are
                        // reported together.
                        errorSwitching.add(switchablePath);
                    }
                }
            }
            // On any failure the agent's status is left untouched and a separate 1101 status lists
            // the failed paths.
            if(errorSwitching.size() > 0) {
                Status s = StatusUtil.newStatus(1101, "AGENT_ERR_SWITCHING");
                s.setErrorMsgResourceKey("errorSwitchingDatastores");
                s.setErrorMsgResourceArguments(errorSwitching.toArray());
                return s;
            }
            // Reset our status if we have some SDS
            if(mSwitchableDataStores != null && mSwitchableDataStores.length > 0) {
                // After switching, all stores must agree with the first store's live name; each
                // mismatch records its own error state 3.
                String live = mSwitchableDataStores[0].getLiveDataStoreName();
                boolean error = false;
                // When every store agrees, only a SWITCHABLE_MISMATCH error state 3 or 303 is cleared
                // back to 1; other error states stay.
                for (int i = 1; i < mSwitchableDataStores.length; i++) {
                    if (!mSwitchableDataStores[i].getLiveDataStoreName().equals(live)) {
                            error = true;
                            errorUpdate(3, "SWITCHABLE_MISMATCH",
                                     new Object[]{live, mSwitchableDataStores[i].getLiveDataStoreName()}, null);
                    }
                }
                // If no error reset the status.
                if(!error) {
                    // if we were in a switchable error state, remove that state if we have now switched
                    if((mStatus.getState() == 3 || mStatus.getState() == 303) && mStatus.getErrorMsgResourceKey().equals("SWITCHABLE_MISMATCH"))
                        mStatus.setState(1);
                    //Put the updated status out to the Controller. 
                    StatusUtil.update(mStatus);
                }
            }
            return this.getStatus();
        } else { // return status
            return this.getStatus();
        }
    }
    
    //-------------------------------------
    // Verifies that a file on disk matches the given checksum, size and
    // last modified time, and returns a passed or failed status.
    //-------------------------------------
    Status verifyFile(Map pCommandPacket) {
        //build the path of the file
        String fileSystemPath = (String)pCommandPacket.get("DPLY_CMD_VERIFY_FILE_CHECKSUM_COMPONENT_PATH");
        // File path and component path are required; checksum, size and last-modified default to 0
        // when absent.
        String filePath = (String)pCommandPacket.get("DPLY_CMD_VERIFY_FILE_PATH");
        Long checksum = (Long)pCommandPacket.get("DPLY_CMD_VERIFY_FILE_CHECKSUM");
        Long lastModified = (Long) pCommandPacket.get("DPLY_CMD_VERIFY_FILE_LAST_MODIFIED");
        Long fileSize = (Long) pCommandPacket.get("DPLY_CMD_VERIFY_FILE_SIZE");
        // Requires a configured file deployment server.
        FileDeploymentHandler fileDeploymentHandler = this.getFileDeploymentServer().getFileDeploymentHandler();

        if (fileDeploymentHandler instanceof FileDeploymentHandlerImpl) {
            FileDeploymentHandlerImpl fileDeploymentHandlerImpl = (FileDeploymentHandlerImpl) fileDeploymentHandler;
            // A message on the result means the file could not be resolved, and its text and stack
            // trace become the failure.
            VirtualFileReturn result = fileDeploymentHandlerImpl.getVirtualFile(400, fileSystemPath, filePath,
                    Collections.EMPTY_MAP, false, false);
            // if the result wasn't good, send it back to the controller
            if (result.getMessage() != null) {
                Status status = StatusUtil.newStatus(1402);
                status.addFailureMessage(false, result.getMessage().getErrorMessage(), result.getMessage().getStackTrace(),
                        new Date(), null, null, null, null, filePath, null);
                return status;
            }

            // we want to make sure the file exists
            if(!result.getFile().exists()) {
                Status status = StatusUtil.newStatus(1402);
                status.addFailureMessage(false, ResourceUtil.format(RConstants.FILE_DOES_NOT_EXIST, filePath, fileSystemPath), null, 
                        new Date(), null, null, null, null, filePath, null);
                return status;
            }
            
            // Missing numbers are passed as 0.
            FileDeploymentError error = fileDeploymentHandlerImpl.checksumFile(fileSystemPath, filePath, ((checksum == null) ? 0L : checksum.longValue()), 
                                                          ((fileSize == null) ? 0L : fileSize.longValue()), 
                                                          ((lastModified == null) ? 0L : lastModified.longValue()), null, Collections.EMPTY_MAP);
                                                          
            // return a failed status on a verification error, otherwise a passed status
            if (error != null) {
                Status status = StatusUtil.newStatus(1402);
                status.addFailureMessage(false, error.getErrorMessage(), error.getStackTrace(), 
                        new Date(), null, null, null, null, filePath, null);
                return status;
            } else {
                return StatusUtil.newStatus(1403);
            }
        } 
        // A handler that is not a FileDeploymentHandlerImpl yields null rather than a status.
        return null;
    }
  //-------------------------------------------------------------------
  // Private implementation methods for specific utility to command processing
  //-------------------------------------------------------------------
  //-------------------------------------
  /**
  * This method determines if this agent is responsible for at least one of the apply
  * assets.
   */
  boolean hasDeploymentResponsibilities() {

    // no principal repository or VFS responsibility and no included assets
    // means there is nothing to apply
    if((!mPrincipalRepository && !mPrincipalVFS) && (mIncludedAssets == null))
      return false;

    // Any principal type, or an explicit include list even when empty principals are set, counts
    // as a responsibility.
    return true;
  }

  //-------------------------------------
  // this needs to evaluate whether this item is either part of our include list or
  // part of our exclude list.  the only way it gets into the apply loop is if it is
  // being deployed
  //-------------------------------------
  boolean isResponsibleForDestination(String pAssetType, String pAssetDestination) {

    // we examine the types to see if are implicit to the deployment and if they are we
    // ignore the  explicit lists
    if((mPrincipalRepository && pAssetType == "REPOSITORY") ||
       (mPrincipalVFS && pAssetType == "VFS")) {
      // bail out on either of the excluded lists
      if(mExcludedAssets != null)
        for(int i=0;i < mExcludedAssets.length;i++)
          if(pAssetDestination != null) {
            // For a principal type the exclude list alone decides and the include list is not
            // consulted.
            if(pAssetDestination.equals(mExcludedAssets[i]))
              return false;
          }

      // Outside the principal types a destination needs an exact match in the include list; a null
      // destination is never matched.
      return true;
    }
    // we didn't make the first cut so an inclusion is necessary at this point
    // we are interested in only among the elements in the include list, if it doesn't
    // match anything, then it breaks out here and returns false
    if(mIncludedAssets != null)
      for(int i=0;i < mIncludedAssets.length;i++)
        if(pAssetDestination != null)
          if(pAssetDestination.equals(mIncludedAssets[i]))
            return true;
    
    // the given destination is not explicitly included.
    return  false;
  }

  //-------------------------------------
  // this repository is deemed switchable if we're in switch mode and we're based
  // on a switchable data source
  //-------------------------------------
  boolean isDestinationSwitchable(Repository pRepository) {

    // anything online is never switchable
    if(mStatus.getDeploymentMode() ==  11 && pRepository instanceof GSARepository) {
      // get the repository's datastore and see if it matches in the list of agent switchables
      GSARepository gsa = (GSARepository)pRepository;
      // Only a GSARepository in mode 11 can be switchable; anything else, including every
      // repository in mode 10, is not.
      DataSource ds = gsa.getDataSource();

      // Support both SwitchableDataSource and SwitchingDataSource as each indicate a switch.
      if(ds instanceof Switchable) {
        // Matched by identity against the agent's switchables, not by name.
        for(int i = 0; getSwitchableDataStores() != null && i < getSwitchableDataStores().length; i++) {
          Switchable switchable = getSwitchableDataStores()[i];
          if(switchable == ds)
            return true; // repository is switchable
        }
      } else if(!(ds instanceof Switchable) && ds instanceof SwitchingDataSource) {
        for(int i = 0; getSwitchableDataStores() != null && i < getSwitchableDataStores().length; i++) {
          Switchable switchable = getSwitchableDataStores()[i];
          if(switchable instanceof SwitchableDataSource) {
            SwitchableDataSource sds = (SwitchableDataSource)switchable;
            // A plain SwitchingDataSource matches through the wrapper built for it in
            // initializeSwitchableDataSources.
            if(sds.mDataSource == ds) {
              return true;
            }
          }
        }
      }
    }
    // False here means refreshRepositories invalidates the repository's caches.
    return false;
  }

  //-------------------------------------
  // a VFS is switchable in switch mode if it's one of the agent's switchables
  //-------------------------------------
  boolean isDestinationSwitchable(VirtualFileSystem pVFS) {
    // A VFS counts as switchable only in mode 11, and only if it is one of the agent's own
    // switchables by identity.
    if(mStatus.getDeploymentMode() == 11) {
      if(pVFS instanceof SwitchableLocalFileSystem) {
        for(int i = 0; getSwitchableDataStores() != null && i < getSwitchableDataStores().length; i++) {
          Switchable switchable = getSwitchableDataStores()[i];
          if(switchable == pVFS)
            return true;
        }
      }
    }

    return false;
  }

  /**
  * This method verified the switchable data stores for getSwitchableDataStores().length > 0 case.
  * It verifies that the live names of the switchable data stores are consistent.  If not, it updates
  * agent status to an error state with the appropriate error message, it also returns the same agent
  * status.
  */
  protected Status verifySwitchableDataStores(int pState) {
    // Every store is compared with store 0; with fewer than two stores nothing can mismatch.
    if (getSwitchableDataStores() != null && getSwitchableDataStores().length > 0) {
      Switchable[] switchables = getSwitchableDataStores();
      String live = switchables[0].getLiveDataStoreName();
      for (int i = 1; i < switchables.length; i++) {
        if (!switchables[i].getLiveDataStoreName().equals(live)) {
          switch(pState) {
            // With pState 301 the mismatch is recorded as the prepare error 303 and the update
            // below to 3 is skipped; otherwise it is recorded as 3.
            case 301:
              errorUpdate(303, "SWITCHABLE_MISMATCH",
                          new Object[] {live, switchables[i].getLiveDataStoreName()}, null);
              continue;
            default:
              break;
          } //end case
          // Each mismatching store produces its own errorUpdate, and the arguments of the last
          // mismatch are the ones left in the status.
          errorUpdate(3, "SWITCHABLE_MISMATCH",
                      new Object[] {live, switchables[i].getLiveDataStoreName()}, null);
        }// end if
      } //end for
    } //end if
    // The result is a copy from getStatus; callers check mStatus.isStateError rather than this
    // return value.
    return this.getStatus();
  }//end verifySwitchableDataStores

  /**
  * 
  * This method checks to see if there are any switchables that have SCI enabled
  * it then returns true to indicate that SCI is enabled in the agent.
  * returns true if SCI is enabled, false if not.
   */
  protected boolean isSelectiveCacheInvalidationEnabled() {

    if (getSwitchableDataStores() != null && getSwitchableDataStores().length > 0) {

      Switchable[] switchables = getSwitchableDataStores();
      for (int i=0;i<switchables.length;i++) {
        // Returns on the first switchable that reports SCI enabled; switchables without SCI
        // support do not count.
        if(switchables[i] instanceof SelectiveCacheInvalidationSwitchable) {
          if(((SelectiveCacheInvalidationSwitchable)switchables[i]).isSelectiveCacheInvalidationEnabled())
            return true;
        }
      }
    } //end if
    return false;
  } //end isSelectiveCacheInvalidationEnabled

  /**
  * This method is a helper method to return the name of the current live
  * data store OR an error message if there is a mismatch among the data stores.
  *
  * It verifies that the live names of the switchable data stores are consistent.
  * If not, it updates agent status to an error state, it also returns the error message.
  *
  * It checks for the getSwitchableDataStores().length > 0 case.
   */
  protected String getCurrentLiveDataStore() {

    if (getSwitchableDataStores() != null && getSwitchableDataStores().length > 0) {
      // Calling this runs the consistency check, so merely viewing the admin page can put the
      // agent into error state 3 on a mismatch.
      this.verifySwitchableDataStores(0);
      // On an error the error message is returned in place of a store name, and callers print it
      // as if it were a name.
      if(!mStatus.isStateError())
        return getSwitchableDataStores()[0].getLiveDataStoreName();
      else
        return mStatus.getErrorMessage();
    }
    return null;
  }

  //-------------------------------------
  // Returns the ID of another cluster that already handles this destination, or null
  //-------------------------------------
  private String isDestinationUniqueToTarget(String pRepository, String pClusterID) {
      // Check to see if from another cluster
      Iterator cItr = mClusterStatusMap.values().iterator();
      // Returns the first other cluster whose asset destinations contain this one, or null; the
      // calling cluster's own entry is skipped.
      ClusterStatus cStat;
      while(cItr.hasNext()) {
          cStat = (ClusterStatus)cItr.next();
          // if from another cluster check to see if destination matches.
          if(!cStat.getClusterID().equals(pClusterID)) {
              Set dests = cStat.getAssetDestinations();
              if(dests != null && dests.contains(pRepository)) {
                  // return responsible cluster the agent config
                  return cStat.getClusterID();
              } 
          } 
      }
      return null;
  }
  
  /**
   * Attempts to update the provided <code>Status</code> with the name of the live repositories that
   * this agent has switchable data stores for.
   * @param pStatus the status to update
   */
  private void updateLiveDatastores(Status pStatus) {
      if(mSwitchableDataStores == null)
          return;
      // Names follow the order of the switchable array, including wrappers added at startup.
      String[] liveDatastores = new String[mSwitchableDataStores.length];
      for(int i = 0; i < mSwitchableDataStores.length; i++) {
          liveDatastores[i] = mSwitchableDataStores[i].getLiveDataStoreName();
      }
      pStatus.setLiveDatastores(liveDatastores);
  }
  
  //-------------------------------------
  /**
  * Admin servlet that prints the agent and cluster statuses and offers
  * a form to delete a cluster status.
   */
  //-------------------------------------
  class AdminServlet extends ServiceAdminServlet {
    /**
     * Renders the live agent and cluster statuses and handles the cluster delete form.
     */
    public AdminServlet(DeploymentAgent pService, Nucleus pNucleus) { super(pService, pNucleus); }
    // Print the status out to a servlet
    @Override
    protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut) throws ServletException, IOException {

      // Status fields below are read from the enclosing agent's mStatus directly, without taking
      // its lock.
      DeploymentAgent agent = (DeploymentAgent)mService;
      String deployedSnapshot = null;
      long deployedSnapshotTimestamp = 0L;
      String lastDeployedClusterID = null;
      String deploymentToSnapshot = null;
      String deploymentFromSnapshot = null;

      // Snapshot fields are shown only when the agent has a current cluster status; otherwise they
      // print as null.
      if(mStatus.getClusterStatus() != null) {
        deployedSnapshot = mStatus.getDeployedSnapshot();
        deployedSnapshotTimestamp = mStatus.getDeployedSnapshotTimestamp();
        lastDeployedClusterID = mStatus.getLastDeployedClusterID();
        deploymentToSnapshot = mStatus.getDeploymentToSnapshot();
        deploymentFromSnapshot = mStatus.getDeploymentFromSnapshot();
      }
      
      pOut.println("<H3>Agent Status Detail</H3>");
      
      pOut.println("<TABLE BORDER>");
      pOut.println("<TR><TH>Status Property</TH><TH>Value</TH></TR>");
      pOut.println("<TR><TD>target</TD><TD>" + escapeHtml(mStatus.getTarget()) + "</TD></TR>");
      pOut.println("<TR><TD>deployedSnapshot</TD><TD>" + escapeHtml(deployedSnapshot) + "</TD></TR>");
      // A timestamp of 0 or less is shown as text instead of the 1970 epoch date.
      pOut.println("<TR><TD>deployedSnapshotTimestamp</TD><TD>" +
                    ((deployedSnapshotTimestamp<=0L)?
                      "no deployed snapshot for timestamp":
                      new Date(deployedSnapshotTimestamp).toString()) + "</TD></TR>");

      pOut.println("<TR><TD>lastDeployedClusterID</TD><TD>" + escapeHtml(lastDeployedClusterID) + "</TD></TR>");
      pOut.println("<TR><TD>switchable</TD><TD>" + mStatus.isSwitchable() + "</TD></TR>");
      // This call may change the agent status, as getCurrentLiveDataStore notes.
      pOut.println("<TR><TD>current live data store</TD><TD>" + escapeHtml(getCurrentLiveDataStore()) + "</TD></TR>");
      pOut.println("<TR><TD>state</TD><TD>" + mStatus.getState() + "</TD></TR>");
      pOut.println("<TR><TD>stateString</TD><TD>" + escapeHtml(mStatus.getStateString()) + "</TD></TR>");
      pOut.println("<TR><TD>stateTimestamp</TD><TD>" + new Date(mStatus.getStateTimestamp()) + "</TD></TR>");
      pOut.println("<TR><TD>previousState</TD><TD>" + mStatus.getPreviousState() + "</TD></TR>");
      pOut.println("<TR><TD>previousStateString</TD><TD>" +
        Status.stateToString(mStatus.getPreviousState()) + "</TD></TR>");
      pOut.println("<TR><TD>errorMessage</TD><TD>" + escapeHtml(mStatus.getErrorMessage()) + "</TD></TR>");
      // Deployment details are shown only while the agent holds a deployment ID.
      if(mStatus.getDeploymentID() != null) {
        String type = "type unset";
        String mode = "mode unset";

        if( mStatus.getDeploymentType() == Manifest.FULL_DEPLOYMENT) type = "FULL";
        if( mStatus.getDeploymentType() == Manifest.INCREMENTAL_DEPLOYMENT) type = "INCREMENTAL";
        if(mStatus.getDeploymentMode() == 10) mode = "ONLINE";
        if(mStatus.getDeploymentMode() == 11) mode = "SWITCH";

        pOut.println("<TR><TD>deploymentID</TD><TD>" + escapeHtml(mStatus.getDeploymentID()) + "</TD></TR>");
        // show the cluster currently being deployed
        if (mStatus.getState() != 1 &&
            mStatus.getClusterStatus() != null) {
          pOut.println("<TR><TD>currently deploying cluster</TD><TD>" +
                       escapeHtml(mStatus.getClusterStatus().getClusterID()) + "</TD></TR>");
        }
        pOut.println("<TR><TD>deploymentBeginTimestamp</TD><TD>" + new Date(mStatus.getDeploymentBeginTimestamp()) + "</TD></TR>");
        pOut.println("<TR><TD>deploymentToSnapshot</TD><TD>" + escapeHtml(deploymentToSnapshot) + "</TD></TR>");
        pOut.println("<TR><TD>deploymentFromSnapshot</TD><TD>" + escapeHtml(deploymentFromSnapshot) + "</TD></TR>");
        pOut.println("<TR><TD>deploymentType</TD><TD>" + type + "</TD></TR>");
        pOut.println("<TR><TD>deploymentMode</TD><TD>" + mode + "</TD></TR>");
        pOut.println("<TR><TD>deploymentServer</TD><TD>" + escapeHtml(mStatus.getDeploymentServer()) + "</TD></TR>");
        pOut.println("<TR><TD>deploymentCreateInitiator</TD><TD>" + escapeHtml(mStatus.getDeploymentCreateInitiator()) + "</TD></TR>");
        pOut.println("<TR><TD>deploymentStopInitiator</TD><TD>" + escapeHtml(mStatus.getDeploymentStopInitiator()) + "</TD></TR>");
        pOut.println("<TR><TD>agent live data store at deployment start</TD><TD>" + escapeHtml(mStatus.getDeploymentAgentInitialLiveDataStore()) + "</TD></TR>");
        pOut.println("<TR><TD>deploymentManifestID</TD><TD>" + escapeHtml(mStatus.getDeploymentManifestID()) + "</TD></TR>");
        pOut.println("<TR><TD>deploymentCommitted</TD><TD>" + mStatus.isDeploymentCommitted() + "</TD></TR>");
        pOut.println("<TR><TD>deploymentSwitched</TD><TD>" + mStatus.isDeploymentSwitched() + "</TD></TR>");
      }
      pOut.println("</TABLE>");
      pOut.println("<BR>");
      // Delete a cluster status if one was requested.
      requestClusterDelete(pRequest, pOut, agent);
      // Get the cluster status map.
      Collection clusters = mClusterStatusMap.values();

      pOut.println("<H3>Cluster Status Detail</H3>");
      // Any delete request has already been handled, so a deleted cluster is no longer listed.
      if(clusters.isEmpty()) {
        pOut.println("No ATG clusters are configured to deploy to this agent");
      }
      Iterator cItr = clusters.iterator();
      while(cItr.hasNext()) {
        ClusterStatus cStat = (ClusterStatus)cItr.next();
        pOut.println("<P><B>Cluster ID: </B>" + escapeHtml(cStat.getClusterID()));
        pOut.println("<TABLE BORDER>");
        pOut.println("<TR><TH>Cluster Status Property</TH><TH>Value</TH></TR>");
        pOut.println("<TR><TD>clusterStatus</TD><TD>" + escapeHtml(cStat.getClusterStateString()) + "</TD></TR>");
        pOut.println("<TR><TD>assetDestinations</TD><TD>");
        Set dests = cStat.getAssetDestinations();
        if(dests != null) {
          Iterator dItr = dests.iterator();
          while(dItr.hasNext()) {
            String dest = (String)dItr.next();
            pOut.println(escapeHtml(dest) + "<BR>");
          }
          pOut.println("</TD></TR>");
        }
        pOut.println("<TR><TD>deployedSnapshotID</TD><TD>" + escapeHtml(cStat.getDeployedSnapshot()) + "</TD></TR>");
        pOut.println("<TR><TD>deployedSnapshotTimestamp</TD><TD>" + new Date(cStat.getDeployedSnapshotTimestamp()) + "</TD></TR>");
        pOut.println("<TR><TD>deploymentToSnapshot</TD><TD>" + escapeHtml(cStat.getDeploymentToSnapshot()) + "</TD></TR>");
        pOut.println("<TR><TD>deploymentFromSnapshot</TD><TD>" + escapeHtml(cStat.getDeploymentFromSnapshot()) + "</TD></TR>");
        
        // Cluster project IDs
        if(cStat.getDeploymentProjectIDs() != null && cStat.getDeploymentProjectIDs().length != 0) {
          String[] projectIDs = cStat.getDeploymentProjectIDs();
          pOut.println("<TR><TD>deploymentProjectIDs</TD><TD>");
          for(int i =0 ; i < projectIDs.length; i++)
            pOut.println(escapeHtml(projectIDs[i]) + "<BR>");
          pOut.println("</TD></TR>");
        }
        // End cluster info.
        pOut.println("</TABLE>");

        // Each cluster gets its own form that posts its ID back as cID to this same admin page.
        pOut.print("<form action=\"");
        pOut.print(formatServiceName(pRequest.getPathInfo(), pRequest));
        pOut.println("\" method=POST>");
        // The cluster ID is escaped because it is echoed into an HTML attribute.
        pOut.println("<input type=hidden name=cID value=\"" + escapeHtml(cStat.getClusterID()) + "\">");
        pOut.println("<input type=submit name=submit value=\"Delete " + escapeHtml(cStat.getClusterID()) + "\">");
        pOut.println("</form>");
        pOut.println("<BR>");
      }
      // print super implementation.
      super.printAdmin(pRequest, pResponse, pOut);
    }

    protected void requestClusterDelete(HttpServletRequest pRequest, ServletOutputStream pOut, DeploymentAgent pAgent) throws ServletException, IOException {
      // Any request carrying cID deletes that cluster's status, on GET as well as POST.
      String clusterID = pRequest.getParameter("cID");
      if(clusterID != null) {
        try {
          // An unknown ID is first created and persisted by getClusterStatus, then removed and
          // deleted.
          ClusterStatus cStat = pAgent.getClusterStatus(clusterID);
          // Removed from the map before the file is deleted, so a failed delete still drops the
          // cluster from memory until the next start.
          pAgent.mClusterStatusMap.remove(clusterID);
          StatusUtil.delete(cStat);
        }
        catch (Exception e) { pOut.println("Failed to delete the cluster status: <B>" + escapeHtml(e) + "</B>"); }
      }
    }

    // Encode a value for display as text within HTML
    private String escapeHtml(Object pValue) {
      // A null value prints as the text null; only ampersand, angle brackets and both quote
      // characters are replaced.
      String s = String.valueOf(pValue);
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        switch (c) {
          case '&': sb.append("&amp;"); break;
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '"': sb.append("&quot;"); break;
          case '\'': sb.append("&#39;"); break;
          default: sb.append(c);
        }
      }
      return sb.toString();
    }
  }

  //-------------------------------------
  public static Set unwrapSecureDestinations(Set pDestinations) {
    // Null stays null; an empty set gives an empty set.
    if(pDestinations == null) {
      return null;
    }

    // Names that do not resolve or resolve to something other than a Repository are dropped, so
    // the result can be smaller than the input.
    Set unwrappedDestinations = new HashSet(pDestinations.size());
    Iterator dItr = pDestinations.iterator();
    
    while(dItr.hasNext()) {
      String dest = (String)dItr.next();
      Object r = Nucleus.getGlobalNucleus().resolveName(dest);
      if(r != null && r instanceof Repository) {
        // we have to unwrap the repository
        while(r instanceof GenericSecuredRepository) {
          // Secured wrappers may be nested, so unwrapping repeats until a plain repository
          // remains.
          r = ((GenericSecuredRepository)r).getRepository();
        }
        // The innermost repository must be a GenericService; its absolute name is what clusters
        // compare.
        unwrappedDestinations.add(((GenericService)r).getAbsoluteName());
      } 
    }
    return unwrappedDestinations;
  }
}
