package atg.deployment.common;

import atg.deployment.common.event.DeploymentEvent;
import atg.deployment.common.event.DeploymentEventSender;
import atg.nucleus.GenericService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Makes, reads, writes and copies agent and cluster statuses, and announces state changes.
 * <p>
 * Each status lives in its own file in the agent's data directory, written with Java
 * serialization to a temporary file that then replaces the old one: agent statuses in
 * <code>agent.status</code> (more of them in <code>agent-2.status</code>, ...), cluster statuses
 * in <code>cluster-&lt;URL-encoded cluster ID&gt;.status</code>. A status remembers its file and
 * event sender; copies have neither. A write failure raises java.io.UncheckedIOException.
 */
public class StatusUtil {

  static final String AGENT_FILE_NAME = "agent";
  static final String CLUSTER_FILE_PREFIX = "cluster-";
  static final String FILE_SUFFIX = ".status";
  static final String TEMP_SUFFIX = ".tmp";

  /**
   * The cluster statuses loaded by read(), by directory, kept for the next readClusterStatuses()
   * on that directory, so the current cluster status of an agent status read from disk is the
   * very object in the map of cluster statuses.
   */
  static final Map sClusterStatusesRead = new HashMap();

  //-------------------------------------
  // making statuses
  //-------------------------------------
  /**
   * Makes a new agent status bound to a new file in the directory and to the sender. Nothing is
   * written until the first update.
   */
  public static Status newStatus(GenericService pService, File pDirectory, DeploymentEventSender pSender) {
    Status s = new Status();
    s.mFile = newAgentFile(pDirectory);
    s.mSender = pSender;
    return s;
  }

  /** Makes an unbound status in the given state (written nowhere, fires no events). */
  public static Status newStatus(int pState) {
    Status s = new Status();
    s.setState(pState);
    return s;
  }

  /** Makes an unbound status in the given state with an error message key. */
  public static Status newStatus(int pState, String pErrorMsgResourceKey) {
    Status s = newStatus(pState);
    s.setErrorMsgResourceKey(pErrorMsgResourceKey);
    return s;
  }

  /** Makes an unbound, idle cluster status without a cluster ID. */
  public static ClusterStatus newClusterStatus() {
    return new ClusterStatus(null);
  }

  /**
   * Makes an idle cluster status bound to its file in the directory. Cluster statuses fire no
   * events, so the sender is not kept.
   */
  public static ClusterStatus newClusterStatus(String pClusterID, File pDirectory, DeploymentEventSender pSender) {
    ClusterStatus c = new ClusterStatus(pClusterID);
    c.mFile = clusterFile(pDirectory, pClusterID);
    return c;
  }

  //-------------------------------------
  // reading statuses
  //-------------------------------------
  /**
   * Reads all agent statuses of the directory and binds each to its file and to the sender. The
   * current cluster status of each is replaced by the one in the cluster's own file, which the
   * next readClusterStatuses of the directory returns as well. Unreadable files are skipped with
   * a warning.
   *
   * @return the statuses found, possibly none
   */
  public static Status[] read(GenericService pService, File pDirectory, DeploymentEventSender pSender) {
    Map clusters = loadClusterStatuses(pService, pDirectory);
    List statuses = new ArrayList();
    File[] files = listFiles(pDirectory, false);
    for (int i = 0; i < files.length; i++) {
      Object o = readFile(pService, files[i]);
      if (!(o instanceof Status))
        continue;
      Status s = (Status) o;
      s.mFile = files[i];
      s.mSender = pSender;
      s.mAnnouncedState = s.getState();
      ClusterStatus c = s.mClusterStatus;
      if (c != null && c.getClusterID() != null) {
        // a cluster whose file was deleted stays an unbound copy
        ClusterStatus own = (ClusterStatus) clusters.get(c.getClusterID());
        if (own != null)
          s.mClusterStatus = own;
      }
      statuses.add(s);
    }
    synchronized (sClusterStatusesRead) {
      sClusterStatusesRead.put(pDirectory.getAbsoluteFile(), clusters);
    }
    return (Status[]) statuses.toArray(new Status[statuses.size()]);
  }

  /**
   * Returns the cluster statuses of the directory by cluster ID, each bound to its file: the ones
   * the last read() of the directory loaded.
   */
  public static Map readClusterStatuses(GenericService pService, File pDirectory, DeploymentEventSender pSender) {
    synchronized (sClusterStatusesRead) {
      return (Map) sClusterStatusesRead.remove(pDirectory.getAbsoluteFile());
    }
  }

