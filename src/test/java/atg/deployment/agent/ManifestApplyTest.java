/*
 * Drives the deployment flow on a live example host and inspects the results. The flow is lock
 * (201), prepare (301), manifest install in packets (501/502) and apply (701). Results are read
 * straight from the host's repositories, with caches dropped, and from files in its data
 * directory. The overridden send puts the current deployment id ahead of the caller's pairs, so a
 * test switches deployment by changing one field. Apply runs on the agent's own thread and returns
 * at once, so tests poll with waitWhile. Watch records the order in which categories change and
 * can park the apply thread on one id, which lets abort and stop arrive mid-batch.
 */
package atg.deployment.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.beans.DynamicPropertyDescriptor;
import atg.deployment.common.Status;
import atg.deployment.example.AgentHost;
import atg.repository.ItemDescriptorImpl;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.PropertiesChangedEvent;
import atg.repository.PropertiesChangedListener;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Prepare and done-create (J4), manifests (J5) and the online apply (J6), sent to the example host
 * over RMI; results read through the host's repositories and from its folders.
 */
public class ManifestApplyTest extends HostTestCase
{
  /**
   * LIVE is the data-directory folder where files of the config file system end up, as the
   * file(LIVE + ...) checks show.
   */
  static final String CAT = AgentHost.CATALOG, PRO = AgentHost.PROFILES, DOC = AgentHost.DOCUMENTS,
    CFG = AgentHost.CONFIG_FILES, LIVE = "PublishingAgent/deploymentconfig/live/config/";

  /**
   * This field is changed to move on to a second deployment; send reads it on every call.
   */
  String mDeploymentID = "d1";

  @Override
  protected Status send(int pCommand, Object... pKeyValues) throws Exception {
    // The deployment id pair comes first, and HostTestCase.send puts pairs into the map in order.
    // A DPLY_CMD_DEPLOYMENT_ID later in pKeyValues therefore overwrites it, which is how the d2
    // probes reach the agent.
    return super.send(pCommand, concat(new Object[] { "DPLY_CMD_DEPLOYMENT_ID", mDeploymentID }, pKeyValues));
  }

  static Object[] concat(Object[] pA, Object[] pB) {
    // Example: concat({a, b}, {c}) copies a and b into a three-slot array, then places c in slot
    // 2.
    Object[] all = Arrays.copyOf(pA, pA.length + pB.length);
    System.arraycopy(pB, 0, all, pA.length, pB.length);
    return all;
  }

