/*
 * Drives the agent's admin page over HTTP on the port in the "agent.admin.port" system property
 * and checks the HTML it returns. The first test locks the agent, adds a second cluster whose ID
 * holds angle brackets, and checks that statuses and cluster IDs appear HTML-escaped. It then
 * checks that a form post removes a cluster both from the page and from its status file, so a host
 * restart no longer loads it. The second test runs both initializers with and without a server
 * name and checks the four config folders each one leaves under the data directory.
 */
package atg.deployment.agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.deployment.example.AgentHost;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * J13: the agent's admin page served by the host; J14: the two initializers.
 */
public class AdminPageTest extends HostTestCase
{
  /** Gets the admin page, or posts the form data to it. */
  static String page(String pForm) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Integer.getInteger("agent.admin.port") + "/").openConnection();
    // Form data turns the request into a POST; a null form sends a plain GET.
    if (pForm != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.getOutputStream().write(pForm.getBytes(UTF_8));
    }
    // The status is checked before the body is read, so an error page fails here and not in the
    // content checks below.
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), UTF_8);
    }
  }

  /**
   * Each cluster status the agent keeps is one file named "cluster-…" in the "agent" folder, so
   * this counts clusters on disk.
   */
  int clusterFiles() {
    return new File(mDataDir, "agent").list((d, n) -> n.startsWith("cluster-")).length;
  }

  @Test
  public void showsStatusesAndDeletesCluster() throws Exception {
    send(201);
    // The angle brackets make the page escape the ID, which is why the checks below look for
    // "c&lt;2&gt;".
    send(1002, "DPLY_CMD_CLUSTER_ID", "c<2>", "DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList(AgentHost.CATALOG)));
    String page = page(null);
    assertTrue(page, page.contains("<TD>target</TD><TD>local-agent</TD>"));
    assertTrue(page, page.contains("<TD>stateString</TD><TD>LOCKED</TD>"));
    assertTrue(page, page.contains("<TD>deploymentID</TD><TD>d1</TD>"));
    assertTrue(page, page.contains("<B>Cluster ID: </B>c1"));
    assertTrue(page, page.contains("<B>Cluster ID: </B>c&lt;2&gt;"));
    assertTrue(page, page.contains(AgentHost.CATALOG + "<BR>"));
    assertTrue(page, page.contains("<input type=hidden name=cID value=\"c&lt;2&gt;\">"));
    // Two files: c1, which the expected page shows after the first lock, and c<2>.
    assertEquals(2, clusterFiles());

    // The ID is URL-encoded so the "<" and ">" survive form decoding and match the stored ID.
    page = page("cID=" + URLEncoder.encode("c<2>", "UTF-8") + "&submit=Delete");
    assertFalse(page, page.contains("c&lt;2&gt;"));
    assertTrue(page, page.contains("<B>Cluster ID: </B>c1"));
    assertEquals(1, clusterFiles());
    // After the restart only the statuses still on disk are loaded, so one left proves the delete
    // reached the file.
    restartHost();
    assertEquals(1, mAgent.getAllClusterStatus().size());
    // This post has no submit value, yet the next restart is expected to find no clusters at all.
    page("cID=c1");
    restartHost();
    assertEquals(0, mAgent.getAllClusterStatus().size());
  }

  @Test
  public void initializersMakeConfigFolders() throws Exception {
    File data = mTemp.newFolder("init");
    String server = System.getProperty("atg.dynamo.server.name");
    System.setProperty("atg.dynamo.data-dir", data.getPath());
    try {
      // A null name clears the property, giving base "<data>/PublishingAgent"; "s1" gives
      // "<data>/servers/s1/PublishingAgent".
      for (String name : new String[] { null, "s1" }) {
        if (name == null)
          System.clearProperty("atg.dynamo.server.name");
        else
          System.setProperty("atg.dynamo.server.name", name);
        new PublishingAgentInitializer().initialize();
        new DeployedConfigPublishingAgentInitializer().initialize();
        File base = new File(data, name == null ? "PublishingAgent" : "servers/" + name + "/PublishingAgent");
        for (String dir : new String[] { "deploymentconfig/live", "deploymentconfig/staging", "deployedconfig/live", "deployedconfig/staging" })
          assertTrue(dir, new File(base, dir + "/config").isDirectory());
      }
    } finally {
      // Restores both properties so later tests in the same JVM use the host's data directory
      // again.
      if (server == null)
        System.clearProperty("atg.dynamo.server.name");
      else
        System.setProperty("atg.dynamo.server.name", server);
      System.setProperty("atg.dynamo.data-dir", mDataDir.getPath());
    }
  }
}