  /** Reads the cluster status files of the directory into a Hashtable by cluster ID. */
  static Map loadClusterStatuses(GenericService pService, File pDirectory) {
    Map clusters = new Hashtable();
    File[] files = listFiles(pDirectory, true);
    for (int i = 0; i < files.length; i++) {
      Object o = readFile(pService, files[i]);
      if (!(o instanceof ClusterStatus))
        continue;
      ClusterStatus c = (ClusterStatus) o;
      if (c.getClusterID() == null || clusters.containsKey(c.getClusterID()))
        continue;
      c.mFile = files[i];
      clusters.put(c.getClusterID(), c);
    }
    return clusters;
  }

  /** Lists the agent or the cluster status files of the directory, sorted by name. */
  static File[] listFiles(File pDirectory, boolean pCluster) {
    File[] all = pDirectory.listFiles();
    if (all == null)
      return new File[0];
    List files = new ArrayList();
    for (int i = 0; i < all.length; i++) {
      String name = all[i].getName();
      if (!all[i].isFile() || !name.endsWith(FILE_SUFFIX))
        continue;
      boolean cluster = name.startsWith(CLUSTER_FILE_PREFIX);
      boolean agent = name.equals(AGENT_FILE_NAME + FILE_SUFFIX) ||
        name.startsWith(AGENT_FILE_NAME + "-");
      if (pCluster ? cluster : agent)
        files.add(all[i]);
    }
    File[] result = (File[]) files.toArray(new File[files.size()]);
    Arrays.sort(result);
    return result;
  }

