/*
 * Tests the agent's lifecycle by sending numbered commands with key/value fields through send and
 * checking the returned Status, the transport's live status and the Java-serialized status files
 * under "<data>/agent". One test covers the start, a restart with work in progress and how asset
 * destinations are filtered. Others cover status queries, the lock refusing other deployments and
 * clusters, which states may unlock, snapshot initialization, and set-status, reset and stop
 * driven by the committed flag. The last covers unknown commands and a listener that interrupts a
 * state change. listen and states record the deployment events a command fires so their order of
 * new states can be compared.
 */
package atg.deployment.agent;

import static org.junit.Assert.*;

import atg.deployment.common.ClusterStatus;
import atg.deployment.common.Status;
import atg.deployment.common.event.DeploymentEvent;
import atg.deployment.example.AgentHost;
import atg.vfs.switchable.SwitchableLocalFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Start, status queries, lock and release, snapshot and cluster bookkeeping (J1, J2, J3, J8). */
public class AgentLifecycleTest extends HostTestCase
{
  /**
   * Field names the tests put into a command's packet.
   */
  static final String SET = "DPLY_CMD_SET_AGENT_STATUS";
  static final String ID = "DPLY_CMD_DEPLOYMENT_ID";
  static final String CLUSTER = "DPLY_CMD_CLUSTER_ID";

  File file(String pName) { return new File(mDataDir, "agent/" + pName); }

