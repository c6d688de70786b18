package atg.deployment.common;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.deployment.common.event.DeploymentEventSender;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The status of a deployment agent: its deployment state with the previous state and the time of
 * the change, the details of the current deployment, the last error, and the current cluster
 * status. Kept on disk through StatusUtil; the controller receives copies.
 */
public class Status implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The state names by state number (Integer to String), in state order. */
  public static final Map STATE_NAMES;
  static {
    Object[][] names = {
      {1, "IDLE"}, {2, "COMPLETE"}, {3, "ERROR"},
      {101, "SNAPSHOT_INITIALIZED"}, {102, "MANIFEST_DELETED"},
      {201, "LOCKING"}, {202, "LOCKED"}, {203, "ERROR_LOCKED"},
      {301, "PREPARING"}, {302, "PREPARED"}, {303, "ERROR_PREPARE"},
      {501, "INSTALLING_MANIFEST"}, {502, "MANIFEST_INSTALLED"}, {503, "ERROR_MANIFEST_INSTALL"},
      {601, "LOADING_MANIFEST"}, {602, "MANIFEST_LOADED"}, {603, "ERROR_MANIFEST_LOAD"},
      {604, "ERROR_MANIFEST_NOT_FOUND"},
      {701, "APPLYING"}, {702, "APPLY_COMMITTED"}, {703, "APPLY_COMPLETE"}, {704, "ERROR_APPLY"},
      {705, "ERROR_APPLY_COMMITTED"},
      {801, "ACTIVATING"}, {802, "SWITCH_PREPARED"}, {803, "ACTIVE"}, {804, "ERROR_ACTIVATE"},
      {901, "STOPPING"}, {902, "STOPPED"},
      {1101, "ERROR_SWITCH_DATASTORES"}, {1201, "CANCELLED"},
      {1402, "FILE_VERIFY_FAILED"}, {1403, "FILE_VERIFIED"}
    };
    Map map = new LinkedHashMap();
    for (int i = 0; i < names.length; i++)
      map.put(names[i][0], names[i][1]);
    STATE_NAMES = Collections.unmodifiableMap(map);
  }

  /** States in which the agent is working. */
  static final int[] ACTIVE_STATES = { 201, 301, 501, 601, 701, 702, 801, 901 };
  /** Error states. */
  static final int[] ERROR_STATES = { 3, 203, 303, 503, 603, 604, 704, 705, 804, 1101, 1402 };

  int mState;
  int mPreviousState;
  long mStateTimestamp;
  String mTarget;

  String mErrorMsgResourceKey;
  Object[] mErrorMsgResourceArguments;
  Throwable mErrorCausedByException;
  /** Tells the controller that the error key is one of the agent's own messages. */
  boolean mUseAgentErrorMsgResourceKey;
  List mFailureMessages;

  ClusterStatus mClusterStatus;
  String mLastDeployedClusterID;

  boolean mSwitchable;
  String[] mSwitchablePaths;
  String[] mLiveDatastores;
  List mDeploymentAgentSwitchableVFS;
  int mDeploymentAgentLocalPort;

  String mDeploymentID;
  long mDeploymentBeginTimestamp;
  String mDeploymentCreateInitiator;
  String mDeploymentStopInitiator;
  String mDeploymentServer;
  int mDeploymentType = -1;
  int mDeploymentMode = -1;
  String mDeploymentAgentInitialLiveDataStore;
  String mDeploymentManifestID;
  boolean mDeploymentCommitted;
  boolean mDeploymentSwitched;
  boolean mDeploymentRollback;
  /** Nucleus path of each affected repository to the Set of its affected item descriptor names. */
  Map mAffectedItemTypes;
  boolean mSelectiveCacheInvalidationEnabled;
  SelectiveCacheInvalidationEvent[] mSelectiveCacheInvalidationEvents;
  /** Position of the apply, read and written through StatusUtil. */
  ApplyCursor mApplyCursor;

  /** The file this status is written to; set by StatusUtil, null for copies. */
  transient File mFile;
  /** The sender of this status's events; set by StatusUtil, null for copies. */
  transient DeploymentEventSender mSender;
  /** The last state announced by an event (0 before any). */
  transient int mAnnouncedState;

  /** Made by StatusUtil. */
  Status() {
  }

  //-------------------------------------
  // state
  //-------------------------------------
  /** Returns the state name of a state number, or "UNKNOWN". */
  public static String stateToString(int pState) {
    String name = (String) STATE_NAMES.get(Integer.valueOf(pState));
    return (name == null) ? "UNKNOWN" : name;
  }

  public int getState() { return mState; }

  /**
   * Sets the state and its timestamp; when the state changes the old one becomes the previous
   * state.
   */
  public void setState(int pState) {
    if (pState != mState)
      mPreviousState = mState;
    mState = pState;
    mStateTimestamp = System.currentTimeMillis();
  }

  public String getStateString() { return stateToString(mState); }
  public int getPreviousState() { return mPreviousState; }
  public long getStateTimestamp() { return mStateTimestamp; }

  /** True while the agent is working on a deployment step. */
  public boolean isStateActive() { return contains(ACTIVE_STATES, mState); }

  /** True in an error state. */
  public boolean isStateError() { return contains(ERROR_STATES, mState); }

  static boolean contains(int[] pStates, int pState) {
    for (int i = 0; i < pStates.length; i++)
      if (pStates[i] == pState)
        return true;
    return false;
  }

  /** Who this status belongs to, e.g. "local-agent". */
  public String getTarget() { return mTarget; }
  public void setTarget(String pTarget) { mTarget = pTarget; }

  //-------------------------------------
  // errors
  //-------------------------------------
  public String getErrorMsgResourceKey() { return mErrorMsgResourceKey; }
  public void setErrorMsgResourceKey(String pKey) { mErrorMsgResourceKey = pKey; }

  public Object[] getErrorMsgResourceArguments() { return mErrorMsgResourceArguments; }

  /** Sets the message arguments; an argument that cannot be serialized is kept as its text. */
  public void setErrorMsgResourceArguments(Object... pArgs) {
    if (pArgs == null) {
      mErrorMsgResourceArguments = null;
      return;
    }
    Object[] args = new Object[pArgs.length];
    for (int i = 0; i < pArgs.length; i++)
      args[i] = (pArgs[i] == null || pArgs[i] instanceof Serializable) ? pArgs[i] : String.valueOf(pArgs[i]);
    mErrorMsgResourceArguments = args;
  }

  /**
   * Sets the exception behind the error. One that cannot be serialized is replaced by a plain
   * exception with its text and stack trace, so the status can still be written and sent.
   */
  public void setErrorCausedByException(Throwable pError) {
    mErrorCausedByException = serializableThrowable(pError);
  }

  static Throwable serializableThrowable(Throwable pError) {
    if (pError == null)
      return null;
    try {
      ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream());
      out.writeObject(pError);
      out.close();
      return pError;
    } catch (IOException | RuntimeException e) {
      Exception copy = new Exception(pError.toString(),
        (pError.getCause() == pError) ? null : serializableThrowable(pError.getCause()));
      copy.setStackTrace(pError.getStackTrace());
      return copy;
    }
  }

  public boolean isUseAgentErrorMsgResourceKey() { return mUseAgentErrorMsgResourceKey; }
  public void setUseAgentErrorMsgResourceKey(boolean pUse) { mUseAgentErrorMsgResourceKey = pUse; }

  /**
   * Returns the error message: the bundle text of the error key formatted with the arguments,
   * or null when there is no key.
   */
  public String getErrorMessage() {
    if (mErrorMsgResourceKey == null)
      return null;
    return ResourceUtil.format(ResourceUtil.getStringResource(mErrorMsgResourceKey),
                               mErrorMsgResourceArguments);
  }

  /**
   * Adds a failure message.
   *
   * @param pWarning true for a warning rather than a failure
   * @param pMessage the message
   * @param pStackTrace the stack trace text, or null
   * @param pTimestamp when it happened
   * @param pRepositoryPath the repository of the asset, or null
   * @param pItemDescriptorName the item descriptor of the asset, or null
   * @param pItemId the repository id of the asset, or null
   * @param pFileSystemPath the file system of the asset, or null
   * @param pFilePath the file path of the asset, or null
   * @param pAssetDescription any other description of the asset, or null
   */
  public void addFailureMessage(boolean pWarning, String pMessage, String pStackTrace,
                                Date pTimestamp, String pRepositoryPath,
                                String pItemDescriptorName, String pItemId,
                                String pFileSystemPath, String pFilePath,
                                String pAssetDescription) {
    if (mFailureMessages == null)
      mFailureMessages = new ArrayList();
    mFailureMessages.add(new FailureMessage(pWarning, pMessage, pStackTrace, pTimestamp,
      pRepositoryPath, pItemDescriptorName, pItemId, pFileSystemPath, pFilePath,
      pAssetDescription));
  }

  /** Returns the failure messages (FailureMessage), or null when there are none. */
  public List getFailureMessages() { return mFailureMessages; }

  //-------------------------------------
  // cluster
  //-------------------------------------
  /** Returns the status of the cluster the agent works for now, or null. */
  public ClusterStatus getClusterStatus() { return mClusterStatus; }
  public void setClusterStatus(ClusterStatus pClusterStatus) { mClusterStatus = pClusterStatus; }

  public String getLastDeployedClusterID() { return mLastDeployedClusterID; }
  public void setLastDeployedClusterID(String pClusterID) { mLastDeployedClusterID = pClusterID; }

  /** The current cluster's deployed snapshot, or null without a cluster status. */
  public String getDeployedSnapshot() {
    ClusterStatus c = mClusterStatus;
    return (c == null) ? null : c.getDeployedSnapshot();
  }

  /** The current cluster's deployed snapshot time, or 0 without a cluster status. */
  public long getDeployedSnapshotTimestamp() {
    ClusterStatus c = mClusterStatus;
    return (c == null) ? 0L : c.getDeployedSnapshotTimestamp();
  }

  /** The snapshot the current cluster deploys to, or null without a cluster status. */
  public String getDeploymentToSnapshot() {
    ClusterStatus c = mClusterStatus;
    return (c == null) ? null : c.getDeploymentToSnapshot();
  }

  /** The snapshot the current cluster deploys from, or null without a cluster status. */
  public String getDeploymentFromSnapshot() {
    ClusterStatus c = mClusterStatus;
    return (c == null) ? null : c.getDeploymentFromSnapshot();
  }

  //-------------------------------------
  // agent set-up
  //-------------------------------------
  public boolean isSwitchable() { return mSwitchable; }
  public void setSwitchable(boolean pSwitchable) { mSwitchable = pSwitchable; }

  /** Nucleus paths of the switchable data stores. */
  public String[] getSwitchablePaths() { return mSwitchablePaths; }
  public void setSwitchablePaths(String[] pPaths) { mSwitchablePaths = pPaths; }

  /** Live data store names of the switchable data stores, in the same order. */
  public String[] getLiveDatastores() { return mLiveDatastores; }
  public void setLiveDatastores(String[] pLiveDatastores) { mLiveDatastores = pLiveDatastores; }

  /** Nucleus paths of the switchable file systems. */
  public List getDeploymentAgentSwitchableVFS() { return mDeploymentAgentSwitchableVFS; }
  public void setDeploymentAgentSwitchableVFS(List pPaths) { mDeploymentAgentSwitchableVFS = pPaths; }

  public void addDeploymentAgentSwitchableVFS(String pPath) {
    if (mDeploymentAgentSwitchableVFS == null)
      mDeploymentAgentSwitchableVFS = new ArrayList();
    mDeploymentAgentSwitchableVFS.add(pPath);
  }

  /** Port of the agent's file deployment server. */
  public int getDeploymentAgentLocalPort() { return mDeploymentAgentLocalPort; }
  public void setDeploymentAgentLocalPort(int pPort) { mDeploymentAgentLocalPort = pPort; }

  //-------------------------------------
  // the current deployment
  //-------------------------------------
  public String getDeploymentID() { return mDeploymentID; }
  public void setDeploymentID(String pDeploymentID) { mDeploymentID = pDeploymentID; }

  public long getDeploymentBeginTimestamp() { return mDeploymentBeginTimestamp; }
  public void setDeploymentBeginTimestamp(long pTimestamp) { mDeploymentBeginTimestamp = pTimestamp; }

  public String getDeploymentCreateInitiator() { return mDeploymentCreateInitiator; }
  public void setDeploymentCreateInitiator(String pUser) { mDeploymentCreateInitiator = pUser; }

  public String getDeploymentStopInitiator() { return mDeploymentStopInitiator; }
  public void setDeploymentStopInitiator(String pUser) { mDeploymentStopInitiator = pUser; }

  public String getDeploymentServer() { return mDeploymentServer; }
  public void setDeploymentServer(String pServer) { mDeploymentServer = pServer; }

  /** 1 full, 2 incremental, -1 unset. */
  public int getDeploymentType() { return mDeploymentType; }
  public void setDeploymentType(int pType) { mDeploymentType = pType; }

  /** 10 online, 11 switch, -1 unset. */
  public int getDeploymentMode() { return mDeploymentMode; }
  public void setDeploymentMode(int pMode) { mDeploymentMode = pMode; }

  /** Name of the live data store when the deployment started. */
  public String getDeploymentAgentInitialLiveDataStore() { return mDeploymentAgentInitialLiveDataStore; }
  public void setDeploymentAgentInitialLiveDataStore(String pName) { mDeploymentAgentInitialLiveDataStore = pName; }

  public String getDeploymentManifestID() { return mDeploymentManifestID; }
  public void setDeploymentManifestID(String pManifestID) { mDeploymentManifestID = pManifestID; }

  /** True once the deployment has committed changes to a destination. */
  public boolean isDeploymentCommitted() { return mDeploymentCommitted; }
  public void setDeploymentCommitted(boolean pCommitted) { mDeploymentCommitted = pCommitted; }

  /** True once the data stores were switched for this deployment. */
  public boolean isDeploymentSwitched() { return mDeploymentSwitched; }
  public void setDeploymentSwitched(boolean pSwitched) { mDeploymentSwitched = pSwitched; }

  public boolean isDeploymentRollback() { return mDeploymentRollback; }
  public void setDeploymentRollback(boolean pRollback) { mDeploymentRollback = pRollback; }

  public Map getAffectedItemTypes() { return mAffectedItemTypes; }
  public void setAffectedItemTypes(Map pAffectedItemTypes) { mAffectedItemTypes = pAffectedItemTypes; }

  public boolean isSelectiveCacheInvalidationEnabled() { return mSelectiveCacheInvalidationEnabled; }
  public void setSelectiveCacheInvalidationEnabled(boolean pEnabled) { mSelectiveCacheInvalidationEnabled = pEnabled; }

  public SelectiveCacheInvalidationEvent[] getSelectiveCacheInvalidationEvents() { return mSelectiveCacheInvalidationEvents; }
  public void setSelectiveCacheInvalidationEvents(SelectiveCacheInvalidationEvent[] pEvents) { mSelectiveCacheInvalidationEvents = pEvents; }

  public String toString() {
    return "Status[target=" + mTarget + " state=" + mState + " " + getStateString() + "]";
  }

  //-------------------------------------
  /** One failure or warning reported for an asset. */
  public static class FailureMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    boolean mWarning;
    String mMessage;
    String mStackTrace;
    Date mTimestamp;
    String mRepositoryPath;
    String mItemDescriptorName;
    String mItemId;
    String mFileSystemPath;
    String mFilePath;
    String mAssetDescription;

    FailureMessage(boolean pWarning, String pMessage, String pStackTrace, Date pTimestamp,
                   String pRepositoryPath, String pItemDescriptorName, String pItemId,
                   String pFileSystemPath, String pFilePath, String pAssetDescription) {
      mWarning = pWarning;
      mMessage = pMessage;
      mStackTrace = pStackTrace;
      mTimestamp = pTimestamp;
      mRepositoryPath = pRepositoryPath;
      mItemDescriptorName = pItemDescriptorName;
      mItemId = pItemId;
      mFileSystemPath = pFileSystemPath;
      mFilePath = pFilePath;
      mAssetDescription = pAssetDescription;
    }

    public String getMessage() { return mMessage; }
    public String getFilePath() { return mFilePath; }

    public String toString() {
      StringBuffer b = new StringBuffer(mWarning ? "warning: " : "failure: ");
      b.append(mMessage);
      if (mRepositoryPath != null)
        b.append(" repository=").append(mRepositoryPath);
      if (mItemDescriptorName != null)
        b.append(" itemDescriptor=").append(mItemDescriptorName);
      if (mItemId != null)
        b.append(" id=").append(mItemId);
      if (mFileSystemPath != null)
        b.append(" fileSystem=").append(mFileSystemPath);
      if (mFilePath != null)
        b.append(" file=").append(mFilePath);
      if (mAssetDescription != null)
        b.append(" asset=").append(mAssetDescription);
      return b.toString();
    }
  }
}