  /** Reads one serialized object, or returns null (with a warning) when the file is unreadable. */
  static Object readFile(GenericService pService, File pFile) {
    try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(pFile)))) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException | RuntimeException e) {
      if (pService != null && pService.isLoggingWarning())
        pService.logWarning(ResourceUtil.format(RConstants.UNREADABLE_STATUS_FILE, pFile), e);
      return null;
    }
  }

  /** Returns the first free agent status file name of the directory. */
  static File newAgentFile(File pDirectory) {
    File f = new File(pDirectory, AGENT_FILE_NAME + FILE_SUFFIX);
    for (int i = 2; f.exists(); i++)
      f = new File(pDirectory, AGENT_FILE_NAME + "-" + i + FILE_SUFFIX);
    return f;
  }

  /** Returns the status file of a cluster. */
  static File clusterFile(File pDirectory, String pClusterID) {
    try {
      return new File(pDirectory, CLUSTER_FILE_PREFIX + URLEncoder.encode(String.valueOf(pClusterID), "UTF-8") + FILE_SUFFIX);
    } catch (UnsupportedEncodingException uee) {
      throw new IllegalStateException(uee);
    }
  }

  //-------------------------------------
  // writing statuses
  //-------------------------------------
  /**
   * Writes the status and, when its state differs from the last state announced, fires one
   * DeploymentEvent through its sender. An interrupt by a listener comes out of here as the
   * EventInterruptException the sender throws.
   */
  public static void update(Status pStatus) {
    update(pStatus, null, null);
  }

  /** Sets the state, then updates as update(Status). */
  public static void update(Status pStatus, int pState) {
    update(pStatus, Integer.valueOf(pState), null);
  }

  /** Sets the state, then updates as update(Status); the event carries the first-apply flag. */
  public static void update(Status pStatus, int pState, Boolean pFirstApply) {
    update(pStatus, Integer.valueOf(pState), pFirstApply);
  }

  static void update(Status pStatus, Integer pState, Boolean pFirstApply) {
    DeploymentEvent event = null;
    DeploymentEventSender sender;
    synchronized (pStatus) {
      if (pState != null)
        pStatus.setState(pState.intValue());
      write(pStatus);
      sender = pStatus.mSender;
      if (pStatus.getState() != pStatus.mAnnouncedState) {
        if (sender != null)
          event = new DeploymentEvent(sender, pStatus.mAnnouncedState, pStatus.getState(),
                                      pFirstApply, pStatus.isDeploymentCommitted());
        pStatus.mAnnouncedState = pStatus.getState();
      }
    }
    if (event != null)
      sender.fireDeploymentEvent(event);
  }

  /** Writes the status to its file, without any event. An unbound status is not written. */
  public static void write(Status pStatus) {
    synchronized (pStatus) {
      if (pStatus.mFile != null)
        writeFile(pStatus, pStatus.mFile);
    }
  }

  /** Writes the cluster status to its file. An unbound one is not written. */
  public static void update(ClusterStatus pClusterStatus) {
    synchronized (pClusterStatus) {
      if (pClusterStatus.mFile != null)
        writeFile(pClusterStatus, pClusterStatus.mFile);
    }
  }

  /** Deletes the file of the cluster status; the status is no longer written afterwards. */
  public static void delete(ClusterStatus pClusterStatus) {
    synchronized (pClusterStatus) {
      if (pClusterStatus.mFile == null)
        return;
      try {
        Files.deleteIfExists(pClusterStatus.mFile.toPath());
      } catch (IOException ioe) {
        throw new UncheckedIOException("could not delete the status file " + pClusterStatus.mFile, ioe);
      }
      pClusterStatus.mFile = null;
    }
  }

  /** Serializes the object to a temporary file that then replaces the file. */
  static void writeFile(Object pObject, File pFile) {
    File dir = pFile.getAbsoluteFile().getParentFile();
    File temp = new File(dir, pFile.getName() + TEMP_SUFFIX);
    try {
      dir.mkdirs();
      try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
        out.writeObject(pObject);
      }
      try {
        Files.move(temp.toPath(), pFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException amnse) {
        Files.move(temp.toPath(), pFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException ioe) {
      temp.delete();
      throw new UncheckedIOException("could not write the status file " + pFile, ioe);
    }
  }

  //-------------------------------------
  // copies and resets
  //-------------------------------------
  /**
   * Returns a deep copy of the status, its cluster status included, bound to no file and no
   * sender. Null gives null.
   */
  public static Status getSafeCopy(Status pStatus) {
    return (Status) copy(pStatus);
  }

  /** Returns a deep copy of the cluster status, bound to no file. Null gives null. */
  public static ClusterStatus getSafeCopy(ClusterStatus pClusterStatus) {
    return (ClusterStatus) copy(pClusterStatus);
  }

  /** Serializes the object while holding its lock, and reads it back. */
  static Object copy(Object pObject) {
    if (pObject == null)
      return null;
    byte[] bytes;
    synchronized (pObject) {
      bytes = serialize(pObject);
    }
    return deserialize(bytes);
  }

  static byte[] serialize(Object pObject) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(pObject);
      }
      return bytes.toByteArray();
    } catch (IOException ioe) {
      throw new IllegalStateException("could not copy " + pObject, ioe);
    }
  }

  static Object deserialize(byte[] pBytes) {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(pBytes))) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("could not copy a status", e);
    }
  }

  /**
   * Clears the fields of the current deployment (deployment ID and details, committed, switched,
   * rollback, apply cursor, initial live store, manifest ID, affected types, selective cache
   * invalidation, errors and failure messages). The state, the target, the agent set-up, the
   * cluster status and the last deployed cluster stay.
   */
  public static void deploymentReset(Status pStatus) {
    synchronized (pStatus) {
      pStatus.mDeploymentID = null;
      pStatus.mDeploymentBeginTimestamp = 0L;
      pStatus.mDeploymentCreateInitiator = null;
      pStatus.mDeploymentStopInitiator = null;
      pStatus.mDeploymentServer = null;
      pStatus.mDeploymentType = -1;
      pStatus.mDeploymentMode = -1;
      pStatus.mDeploymentAgentInitialLiveDataStore = null;
      pStatus.mDeploymentManifestID = null;
      pStatus.mDeploymentCommitted = false;
      pStatus.mDeploymentSwitched = false;
      pStatus.mDeploymentRollback = false;
      pStatus.mAffectedItemTypes = null;
      pStatus.mSelectiveCacheInvalidationEnabled = false;
      pStatus.mSelectiveCacheInvalidationEvents = null;
      pStatus.mApplyCursor = null;
      pStatus.mErrorMsgResourceKey = null;
      pStatus.mErrorMsgResourceArguments = null;
      pStatus.mErrorCausedByException = null;
      pStatus.mUseAgentErrorMsgResourceKey = false;
      pStatus.mFailureMessages = null;
    }
  }

  /**
   * Clears the current deployment of the cluster status (to and from snapshots, project IDs).
   * The cluster ID, cluster state, deployed snapshot and asset destinations stay.
   */
  public static void deploymentReset(ClusterStatus pClusterStatus) {
    synchronized (pClusterStatus) {
      pClusterStatus.mDeploymentToSnapshot = null;
      pClusterStatus.mDeploymentFromSnapshot = null;
      pClusterStatus.mDeploymentProjectIDs = null;
    }
  }

  /** Returns the saved apply cursor of the status, or null. */
  public static ApplyCursor getApplyCursor(Status pStatus) {
    return pStatus.mApplyCursor;
  }

  /** Saves the apply cursor in the status (null clears it); written with the status. */
  public static void setApplyCursor(Status pStatus, ApplyCursor pCursor) {
    pStatus.mApplyCursor = pCursor;
  }
}
