/*
 * Tests switch deployments and selective cache invalidation end to end. Each test sends numbered
 * command packets to the agent through the host, then checks the returned Status and also the data
 * itself: rows read straight from data stores A and B with JDBC, items read through the
 * repositories (cache first), and files in the live and staging config folders. The helpers run in
 * a fixed order. prepare locks and then prepares a deployment. apply writes manifest m1 as a jar,
 * loads it and runs the first apply. prepareSwitchAndActivate sends the prepare-switch, expects
 * 802 after waitWhile(801), then activates. Several tests replace the agent's switchable stores or
 * change a repository's cache mode on the shared host.
 */
package atg.deployment.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.deployment.common.Status;
import atg.deployment.example.AgentHost;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.jdbc.SwitchingDataSource;
import atg.vfs.VirtualFileSystem;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Switch deployments (J7) and selective cache invalidation (J11) through the example host: data
 * stores A (live at start) and B of the switching data source and of the config file system.
 */
public class SwitchDeploymentTest extends HostTestCase
{
  static final String CATALOG = AgentHost.CATALOG;
  static final String CONFIG = AgentHost.CONFIG_FILES;
  /**
   * The host does not register this path; the first test adds a repository under it.
   */
  static final String OFFERS = "/atg/example/OfferRepository";

  /** A data store live on A whose prepare may wait for a latch and whose switch may fail. */
  static class TestStore implements Switchable
  {
    /**
     * Counted down by prepareSwitch, so a test can wait until a prepare is actually running.
     */
    CountDownLatch mEntered = new CountDownLatch(1);
    /**
     * A count of zero makes await return at once; a test swaps in a latch of 1 to hold
     * prepareSwitch until it counts it down.
     */
    CountDownLatch mRelease = new CountDownLatch(0);
    /**
     * Counts prepareSwitch calls, so a test can prove that a store later in the list was never
     * prepared.
     */
    int mPrepared;
    public String getLiveDataStoreName() { return "A"; }
    public void prepareSwitch() throws Exception {
      mPrepared++;
      mEntered.countDown();
      // The 10-second timeout ends the wait even when the latch is never released; the result of
      // await is ignored.
      mRelease.await(10, TimeUnit.SECONDS);
    }
    /**
     * Always fails, so a switch that includes this store fails after the stores before it have
     * switched.
     */
    public void performSwitch() throws Exception { throw new Exception("switch failed"); }
  }

  Object component(String pPath) { return mHost.getNucleus().resolveName(pPath); }

  GSARepository repository(String pPath) { return (GSARepository) component(pPath); }

  DataSource store(String pName) {
    // Looks up the named member ("A" or "B") of the switching data source's map of data sources.
    return (DataSource) ((SwitchingDataSource) component(AgentHost.SWITCHING_DATA_SOURCE)).getDataSources().get(pName);
  }

  /** Runs the SQL with the arguments; a query gives the first column of its first row. */
  static String sql(DataSource pSource, String pSql, String... pArgs) throws Exception {
    try (Connection c = pSource.getConnection(); PreparedStatement s = c.prepareStatement(pSql)) {
      // JDBC parameters are 1-based, so argument i binds placeholder i + 1.
      for (int i = 0; i < pArgs.length; i++)
        s.setString(i + 1, pArgs[i]);
      // execute returns false for an update, which yields null instead of reading a result set.
      if (!s.execute())
        return null;
      try (ResultSet r = s.getResultSet()) {
        // A query with no rows also yields null; for example, row("A", CATALOG, "p1", "name") is
        // null before the switch.
        return r.next() ? r.getString(1) : null;
      }
    }
  }

  /** The stored value of the property of an item of the repository in the data store. */
  String row(String pStore, String pRepository, String pId, String pProperty) throws Exception {
    // Reads the table directly and bypasses any repository cache, so it shows what each store
    // really holds.
    return sql(store(pStore), "SELECT PROP_VALUE FROM GSA_ITEM WHERE REPOSITORY = ? AND ITEM_ID = ? AND PROPERTY = ?",
               pRepository, pId, pProperty);
  }

  static void add(GSARepository pRepository, String pDescriptor, String pId, String pProperty, String pValue) throws Exception {
    // The id is given, so addItem fails if the item already exists; addItem also caches the values
    // it stores.
    MutableRepositoryItem item = pRepository.createItem(pId, pDescriptor);
    item.setPropertyValue(pProperty, pValue);
    pRepository.addItem(item);
  }