  /** Prepare 301: online, full, principal ALL, batch 100, all four destinations; the pairs replace keys. */
  Status prepare(Object... pKeyValues) throws Exception {
    // The defaults come first, so any key the caller repeats replaces its default. For example,
    // prepare("DPLY_CMD_TYPE", 2) sends type 2 with every other default unchanged.
    return send(301, concat(new Object[] { "DPLY_CMD_PROTOCOL_VERSION", "Hydra", "DPLY_CMD_TYPE", 1,
      "DPLY_CMD_MODE", 10, "DPLY_CMD_SNAPSHOT", "s1", "DPLY_CMD_RESUME", false, "DPLY_CMD_ROLLBACK", false,
      "DPLY_CMD_ONEOFF", false, "DPLY_CMD_TX_SIZE", 100, "DPLY_CMD_PRINCIPAL", new String[] { "ALL" },
      "DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList(CAT, PRO, DOC, CFG)) }, pKeyValues));
  }

  /** Apply 701 for all four destinations; returns at once. */
  Status apply() throws Exception {
    Map destinations = new HashMap();
    // Destinations are grouped by kind, repositories and virtual file systems, under the keys the
    // apply command reads.
    destinations.put("REPOSITORY", Arrays.asList(CAT, PRO));
    destinations.put("VFS", Arrays.asList(DOC, CFG));
    return send(701, "DPLY_CMD_FIRST_APPLY", true, "DPLY_CMD_ASSET_DESTINATIONS", destinations);
  }

  /** A manifest jar: header id, toEdition snap-id, type and more header text, then entry names and texts ('|' is a TAB). */
  static byte[] jar(String pId, int pType, String pHeader, String... pEntries) throws Exception {
    Map entries = new LinkedHashMap();
    // The header is written first, and toEdition is derived from the id. Manifest m1 therefore
    // carries snap-m1, which the deployed-snapshot check later reads back.
    entries.put("manifest.properties", "id=" + pId + "\ntoEdition=snap-" + pId + "\ndeploymentType=" + pType + "\n" + pHeader);
    // pEntries must hold name, text pairs; the LinkedHashMap keeps them in the given order inside
    // the jar.
    for (int i = 0; i < pEntries.length; i += 2)
      entries.put(pEntries[i], pEntries[i + 1].replace('|', '\t'));
    return manifestJar(entries);
  }

  /** Catalog category lines c<id> with the given name. */
  static String categories(String pName, int... pIds) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < pIds.length; i++)
      b.append(CAT + "|category|c" + pIds[i] + "|name=" + pName + "\n");
    return b.toString();
  }

  /** Installs in one data packet: 501 open, 501 bytes, 502 close and load. */
  void install(String pId, byte[] pJar) throws Exception {
    send(501, "DPLY_CMD_MANIFEST_ID", pId);
    // The first 501 carries only the id, and this second one carries the whole jar in one packet.
    send(501, "DPLY_CMD_MANIFEST_ID", pId, "DPLY_CMD_INSTALL_BYTES", pJar, "DPLY_CMD_INSTALL_NUM_BYTES", pJar.length);
    // 502 must answer 602, or the test fails here rather than at the apply.
    assertEquals(602, send(502, "DPLY_CMD_MANIFEST_ID", pId).getState());
  }

  /** The item read from the database by the host's repository ("prop=value ..."), null when absent. */
  String item(String pPath, String pDescriptor, String pId) throws Exception {
    RepositoryImpl r = (RepositoryImpl) mHost.getNucleus().resolveName(pPath);
    // Caches are dropped first, so values come from the database and not from items the apply left
    // cached.
    r.invalidateCaches();
    RepositoryItem item = r.getItem(pId, pDescriptor);
    if (item == null)
      return null;
    List values = new ArrayList();
    // Only non-null properties are listed, in descriptor order, with referenced items shown by
    // their id. For example, a product whose category was cleared reads "name=Cap".
    for (DynamicPropertyDescriptor p : item.getItemDescriptor().getPropertyDescriptors()) {
      Object v = item.getPropertyValue(p.getName());
      if (v != null)
        values.add(p.getName() + "=" + (v instanceof RepositoryItem ? ((RepositoryItem) v).getRepositoryId() : v));
    }
    return String.join(" ", values);
  }

  void seed(String pId, String pName) throws Exception {
    MutableRepository r = (MutableRepository) mHost.getNucleus().resolveName(CAT);
    MutableRepositoryItem item = r.createItem(pId, "category");
    item.setPropertyValue("name", pName);
    r.addItem(item);
  }

  /** The text of a file of the data directory, null when there is none. */
  String file(String pPath) throws Exception {
    File f = new File(mDataDir, pPath);
    // A missing path and a folder both give null, which the assertions use to mean "removed".
    return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
  }

  /** Records the ids of changed catalog categories and holds the apply thread at the given one. */
  class Watch implements PropertiesChangedListener
  {
    /**
     * A copy-on-write list, because the apply thread appends while the test thread reads and
     * clears it.
     */
    List mIds = new CopyOnWriteArrayList();
    String mHoldAt;
    /**
     * mHeld tells the test that the apply thread reached mHoldAt, and mRelease lets that thread go
     * on.
     */
    CountDownLatch mHeld = new CountDownLatch(1), mRelease = new CountDownLatch(1);

    public void propertiesChanged(PropertiesChangedEvent pEvent) {
      mIds.add(pEvent.getRepositoryId());
      // equals is called on the event's id, so with mHoldAt null the listener only records.
      if (pEvent.getRepositoryId().equals(mHoldAt)) {
        mHeld.countDown();
        // The hold is capped at 30 seconds, and an interrupt ends it early, so a failing test
        // cannot park the apply thread for good.
        try { mRelease.await(30, TimeUnit.SECONDS); } catch (InterruptedException ie) { }
      }
    }
  }

  Watch watch(String pHoldAt) throws Exception {
    Watch w = new Watch();
    w.mHoldAt = pHoldAt;
    RepositoryImpl r = (RepositoryImpl) mHost.getNucleus().resolveName(CAT);
    ((ItemDescriptorImpl) r.getItemDescriptor("category")).addPropertiesChangedListener(w);
    return w;
  }

  //-------------------------------------
  @Test
  public void prepareChecksAndRecordsTheDeploymentAndDoneCreateItsTypes() throws Exception {
    // The agent is locked first, and every prepare below runs against that lock.
    send(201);
    Status s = prepare("DPLY_CMD_PROTOCOL_VERSION", "Other");
    assertEquals(303, s.getState());
    assertEquals("PROTOCOL_MISMATCH", s.getErrorMsgResourceKey());
    // Type 2 without a one-off is refused with ONLY_FULL_WHEN_NO_SNAPSHOT, while the same type
    // passes once DPLY_CMD_ONEOFF is true.
    s = prepare("DPLY_CMD_TYPE", 2);
    assertEquals(303, s.getState());
    assertEquals("ONLY_FULL_WHEN_NO_SNAPSHOT", s.getErrorMsgResourceKey());
    assertEquals(302, prepare("DPLY_CMD_TYPE", 2, "DPLY_CMD_ONEOFF", true).getState());

    // another cluster serves the profiles (named by their secured wrapper): refused, naming both
    send(1002, "DPLY_CMD_CLUSTER_ID", "c2", "DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList(AgentHost.SECURED_PROFILES)));
    s = prepare();
    assertEquals(303, s.getState());
    // The arguments name the plain profiles path rather than the secured wrapper path that c2
    // registered, followed by the cluster id.
    assertEquals(Arrays.asList(PRO, "c2"), Arrays.asList(s.getErrorMsgResourceArguments()));
    assertTrue(s.isUseAgentErrorMsgResourceKey());
    // The flag is set only on the answer, not on the status the agent keeps.
    assertFalse(mAgent.getStatus().isUseAgentErrorMsgResourceKey());
    // A prepare for another deployment and cluster answers 203.
    assertEquals(203, send(301, "DPLY_CMD_DEPLOYMENT_ID", "d2", "DPLY_CMD_CLUSTER_ID", "c2").getState());

    // Of the two destinations asked for, only CAT ends up in the cluster's asset destinations, as
    // the checks below show.
    s = prepare("DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList(CAT, DOC)), "DPLY_CMD_FROM_SNAPSHOT", "s0",
                "DPLY_CMD_PROJECTS", new String[] { "prj1" });
    assertEquals(302, s.getState());
    assertEquals(10, s.getDeploymentMode());
    assertEquals(1, s.getDeploymentType());
    assertEquals("A", s.getDeploymentAgentInitialLiveDataStore());
    assertEquals(new HashSet(Arrays.asList(CAT)), s.getClusterStatus().getAssetDestinations());
    assertEquals("s1 s0 prj1", s.getDeploymentToSnapshot() + " " + s.getDeploymentFromSnapshot() + " "
                 + s.getClusterStatus().getDeploymentProjectIDs()[0]);

    Map types = new HashMap();
    types.put(CAT, new HashSet(Arrays.asList("product")));
    // 402 answers with the same affected types it was sent.
    assertEquals(types, send(402, "DPLY_CMD_AFFECTED_TYPES", types).getAffectedItemTypes());
  }

  @Test
  public void manifestsAreInstalledInPacketsLoadedAndDeleted() throws Exception {
    send(201);
    // The jar is sent in two packets, split at half its length.
    byte[] jar = jar("m1", 2, "", "ra", categories("Shirts", 1));
    int half = jar.length / 2;
    assertEquals(501, send(501, "DPLY_CMD_MANIFEST_ID", "m1").getState());
    send(501, "DPLY_CMD_MANIFEST_ID", "m1", "DPLY_CMD_INSTALL_BYTES", Arrays.copyOf(jar, half), "DPLY_CMD_INSTALL_NUM_BYTES", half);
    // only the counted bytes of a packet are written
    send(501, "DPLY_CMD_MANIFEST_ID", "m1", "DPLY_CMD_INSTALL_BYTES", Arrays.copyOfRange(jar, half, jar.length + 9),
         "DPLY_CMD_INSTALL_NUM_BYTES", jar.length - half);
    // Installing under another deployment id is refused with 203.
    assertEquals(203, send(501, "DPLY_CMD_DEPLOYMENT_ID", "d2", "DPLY_CMD_MANIFEST_ID", "m1").getState());
    assertEquals(602, send(502, "DPLY_CMD_MANIFEST_ID", "m1").getState());
    File stored = new File(mDataDir, "manifests/m1.jar");
    assertArrayEquals(jar, Files.readAllBytes(stored.toPath()));

    send(501, "DPLY_CMD_MANIFEST_ID", "bad");
    // Two bytes are not a jar, so the load at close fails with 603.
    send(501, "DPLY_CMD_MANIFEST_ID", "bad", "DPLY_CMD_INSTALL_BYTES", new byte[] { 1, 2 }, "DPLY_CMD_INSTALL_NUM_BYTES", 2);
    Status s = send(502, "DPLY_CMD_MANIFEST_ID", "bad");
    assertEquals("603 AGENT_ERR_MANIFEST_LOAD", s.getState() + " " + s.getErrorMsgResourceKey());
    s = send(601, "DPLY_CMD_MANIFEST_ID", "none");
    assertEquals("604 MANIFEST_NOT_FOUND", s.getState() + " " + s.getErrorMsgResourceKey());
    assertEquals(602, send(601, "DPLY_CMD_MANIFEST_ID", "m1").getState());

    // A rollback jar named "<id>-rb.jar" is planted by hand; 102 for m1 deletes it together with
    // the manifest.
    File rollback = new File(mDataDir, "manifests/m1-rb.jar");
    Files.write(rollback.toPath(), jar);
    assertEquals(102, send(102, "DPLY_CMD_MANIFEST_ID", "m1").getState());
    assertFalse(stored.exists() || rollback.exists());
  }

  @Test
  public void onlineApplyOfAFullThenAnIncrementalManifest() throws Exception {
    // This category and this document are not in the full manifest, and the full deploy of CAT and
    // DOC removes both.
    seed("gone", "Gone");
    new File(mDataDir, "documents/old.txt").createNewFile();
    send(201);
    prepare();
    // p1 and p2 come before the categories they refer to: added, then updated after the adds
    install("m1", jar("m1", 1, "fullDeployRepositories=" + CAT + "\nfullDeployVFSs=" + DOC,
      "ra", CAT + "|product|p1|name=Blue shirt|price=10|category=c1\n" + CAT + "|product|p2|name=Cap|category=c2\n"
            + categories("Shirts", 1) + categories("Hats", 2) + PRO + "|user|u1|login=ann|email=ann@example.com",
      "va", DOC + "|/img/p1.txt|files/0\n" + CFG + "|/cfg/a.properties|files/1",
      "files/0", "blue", "files/1", "a=1"));
    apply();
    // waitWhile polls while the state is 701 or 702, up to 300 times at 100 ms apart.
    assertEquals(703, waitWhile(701, 702).getState());
    assertNull(item(CAT, "category", "gone"));
    assertEquals("name=Blue shirt price=10 category=c1", item(CAT, "product", "p1"));
    assertEquals("name=Cap category=c2", item(CAT, "product", "p2"));
    assertEquals("login=ann email=ann@example.com", item(PRO, "user", "u1"));
    // The config file lands under LIVE, not under a folder named after its file system.
    assertEquals("blue a=1", file("documents/img/p1.txt") + " " + file(LIVE + "cfg/a.properties"));
    assertNull(file("documents/old.txt"));
    // After the full manifest, a file m1.du remains in the manifests folder until 102 deletes m1
    // at the end of the test.
    File deferred = new File(mDataDir, "manifests/m1.du");
    assertTrue(deferred.exists());

    // 801 reports snap-m1, the toEdition of m1, and 2 then brings the agent back to state 1 before
    // d2 locks.
    assertEquals("snap-m1", send(801).getDeployedSnapshot());
    assertEquals(1, send(2).getState());
    mDeploymentID = "d2";
    send(201);
    // Type 2 passes here without a one-off, after m1's snapshot was deployed.
    assertEquals(302, prepare("DPLY_CMD_TYPE", 2).getState());
    install("m2", jar("m2", 2, "",
      "ru", CAT + "|product|p1|name=Blue shirt, renamed|category=\n" + CAT + "|product|p3|name=Scarf",
      "rcd", CAT + "|product|p2|category=\n" + CAT + "|product|p9|category=",
      "rr", CAT + "|category|c2\n" + PRO + "|user|u1",
      "va", DOC + "|/img/p2.txt|files/0", "vu", DOC + "|/img/p1.txt|files/1", "vr", CFG + "|/cfg/a.properties",
      "files/0", "cap", "files/1", "blue 2"));
    apply();
    assertEquals(703, waitWhile(701, 702).getState());
    // p1 keeps price=10 from m1, so its ru line changes only the properties it lists, and
    // "category=" clears the reference.
    assertEquals("name=Blue shirt, renamed price=10", item(CAT, "product", "p1"));
    assertEquals("name=Scarf", item(CAT, "product", "p3"));
    assertEquals("name=Cap", item(CAT, "product", "p2"));
    // p9, which was never in the catalog, is not created by its rcd line.
    assertNull(item(CAT, "product", "p9"));
    assertNull(item(CAT, "category", "c2"));
    assertEquals("name=Shirts", item(CAT, "category", "c1"));
    assertNull(item(PRO, "user", "u1"));
    // p2.txt is added, p1.txt is replaced and the config file is removed.
    assertEquals("cap blue 2 null", file("documents/img/p2.txt") + " " + file("documents/img/p1.txt") + " "
                 + file(LIVE + "cfg/a.properties"));

    send(102, "DPLY_CMD_MANIFEST_ID", "m1");
    // Deleting m1 also removes its deferred file.
    assertFalse(deferred.exists());
  }

  @Test
  public void applyKeepsToTheResponsibilitiesOfThePrepare() throws Exception {
    send(201);
    prepare("DPLY_CMD_PRINCIPAL", new String[] { "NONE" });
    install("m1", jar("m1", 2, "", "ra", categories("Shirts", 1) + PRO + "|user|u1|login=ann",
      "va", DOC + "|/a.txt|f\n" + CFG + "|/a.txt|f", "f", "A"));
    // With principal NONE, apply answers 703 at once, starts no thread and writes nothing.
    assertEquals(703, apply().getState());
    assertNull(mAgent.mApplyThread);
    assertNull(item(CAT, "category", "c1"));
    assertNull(file("documents/a.txt"));

    // repositories only by inclusion, file systems by principal less the excluded one
    prepare("DPLY_CMD_PRINCIPAL", new String[] { "VFS" }, "DPLY_CMD_INCLUDE_ASSET ", new String[] { CAT },
            "DPLY_CMD_EXCLUDE_ASSET ", new String[] { CFG });
    apply();
    assertEquals(703, waitWhile(701, 702).getState());
    assertEquals("name=Shirts", item(CAT, "category", "c1"));
    assertNull(item(PRO, "user", "u1"));
    // The config file stays null because CFG is excluded, while the documents file is written.
    assertEquals("A null", file("documents/a.txt") + " " + file(LIVE + "a.txt"));
  }

  @Test
  public void forcedFailuresKeepCommittedBatchesAndResumeGoesOnFromThere() throws Exception {
    send(201);
    // With batches of 2, c0 to c4 split into {c0, c1}, {c2, c3} and {c4}.
    prepare("DPLY_CMD_TX_SIZE", 2);
    install("m1", jar("m1", 2, "", "ra", categories("C", 0, 1, 2, 3, 4)));
    Watch w = watch(null);
    mAgent.setDebugApplyFailIndex(0);
    apply();
    Status s = waitWhile(701, 702);
    assertEquals("704 AGENT_ERR_APPLY", s.getState() + " " + s.getErrorMsgResourceKey());
    // Fail index 0 fails before any batch commits: the answer is 704 and c0 is absent.
    assertNull(item(CAT, "category", "c0"));

    prepare("DPLY_CMD_TX_SIZE", 2, "DPLY_CMD_RESUME", true);
    // Index 3 falls in the second batch {c2, c3}. The first batch commits and the second rolls
    // back, giving 705 with c1 present and c2 absent.
    mAgent.setDebugApplyFailIndex(3);
    apply();
    s = waitWhile(701, 702);
    assertEquals("705 AGENT_ERR_APPLY_COMMITTED", s.getState() + " " + s.getErrorMsgResourceKey());
    assertEquals("name=C", item(CAT, "category", "c1"));
    assertNull(item(CAT, "category", "c2"));

    prepare("DPLY_CMD_TX_SIZE", 2, "DPLY_CMD_RESUME", true);
    w.mIds.clear();
    apply();
    assertEquals(703, waitWhile(701, 702).getState());
    // The resume starts at the first uncommitted batch, so the listener sees only c2, c3 and c4.
    assertEquals(Arrays.asList("c2", "c3", "c4"), w.mIds);
    assertEquals("name=C", item(CAT, "category", "c4"));
  }

  @Test
  public void rollbackApplyUndoesWhatTheFailedApplyCommitted() throws Exception {
    for (int i = 0; i < 5; i++)
      seed("c" + i, "old");
    send(201);
    prepare("DPLY_CMD_TX_SIZE", 2);
    install("m1", jar("m1", 2, "", "ru", categories("new", 0, 1, 2, 3, 4)));
    mAgent.setDebugApplyFailIndex(3);
    apply();
    // The forward apply commits {c0, c1} as "new" and then fails in {c2, c3}, leaving c2 to c4
    // "old".
    assertEquals(705, waitWhile(701, 702).getState());

    // the rollback manifest reverses the forward one; only the part mirroring c0 and c1 runs, and
    // a rollback that fails at c0 (position 4) after committing c1 resumes at c0
    prepare("DPLY_CMD_ROLLBACK", true, "DPLY_CMD_TX_SIZE", 1);
    install("m1-rb", jar("m1-rb", 2, "", "ru", categories("undone", 4, 3, 2, 1, 0)));
    // With batch size 1, the rollback commits c1 on its own before failing at c0.
    mAgent.setDebugApplyFailIndex(4);
    apply();
    assertEquals(705, waitWhile(701, 702).getState());
    prepare("DPLY_CMD_ROLLBACK", true, "DPLY_CMD_RESUME", true);
    apply();
    assertEquals(703, waitWhile(701, 702).getState());
    String names = "";
    for (int i = 0; i < 5; i++)
      names += item(CAT, "category", "c" + i) + " ";
    // c0 and c1 end as "undone". c2 to c4 keep "old", since no forward batch committed them and
    // the rollback skipped their entries.
    assertEquals("name=undone name=undone name=old name=old name=old ", names);
  }

  @Test
  public void abortDuringTheApplyRollsBackItsOpenBatch() throws Exception {
    send(201);
    prepare();
    install("m1", jar("m1", 2, "", "ra", categories("C", 1, 2)));
    // The hold at c1 makes abort (704) arrive while the default batch of 100, holding c1 and c2,
    // is still open.
    Watch w = watch("c1");
    apply();
    assertTrue(w.mHeld.await(30, TimeUnit.SECONDS));
    send(704);
    w.mRelease.countDown();
    Status s = waitWhile(701, 702);
    assertEquals("704 AGENT_APPLY_ABORT", s.getState() + " " + s.getErrorMsgResourceKey());
    // Only c1 was seen, and it is absent afterwards: the open batch was rolled back and c2 never
    // ran.
    assertEquals(Arrays.asList("c1"), w.mIds);
    assertNull(item(CAT, "category", "c1"));
  }

  @Test
  public void stopDuringTheApplyEndsItAndDropsTheDeployedSnapshot() throws Exception {
    // A deployed snapshot is set first, so that the stop has one to drop.
    send(101, "DPLY_CMD_SNAPSHOT", "s0");
    send(201);
    // Batch size 1 lets c1 commit before the hold at c2.
    prepare("DPLY_CMD_TYPE", 2, "DPLY_CMD_TX_SIZE", 1);
    install("m1", jar("m1", 2, "", "ra", categories("C", 1, 2, 3)));
    Watch w = watch("c2");
    apply();
    assertTrue(w.mHeld.await(30, TimeUnit.SECONDS));
    // stop waits for the apply thread, so it is sent from another thread
    FutureTask<Status> stop = new FutureTask<Status>(() -> send(901));
    new Thread(stop).start();
    // The agent already reports 901 while the stop waits, and only then is the apply thread
    // released.
    assertEquals(901, waitWhile(701, 702).getState());
    w.mRelease.countDown();
    Status s = stop.get(30, TimeUnit.SECONDS);
    assertEquals(902, s.getState());
    assertNull(s.getDeployedSnapshot());
    assertEquals(Arrays.asList("c1", "c2"), w.mIds);
    // c2's one-item batch finishes after the release and is kept, but c3 is never applied.
    assertEquals("name=C", item(CAT, "category", "c2"));
    assertNull(item(CAT, "category", "c3"));
  }
}
