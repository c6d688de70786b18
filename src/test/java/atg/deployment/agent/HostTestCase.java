package atg.deployment.agent;

import atg.deployment.common.RMIAgentTransport;
import atg.deployment.common.Status;
import atg.deployment.example.AgentHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the example host on a new data directory and free ports, and sends commands to the agent
 * over RMI as the controller does.
 */
public abstract class HostTestCase
{
  static {
    // one transaction manager per process: its object store goes to the build folder
    AgentHost.transactionManager(new File("target"));
  }

  @Rule public TemporaryFolder mTemp = new TemporaryFolder();

  protected File mDataDir;
  protected AgentHost mHost;
  protected DeploymentAgent mAgent;
  protected RMIAgentTransport mTransport;

  @Before
  public void startHost() throws Exception {
    mDataDir = mTemp.newFolder("data");
    System.setProperty("atg.dynamo.data-dir", mDataDir.getPath());
    try (ServerSocket rmi = new ServerSocket(0); ServerSocket admin = new ServerSocket(0)) {
      System.setProperty("agent.rmi.port", String.valueOf(rmi.getLocalPort()));
      System.setProperty("agent.admin.port", String.valueOf(admin.getLocalPort()));
    }
    restartHost();
  }

  @After
  public void stopHost() throws Exception {
    if (mHost != null)
      mHost.stop();
    mHost = null;
  }

  /** Stops the running host, if any, and starts a new one on the same data directory. */
  protected void restartHost() throws Exception {
    stopHost();
    mHost = new AgentHost();
    mHost.start();
    mAgent = mHost.getAgent();
    mTransport = (RMIAgentTransport) LocateRegistry.getRegistry("localhost", Integer.getInteger("agent.rmi.port").intValue())
      .lookup("RMIClientAgentTransport");
  }

  /** Sends a command for deployment d1 of cluster c1; the key/value pairs add to or replace those. */
  protected Status send(int pCommand, Object... pKeyValues) throws Exception {
    Map packet = new HashMap();
    packet.put("DPLY_CMD_COMMAND", Integer.valueOf(pCommand));
    packet.put("DPLY_CMD_DEPLOYMENT_ID", "d1");
    packet.put("DPLY_CMD_CLUSTER_ID", "c1");
    packet.put("DPLY_CMD_USER_ID", "admin");
    packet.put("DPLY_CMD_SERVER_NAME", "controller");
    packet.put("DPLY_CMD_RECOVERING", Boolean.FALSE);
    for (int i = 0; i < pKeyValues.length; i += 2)
      packet.put(pKeyValues[i], pKeyValues[i + 1]);
    return mTransport.sendCommand(packet);
  }

  /** Waits until the agent's state is no longer the given working state, and returns its status. */
  protected Status waitWhile(int... pStates) throws Exception {
    for (int i = 0; i < 300; i++) {
      int state = mAgent.getState();
      boolean working = false;
      for (int j = 0; j < pStates.length; j++)
        working |= state == pStates[j];
      if (!working)
        break;
      Thread.sleep(100);
    }
    return mAgent.getStatus();
  }

  /** A manifest jar: entry name to text (a String) or bytes. */
  protected static byte[] manifestJar(Map pEntries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (Object o : pEntries.entrySet()) {
        Map.Entry e = (Map.Entry) o;
        out.putNextEntry(new ZipEntry((String) e.getKey()));
        Object v = e.getValue();
        out.write(v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    return bytes.toByteArray();
  }
}