  /** The property as the repository reads it (its cache first), null without the item. */
  static Object value(GSARepository pRepository, String pDescriptor, String pId, String pProperty) throws Exception {
    // getItem answers from the repository cache when it can, so this can show a stale value that
    // row() would not.
    RepositoryItem item = pRepository.getItem(pId, pDescriptor);
    return item == null ? null : item.getPropertyValue(pProperty);
  }

  static String text(File pFile) throws Exception {
    return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
  }

  File configFolder(String pSide) {
    // pSide is "live" or "staging"; the folder sits under the host's data directory.
    return new File(mDataDir, "PublishingAgent/deploymentconfig/" + pSide + "/config");
  }

  /** Destinations of an apply or activate packet: the repositories and the config file system. */
  static Map destinations(String... pRepositories) {
    Map destinations = new HashMap();
    // The map is a mutable HashMap, so a caller can drop the VFS key, as the activate test does;
    // VFS always lists only CONFIG.
    destinations.put("REPOSITORY", new ArrayList(Arrays.asList(pRepositories)));
    destinations.put("VFS", new ArrayList(Arrays.asList(CONFIG)));
    return destinations;
  }

  /** Locks the agent for deployment pId and prepares it in pMode with the principal. */
  Status prepare(String pId, int pMode, String pPrincipal) throws Exception {
    // The lock packet 201 must answer 202 before the prepare packet is sent.
    assertEquals(202, send(201, "DPLY_CMD_DEPLOYMENT_ID", pId).getState());
    // The mode comes from the caller: the tests use 11 and, in the activate test's ONLINE step,
    // 10. The asset destinations are the catalog and the config file system.
    return send(301, "DPLY_CMD_DEPLOYMENT_ID", pId, "DPLY_CMD_PROTOCOL_VERSION", "Hydra", "DPLY_CMD_TYPE", 1,
                "DPLY_CMD_MODE", pMode, "DPLY_CMD_RESUME", false, "DPLY_CMD_ROLLBACK", false, "DPLY_CMD_ONEOFF", false,
                "DPLY_CMD_TX_SIZE", 10, "DPLY_CMD_PRINCIPAL", new String[] { pPrincipal }, "DPLY_CMD_SNAPSHOT", "snap-c",
                "DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList(CATALOG, CONFIG)));
  }

  /**
   * Prepares deployment d1 in pMode, stores manifest m1 (to edition snap-2) with the entries (name,
   * text pairs), loads and applies it; returns the status after the apply.
   */
  Status apply(int pMode, String... pEntries) throws Exception {
    assertEquals(302, prepare("d1", pMode, "ALL").getState());
    Map entries = new LinkedHashMap();
    // A LinkedHashMap keeps manifest.properties as the first jar entry, ahead of the caller's
    // entries.
    entries.put("manifest.properties", "id=m1\ntoEdition=snap-2\ndeploymentType=2\nfullDeployRepositories=\nfullDeployVFSs=\n");
    // The entries come in name/text pairs, so apply(11, "ra", x, "ru", y) adds ra→x and ru→y; an
    // odd count runs past the end of the array.
    for (int i = 0; i < pEntries.length; i += 2)
      entries.put(pEntries[i], pEntries[i + 1]);
    // The jar must be in place before the load packet 601, which is expected to answer 602.
    Files.write(new File(mDataDir, "manifests/m1.jar").toPath(), manifestJar(entries));
    assertEquals(602, send(601, "DPLY_CMD_MANIFEST_ID", "m1").getState());
    return applyAgain(true);
  }

  Status applyAgain(boolean pFirst) throws Exception {
    // The apply targets the catalog and the offers repository; the returned status is the one
    // after waitWhile(701, 702), which the tests expect to be 703.
    send(701, "DPLY_CMD_FIRST_APPLY", pFirst, "DPLY_CMD_ASSET_DESTINATIONS", destinations(CATALOG, OFFERS));
    return waitWhile(701, 702);
  }

  /** Prepare-switch 802 with the key/values, then (once prepared) activate 801; the activate status. */
  Status prepareSwitchAndActivate(String pId, Object... pKeyValues) throws Exception {
    // The caller's extras are copied into a list so the deployment id can be appended after them,
    // for example after DPLY_CMD_SCIEVENTS and its events.
    List packet = new ArrayList(Arrays.asList(pKeyValues));
    packet.addAll(Arrays.asList("DPLY_CMD_DEPLOYMENT_ID", pId));
    send(802, packet.toArray());
    assertEquals(802, waitWhile(801).getState());
    // Activation names the catalog and the secured profiles, not the offers repository.
    return send(801, "DPLY_CMD_DEPLOYMENT_ID", pId, "DPLY_CMD_ASSET_DESTINATIONS", destinations(CATALOG, AgentHost.SECURED_PROFILES));
  }

  @Test
  public void switchDeploymentMakesTheManifestLiveAndFillsBothDataStores() throws Exception {
    // a second repository on the switching data source referring to the catalog's products
    GSARepository offers = new GSARepository();
    // Sharing the catalog's switching data source puts the offers rows in the same stores A and B.
    offers.setDataSource(repository(CATALOG).getDataSource());
    offers.setTransactionManager(mAgent.getTransactionManager());
    // offer.product refers to the catalog's product descriptor; that reference is resolved when
    // the repository starts.
    offers.setDefinition("offer=name,product:" + CATALOG + "#product");
    mHost.getNucleus().addComponent(OFFERS, offers);
    // p0 is stored on A and cached as "Old" before the deployment runs.
    add(repository(CATALOG), "product", "p0", "name", "Old");

    // Each manifest line is tab-separated: repository path, descriptor, id, then property=value
    // pairs. The va line maps site.txt to jar entry files/0, which holds "hello".
    Status s = apply(11, "ra", CATALOG + "\tproduct\tp1\tname=Blue\n" + OFFERS + "\toffer\to1\tname=Sale\tproduct=p1\n",
                     "ru", CATALOG + "\tproduct\tp0\tname=New\n", "va", CONFIG + "\tsite.txt\tfiles/0\n", "files/0", "hello");
    assertEquals(703, s.getState());
    assertNull(s.getSelectiveCacheInvalidationEvents());
    assertEquals("A", s.getDeploymentAgentInitialLiveDataStore());
    // applied into the shadows (B) only: the live stores are untouched
    assertEquals("Old", value(repository(CATALOG), "product", "p0", "name"));
    assertNull(row("A", CATALOG, "p1", "name"));
    assertEquals("p1", row("B", OFFERS, "o1", "product"));
    assertFalse(new File(configFolder("live"), "site.txt").exists());

    // After activation both switchable stores report B as live.
    s = prepareSwitchAndActivate("d1");
    assertEquals(803, s.getState());
    assertTrue(s.isDeploymentSwitched());
    assertArrayEquals(new String[] { "B", "B" }, s.getLiveDatastores());
    assertEquals("snap-2", s.getDeployedSnapshot());
    // A further apply, not marked as the first, is expected to return 703 after the switch, and
    // send(2) is then expected to return state 1.
    assertEquals(703, applyAgain(false).getState());
    assertEquals(1, send(2).getState());

    assertEquals("New", value(repository(CATALOG), "product", "p0", "name"));
    assertEquals("Blue", ((RepositoryItem) value(offers, "offer", "o1", "product")).getPropertyValue("name"));
    try (InputStream in = ((VirtualFileSystem) component(CONFIG)).getFile("site.txt").getInputStream()) {
      assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    // Both stores end up holding the deployed rows, not only the one that went live.
    for (String side : new String[] { "A", "B" }) {
      assertEquals("Blue", row(side, CATALOG, "p1", "name"));
      assertEquals("New", row(side, CATALOG, "p0", "name"));
      assertEquals("p1", row(side, OFFERS, "o1", "product"));
    }
    assertEquals("hello", text(new File(configFolder("live"), "site.txt")));
    assertEquals("hello", text(new File(configFolder("staging"), "site.txt")));
    assertEquals("snap-2", mAgent.getStatus().getDeployedSnapshot());
  }

  @Test
  public void failedSwitchLeavesSwitchedStoresThatAbortActivateReverts() throws Exception {
    Switchable[] stores = mAgent.getSwitchableDataStores();
    // TestStore is appended third, after the agent's own two stores, so they switch before it
    // fails.
    mAgent.setSwitchableDataStores(new Switchable[] { stores[0], stores[1], new TestStore() });
    assertEquals(703, apply(11, "ra", CATALOG + "\tproduct\tp1\tname=Blue\n").getState());

    Status s = prepareSwitchAndActivate("d1");
    assertEquals(804, s.getState());
    assertEquals("AGENT_ERR_SWITCHING", s.getErrorMsgResourceKey());
    // The first two stores have switched to B while TestStore still reports A.
    assertArrayEquals(new String[] { "B", "B", "A" }, s.getLiveDatastores());
    assertFalse(s.isDeploymentSwitched());
    assertNull(s.getDeployedSnapshot());

    // Aborting the failed activate returns all three stores to A, so p1 can no longer be read from
    // the catalog.
    s = send(804);
    assertArrayEquals(new String[] { "A", "A", "A" }, s.getLiveDatastores());
    assertNull(value(repository(CATALOG), "product", "p1", "name"));
  }

  @Test
  public void abortActivateStopsARunningPrepareSwitch() throws Exception {
    TestStore waiting = new TestStore();
    TestStore next = new TestStore();
    // Only the first TestStore blocks; next shows whether preparation went past it.
    waiting.mRelease = new CountDownLatch(1);
    Switchable[] stores = mAgent.getSwitchableDataStores();
    mAgent.setSwitchableDataStores(new Switchable[] { stores[0], waiting, next });
    assertEquals(703, apply(11).getState());

    send(802);
    // Waiting here makes the 804 arrive while the prepare is inside waiting.prepareSwitch.
    assertTrue(waiting.mEntered.await(10, TimeUnit.SECONDS));
    assertEquals(801, send(804).getState());
    // Releases the held prepare so it returns and the agent can act on the abort.
    waiting.mRelease.countDown();
    Status s = waitWhile(801);
    assertEquals("704 AGENT_PREPARE_SWITCH_ABORT", s.getState() + " " + s.getErrorMsgResourceKey());
    assertEquals(0, next.mPrepared);
  }

  @Test
  public void switchDataStoresIsRefusedDuringADeploymentAndClearsAMismatch() throws Exception {
    List config = new ArrayList(Arrays.asList(CONFIG));
    // Locking without a deployment id still counts as a running deployment for the switch request
    // that follows.
    assertEquals(202, send(201).getState());
    Status s = send(1003, "DPLY_CMD_DATASTORES_TO_SWITCH", config);
    assertEquals(1101, s.getState());
    assertEquals("errorAgentUnswitchable", s.getErrorMsgResourceKey());
    assertEquals(1, send(2).getState());
    assertArrayEquals(new String[] { "A", "A" }, mAgent.getStatus().getLiveDatastores());

    // switching the config folder alone: the stores disagree, and a prepare is refused
    s = send(1003, "DPLY_CMD_DATASTORES_TO_SWITCH", config);
    assertEquals(3, s.getState());
    assertEquals("SWITCHABLE_MISMATCH", s.getErrorMsgResourceKey());
    // Only the config store moved to B, so the two stores report different live sides.
    assertArrayEquals(new String[] { "A", "B" }, s.getLiveDatastores());
    s = prepare("d1", 11, "ALL");
    assertEquals(303, s.getState());
    assertEquals("SWITCHABLE_MISMATCH", s.getErrorMsgResourceKey());
    assertNull(s.getDeploymentAgentInitialLiveDataStore());
    // Switching the config store again brings both stores back to A and clears the mismatch.
    s = send(1003, "DPLY_CMD_DATASTORES_TO_SWITCH", config);
    assertEquals(1, s.getState());
    assertArrayEquals(new String[] { "A", "A" }, s.getLiveDatastores());

    // a store that fails its switch is reported, the agent's own state stays
    Files.delete(configFolder("staging").toPath());
    Files.createFile(configFolder("staging").toPath());
    s = send(1003, "DPLY_CMD_DATASTORES_TO_SWITCH", config);
    assertEquals(1101, s.getState());
    assertEquals("errorSwitchingDatastores", s.getErrorMsgResourceKey());
    assertArrayEquals(new Object[] { CONFIG }, s.getErrorMsgResourceArguments());
    assertEquals(1, mAgent.getState());
  }

  @Test
  public void activateFlushesCachesOfRepositoriesTheAgentDoesNotDeploy() throws Exception {
    GSARepository catalog = repository(CATALOG);
    GSARepository profiles = repository(AgentHost.PROFILES);
    // With cacheSwitchHot off, the catalog cache is dropped only by an explicit flush, not by a
    // data-source switch.
    catalog.setCacheSwitchHot(false);
    add(catalog, "product", "p0", "name", "cached");
    add(profiles, "user", "u1", "email", "cached");
    String update = "UPDATE GSA_ITEM SET PROP_VALUE = ? WHERE ITEM_ID = ?";
    // These updates bypass the repositories, so a read returns "online" only after its cache has
    // been flushed.
    sql(store("A"), update, "online", "p0");
    sql(profiles.getDataSource(), update, "online", "u1");
    assertEquals("cached", value(profiles, "user", "u1", "email"));

    // ONLINE: the agent deploys files only, so both repositories are flushed; no VFS list is fine
    assertEquals(302, prepare("d1", 10, "VFS").getState());
    Map online = destinations(CATALOG, AgentHost.SECURED_PROFILES);
    // The VFS key is dropped to show the activate works without a VFS list.
    online.remove("VFS");
    assertEquals(803, send(801, "DPLY_CMD_ASSET_DESTINATIONS", online).getState());
    assertEquals("online", value(catalog, "product", "p0", "name"));
    assertEquals("online", value(profiles, "user", "u1", "email"));
    assertEquals(1, send(2).getState());

    // SWITCH: only the repository that is not on a switched data store is flushed
    sql(store("A"), update, "switch", "p0");
    sql(profiles.getDataSource(), update, "switch", "u1");
    assertEquals(302, prepare("d2", 11, "VFS").getState());
    assertEquals(803, prepareSwitchAndActivate("d2").getState());
    assertEquals("switch", value(profiles, "user", "u1", "email"));
    // A now holds "switch" for p0, yet the catalog still answers "online" from its cache, which
    // shows it was not flushed.
    assertEquals("online", value(catalog, "product", "p0", "name"));
  }

  @Test
  public void applyCollectsChangedIdsThatPrepareSwitchHandsToTheSCISwitchable() throws Exception {
    // The property is set only while the host restarts, so later tests start without it.
    System.setProperty("agent.sci", "true");
    try {
      restartHost();
    } finally {
      System.clearProperty("agent.sci");
    }
    GSARepository catalog = repository(CATALOG);
    catalog.setCacheSwitchHot(false);
    // the product's reference waits for the category: the deferred pass resolves the catalog again
    Status s = apply(11, "ra", CATALOG + "\tproduct\tp1\tcategory=c1\n" + CATALOG + "\tcategory\tc1\tname=Shirts\n",
                     "ru", CATALOG + "\tproduct\tp0\tname=New\n");
    assertEquals(703, s.getState());
    assertTrue(s.isSelectiveCacheInvalidationEnabled());
    // Stores p0 as "Old" on live store A and caches it, so reading "New" at the end shows the
    // cache was invalidated.
    add(catalog, "product", "p0", "name", "Old");

    // the events reach the status just after the state 703
    SelectiveCacheInvalidationEvent[] events = null;
    // Polls up to 50 times, 100 ms apart, for about five seconds in all.
    for (int i = 0; i < 50 && events == null; i++, Thread.sleep(100))
      events = mTransport.getStatus().getSelectiveCacheInvalidationEvents();
    assertEquals(1, events.length);
    assertEquals(CATALOG, events[0].getRepositoryPath());
    // The changed ids are grouped by descriptor as sets, so p0 and p1 share one product entry.
    assertEquals(new HashSet(Arrays.asList("p0", "p1")), events[0].getItemDescriptorToIdsMap().get("product"));
    assertEquals(new HashSet(Arrays.asList("c1")), events[0].getItemDescriptorToIdsMap().get("category"));

    // The events collected after the apply are passed back in the prepare-switch packet.
    assertEquals(803, prepareSwitchAndActivate("d1", "DPLY_CMD_SCIEVENTS", events).getState());
    assertNull(mTransport.getStatus().getSelectiveCacheInvalidationEvents());
    // The agent's SCI service still returns the catalog event for d1.
    assertEquals(CATALOG, mAgent.getSCIAgentService().updateEvents("d1", null)[0].getRepositoryPath());
    assertEquals("New", value(catalog, "product", "p0", "name"));
  }
}
