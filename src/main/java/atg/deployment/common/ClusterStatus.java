package atg.deployment.common;

import java.io.File;
import java.io.Serializable;
import java.util.Set;

/**
 * What a deployment agent knows about one controller cluster: whether the cluster holds the agent
 * locked, its deployed snapshot, the snapshots and projects of its current deployment, and the
 * destinations it deploys to through this agent. Kept on disk through StatusUtil.
 */
public class ClusterStatus implements Serializable {
  private static final long serialVersionUID = 1L;

  String mClusterID;
  /** 1 IDLE, 2 LOCKED. */
  int mClusterState = 1;
  String mDeployedSnapshot;
  long mDeployedSnapshotTimestamp;
  String mDeploymentToSnapshot;
  String mDeploymentFromSnapshot;
  String[] mDeploymentProjectIDs;
  /** Nucleus paths of the destinations this cluster deploys to. */
  Set mAssetDestinations;

  /** The file this status is written to; set by StatusUtil, null for copies. */
  transient File mFile;

  /** Made by StatusUtil. */
  ClusterStatus(String pClusterID) {
    mClusterID = pClusterID;
  }

  public String getClusterID() { return mClusterID; }

  /** Returns the cluster state: 1 IDLE, 2 LOCKED. */
  public int getClusterState() { return mClusterState; }
  public void setClusterState(int pClusterState) { mClusterState = pClusterState; }

  /** Returns the name of the cluster state. */
  public String getClusterStateString() {
    switch (mClusterState) {
      case 1: return "IDLE";
      case 2: return "LOCKED";
      default: return "UNKNOWN";
    }
  }

  public String getDeployedSnapshot() { return mDeployedSnapshot; }

  /**
   * Sets the deployed snapshot and stamps it with the current time (0 when the snapshot is
   * cleared); setDeployedSnapshotTimestamp may give a more exact time afterwards.
   */
  public void setDeployedSnapshot(String pDeployedSnapshot) {
    mDeployedSnapshot = pDeployedSnapshot;
    mDeployedSnapshotTimestamp = (pDeployedSnapshot == null) ? 0L : System.currentTimeMillis();
  }

  public long getDeployedSnapshotTimestamp() { return mDeployedSnapshotTimestamp; }
  public void setDeployedSnapshotTimestamp(long pTimestamp) { mDeployedSnapshotTimestamp = pTimestamp; }

  public String getDeploymentToSnapshot() { return mDeploymentToSnapshot; }
  public void setDeploymentToSnapshot(String pSnapshot) { mDeploymentToSnapshot = pSnapshot; }

  public String getDeploymentFromSnapshot() { return mDeploymentFromSnapshot; }
  public void setDeploymentFromSnapshot(String pSnapshot) { mDeploymentFromSnapshot = pSnapshot; }

  public String[] getDeploymentProjectIDs() { return mDeploymentProjectIDs; }
  public void setDeploymentProjectIDs(String[] pProjectIDs) { mDeploymentProjectIDs = pProjectIDs; }

  public Set getAssetDestinations() { return mAssetDestinations; }
  public void setAssetDestinations(Set pAssetDestinations) { mAssetDestinations = pAssetDestinations; }

  public String toString() {
    return "ClusterStatus[" + mClusterID + " " + getClusterStateString() +
      " deployedSnapshot=" + mDeployedSnapshot + "]";
  }
}