  /**
   * Each status file holds one serialized object; reading the file checks what was persisted, not
   * only what is in memory.
   */
  static Object read(File pFile) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(pFile))) {
      return in.readObject();
    }
  }

  /**
   * Keys the transport's cluster statuses by cluster ID; a repeated ID keeps the last status.
   */
  Map clusters() throws Exception {
    Map m = new HashMap();
    for (Object o : mTransport.getAllClusterStatus())
      m.put(((ClusterStatus) o).getClusterID(), o);
    return m;
  }

  /**
   * The list is thread-safe, so the test can read it while the agent adds events.
   */
  List<DeploymentEvent> listen() {
    List<DeploymentEvent> events = new CopyOnWriteArrayList<>();
    mAgent.addDeploymentEventListener(events::add);
    return events;
  }

  static int[] states(List<DeploymentEvent> pEvents) {
    return pEvents.stream().mapToInt(DeploymentEvent::getNewState).toArray();
  }

  @Test
  public void startWritesStatusAndRestartKeepsClustersAndMarksWorkOdd() throws Exception {
    // Right after start the status file already holds state 1 for target "local-agent".
    Status first = (Status) read(file("agent.status"));
    assertEquals(1, first.getState());
    assertEquals("local-agent", first.getTarget());
    assertTrue(first.isSwitchable());
    // the wrapper made for the switching data source is bound to no name
    assertArrayEquals(new String[] { null, AgentHost.CONFIG_FILES }, first.getSwitchablePaths());
    assertEquals(Arrays.asList(AgentHost.CONFIG_FILES), first.getDeploymentAgentSwitchableVFS());
    // 8810 is used when the "agent.file.port" property is not set.
    assertEquals(Integer.getInteger("agent.file.port", 8810).intValue(), first.getDeploymentAgentLocalPort());

    send(201);
    // Of the three destinations the status keeps only PROFILES: SECURED_PROFILES comes back as
    // PROFILES, and DOCUMENTS and "/nowhere" are dropped.
    Status c2 = send(1002, CLUSTER, "c2", "DPLY_CMD_ASSET_DESTINATIONS",
      new HashSet(Arrays.asList(AgentHost.SECURED_PROFILES, AgentHost.DOCUMENTS, "/nowhere")));
    assertEquals(Collections.singleton(AgentHost.PROFILES), c2.getClusterStatus().getAssetDestinations());
    // an older agent status, read first: the newest one must win
    Files.copy(file("agent.status").toPath(), file("agent-2.status").toPath());
    // The pause makes agent.status, rewritten by the next command, newer than the copy.
    Thread.sleep(20);
    // Leaves the agent in 701 when the host restarts.
    send(1001, SET, 701);

    restartHost();
    Status s = mTransport.getStatus();
    // Finding 701 at start, the agent reports error state 3 with previous state 701 and the
    // argument "APPLYING".
    assertEquals(3, s.getState());
    assertEquals("ODD_AGENT_STATUS", s.getErrorMsgResourceKey());
    assertEquals(701, s.getPreviousState());
    assertEquals("APPLYING", s.getErrorMsgResourceArguments()[0]);
    Map clusters = clusters();
    // Cluster c1 is still locked (2) after the restart.
    assertEquals(2, ((ClusterStatus) clusters.get("c1")).getClusterState());
    assertEquals(Collections.singleton(AgentHost.PROFILES), ((ClusterStatus) clusters.get("c2")).getAssetDestinations());
    // the agent's cluster status is the one the agent keeps by cluster ID
    send(1001, SET, 202);
    // Command 2 from 202 brings both the agent (1) and c1's cluster status (1) back to idle.
    assertEquals(1, send(2).getState());
    assertEquals(1, ((ClusterStatus) clusters().get("c1")).getClusterState());
  }

  @Test
  public void statusQueriesReadLiveStoresAndMakeUnknownClusters() throws Exception {
    // With no cluster asked for, the status has a cluster status whose ID is null.
    Status s = mTransport.getStatus();
    assertNotNull(s.getClusterStatus());
    assertNull(s.getClusterStatus().getClusterID());
    assertArrayEquals(new String[] { "A", "A" }, s.getLiveDatastores());

    // Asking for an unknown cluster creates an idle status for it and writes its file.
    Status c9 = mTransport.getStatus("c9");
    assertEquals("c9", c9.getClusterStatus().getClusterID());
    assertTrue(file("cluster-c9.status").exists());
    assertEquals(1, ((ClusterStatus) clusters().get("c9")).getClusterState());

    SwitchableLocalFileSystem config = (SwitchableLocalFileSystem) mHost.getNucleus().resolveName(AgentHost.CONFIG_FILES);
    // Only the second live datastore changes to "B", matching the config VFS as the second
    // switchable path.
    config.performSwitch();
    assertArrayEquals(new String[] { "A", "B" }, mTransport.getStatus().getLiveDatastores());
  }

  @Test
  public void lockRefusesOtherClustersAndDeployments() throws Exception {
    // Sent with no fields, 201 uses deployment d1 and cluster c1 and locks both agent and cluster
    // (202, 2).
    Status s = send(201);
    assertEquals(202, s.getState());
    assertEquals("d1", s.getDeploymentID());
    assertEquals(2, s.getClusterStatus().getClusterState());

    // Another deployment of another cluster gets AGENT_LOCKED; the same deployment naming another
    // cluster gets AGENT_LOCKED_CLUSTER with the locking cluster as its argument.
    s = send(201, ID, "d2", CLUSTER, "c2");
    assertEquals(203, s.getState());
    assertEquals("AGENT_LOCKED", s.getErrorMsgResourceKey());
    s = send(201, CLUSTER, "c2");
    assertEquals(203, s.getState());
    assertEquals("AGENT_LOCKED_CLUSTER", s.getErrorMsgResourceKey());
    assertArrayEquals(new Object[] { "c1" }, s.getErrorMsgResourceArguments());
    assertTrue(s.isUseAgentErrorMsgResourceKey());
    // the other commands refuse another deployment of another cluster too
    int[] commands = { 1, 2, 901, 1001, 1201 };
    for (int i = 0; i < commands.length; i++)
      assertEquals("command " + commands[i], "AGENT_LOCKED", send(commands[i], ID, "d2", CLUSTER, "c2").getErrorMsgResourceKey());
    // None of the refusals changed the agent's state.
    assertEquals(202, mTransport.getState());

    // a new deployment of the same cluster takes the lock and starts afresh
    send(1001, "DPLY_CMD_ACTIVE_APPLY_COMMITTED", Boolean.TRUE);
    // Same cluster c1, new deployment d2: the lock moves to d2, the committed flag set just before
    // is cleared and the start time 42 is taken.
    s = send(201, ID, "d2", "DPLY_CMD_DEPLOYMENT_START_TIME", Long.valueOf(42));
    assertEquals(202, s.getState());
    assertEquals("d2", s.getDeploymentID());
    assertFalse(s.isDeploymentCommitted());
    assertEquals(42, s.getDeploymentBeginTimestamp());

    // recovering, an idle agent taken by another deployment of another cluster is an error
    send(2, ID, "d2");
    // d2 was unlocked by command 2 before this recovering lock from d3 of cluster c2; the error
    // state is also written to agent.status.
    s = send(201, ID, "d3", CLUSTER, "c2", "DPLY_CMD_RECOVERING", Boolean.TRUE);
    assertEquals(203, s.getState());
    assertEquals("AGENT_CHANGED", s.getErrorMsgResourceKey());
    assertEquals(203, ((Status) read(file("agent.status"))).getState());
  }

  @Test
  public void unlockOnlyFromReleasableStatesCancelFromAnyAndRecoverTakesOver() throws Exception {
    send(201);
    send(1001, SET, 703);
    // From 703 command 2 does not unlock; agent and cluster stay put.
    Status s = send(2);
    assertEquals(703, s.getState());
    assertEquals(2, s.getClusterStatus().getClusterState());

    List<DeploymentEvent> events = listen();
    // From 803 command 2 unlocks and fires 803, 2 and 1 in that order.
    send(1001, SET, 803);
    s = send(2);
    assertEquals(1, s.getState());
    assertEquals(1, s.getClusterStatus().getClusterState());
    assertEquals("c1", s.getLastDeployedClusterID());
    assertArrayEquals(new int[] { 803, 2, 1 }, states(events));

    send(201);
    send(1001, SET, 703);
    events.clear();
    // 1201 releases even from 703, firing 1201 then 1.
    s = send(1201);
    assertEquals(1, s.getState());
    assertEquals(1, s.getClusterStatus().getClusterState());
    assertArrayEquals(new int[] { 1201, 1 }, states(events));

    // recover skips the lock check and rebuilds the deployment from the packet
    send(201);
    // Command 4 is answered though d1/c1 holds the lock, and each packet field shows up on the
    // status below.
    s = send(4, ID, "d2", CLUSTER, "c2", "DPLY_CMD_TYPE", 2, "DPLY_CMD_MODE", 11, "DPLY_CMD_SNAPSHOT", "s3",
      "DPLY_CMD_FROM_SNAPSHOT", "s2", "DPLY_CMD_RESUME", Boolean.FALSE, "DPLY_CMD_ROLLBACK", Boolean.TRUE,
      "DPLY_CMD_MANIFEST_ID", "m1", "DPLY_CMD_SWITCH_LIVE", "A");
    assertEquals(202, s.getState());
    assertEquals("d2", s.getDeploymentID());
    assertEquals("c2", s.getClusterStatus().getClusterID());
    assertEquals("s3", s.getDeploymentToSnapshot());
    assertEquals("s2", s.getDeploymentFromSnapshot());
    assertEquals(11, s.getDeploymentMode());
    assertEquals("m1", s.getDeploymentManifestID());
    assertEquals("A", s.getDeploymentAgentInitialLiveDataStore());
    // a switch-mode rollback that never switched may unlock from 703
    send(1001, ID, "d2", CLUSTER, "c2", SET, 703);
    assertEquals(1, send(2, ID, "d2", CLUSTER, "c2").getState());
  }

  @Test
  public void initializeSnapshotAnswers101AndRestsIdle() throws Exception {
    send(201);
    List<DeploymentEvent> events = listen();
    // 101 answers with state 101, fires 101 then 1, and both files end idle with the deployed
    // snapshot s1.
    Status s = send(101, "DPLY_CMD_SNAPSHOT", "s1");
    assertEquals(101, s.getState());
    assertEquals("s1", s.getDeployedSnapshot());
    assertArrayEquals(new int[] { 101, 1 }, states(events));
    assertEquals(1, ((Status) read(file("agent.status"))).getState());
    ClusterStatus c1 = (ClusterStatus) read(file("cluster-c1.status"));
    assertEquals(1, c1.getClusterState());
    assertEquals("s1", c1.getDeployedSnapshot());
  }

  @Test
  public void setAgentStatusAndCommittedFlagDriveResetAndStop() throws Exception {
    List<DeploymentEvent> events = listen();
    // 901 while idle stays at 1 and fires no events.
    assertEquals(1, send(901).getState());
    assertTrue(events.isEmpty());

    send(201);
    // The switch-first flag reaches listeners as getFirstApply on the 702 event.
    Status s = send(1001, SET, 702, "DPLY_CMD_SWITCH_FIRST", Boolean.TRUE, "DPLY_CMD_SNAPSHOT", "s1");
    assertEquals(702, s.getState());
    assertEquals("s1", s.getDeployedSnapshot());
    DeploymentEvent last = events.get(events.size() - 1);
    assertEquals(702, last.getNewState());
    assertEquals(Boolean.TRUE, last.getFirstApply());
    // outside IDLE a reset from another cluster is refused, whatever the deployment
    assertEquals("AGENT_LOCKED", send(1, CLUSTER, "c2").getErrorMsgResourceKey());
    // Reset by the locking cluster returns to idle and keeps the deployed snapshot.
    s = send(1);
    assertEquals(1, s.getState());
    assertEquals(1, s.getClusterStatus().getClusterState());
    assertEquals("s1", s.getDeployedSnapshot());

    send(201);
    send(1001, "DPLY_CMD_ACTIVE_APPLY_COMMITTED", Boolean.TRUE);
    // With the apply committed, 901 goes to 902 started by "admin" and clears the deployed
    // snapshot.
    s = send(901);
    assertEquals(902, s.getState());
    assertEquals("admin", s.getDeploymentStopInitiator());
    assertNull(s.getDeployedSnapshot());
    assertEquals("s2", send(1001, "DPLY_CMD_SNAPSHOT", "s2").getDeployedSnapshot());
    // A reset clears the snapshot set by 1001 ("s2" becomes null).
    assertNull(send(1).getDeployedSnapshot());
    send(1001, "DPLY_CMD_SNAPSHOT", "s3");
    // The snapshot name "RollbackDeploymentFailure" leaves the deployed snapshot null instead of
    // setting it.
    assertNull(send(1001, "DPLY_CMD_SNAPSHOT", "RollbackDeploymentFailure").getDeployedSnapshot());

    // in IDLE a reset makes the named cluster the current one
    s = send(1, CLUSTER, "c2");
    assertEquals("c2", s.getClusterStatus().getClusterID());
    assertEquals(1, s.getState());
  }

  @Test
  public void unknownCommandAndListenerInterrupt() throws Exception {
    send(201);
    // 999 is answered with state 3 and arguments 999 and "controller", while the agent's own state
    // stays 202.
    Status s = send(999);
    assertEquals(3, s.getState());
    assertEquals("UNKNOWN_DEPLOYMENT_COMMAND", s.getErrorMsgResourceKey());
    assertArrayEquals(new Object[] { 999, "controller" }, s.getErrorMsgResourceArguments());
    assertEquals(202, mTransport.getState());

    send(2);
    // The listener interrupts the move to 202, so 201 ends in state 3 with the interrupt's two
    // reasons and "LOCKED", also written to agent.status.
    mAgent.addDeploymentEventListener(e -> { if (e.getNewState() == 202) e.interrupt("policy", "refused"); });
    s = send(201);
    assertEquals(3, s.getState());
    assertEquals("DEPLOYMENT_INTERRUPTED", s.getErrorMsgResourceKey());
    assertArrayEquals(new Object[] { "policy", "refused", "LOCKED" }, s.getErrorMsgResourceArguments());
    assertEquals(3, ((Status) read(file("agent.status"))).getState());
  }
}
