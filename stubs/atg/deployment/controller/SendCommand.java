// Stand-in for the deployment controller: a command-line program that sends one command packet to the
// agent over RMI and prints the status it returns.
package atg.deployment.controller;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.deployment.common.RMIAgentTransport;
import atg.deployment.common.Status;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Usage: SendCommand [KEY=value ...]. Each key's Java type is known here: Integer, Long and Boolean keys
 * are parsed, array, Set and List keys take comma lists, DPLY_CMD_INSTALL_BYTES names a file whose bytes
 * are sent (DPLY_CMD_INSTALL_NUM_BYTES defaults to their count), DPLY_CMD_AFFECTED_TYPES takes
 * path:type,type;path:type and DPLY_CMD_ASSET_DESTINATIONS a comma list of paths (a Set) or, for commands
 * 4, 701 and 801, REPOSITORY=path,path;VFS=path (a Map of Lists); DPLY_CMD_SCIEVENTS takes the form a
 * status's sciEvents line prints, path#type=id,id#type=id;path#... Without DPLY_CMD_COMMAND the agent's
 * status is printed; GET=state, GET=clusters or GET=status:clusterID ask for the other remote reads.
 * The agent is looked up at rmi://localhost:agent.rmi.port/RMIClientAgentTransport (system
 * property, default 8860).
 */
public class SendCommand
{
  static final List sIntegers = Arrays.asList("DPLY_CMD_COMMAND", "DPLY_CMD_TYPE", "DPLY_CMD_MODE",
    "DPLY_CMD_TX_SIZE", "DPLY_CMD_INSTALL_NUM_BYTES", "DPLY_CMD_SET_AGENT_STATUS");
  static final List sLongs = Arrays.asList("DPLY_CMD_DEPLOYMENT_START_TIME", "DPLY_CMD_DEPLOYMENT_END_TIME",
    "DPLY_CMD_VERIFY_FILE_CHECKSUM", "DPLY_CMD_VERIFY_FILE_LAST_MODIFIED", "DPLY_CMD_VERIFY_FILE_SIZE");
  static final List sBooleans = Arrays.asList("DPLY_CMD_RECOVERING", "DPLY_CMD_RESUME", "DPLY_CMD_ROLLBACK",
    "DPLY_CMD_ONEOFF", "DPLY_CMD_FIRST_APPLY", "DPLY_CMD_REFRESH_REPOSITORIES", "DPLY_CMD_SWITCH_FIRST",
    "DPLY_CMD_ACTIVE_APPLY_COMMITTED");
  static final List sArrays = Arrays.asList("DPLY_CMD_PROJECTS", "DPLY_CMD_PRINCIPAL",
    "DPLY_CMD_EXCLUDE_ASSET ", "DPLY_CMD_INCLUDE_ASSET ", "DPLY_CMD_VFS_ORDER");

  public static void main(String[] pArgs) throws Exception {
    Map packet = new HashMap();
    String get = null;
    for (int i = 0; i < pArgs.length; i++) {
      int eq = pArgs[i].indexOf('=');
      String key = pArgs[i].substring(0, eq);
      String value = pArgs[i].substring(eq + 1);
      if (key.equals("GET")) get = value;
      else packet.put(key, value);
    }
    for (Iterator i = new ArrayList(packet.keySet()).iterator(); i.hasNext(); ) {
      String key = (String) i.next();
      packet.put(key, toValue(key, (String) packet.get(key)));
    }
    if (packet.get("DPLY_CMD_INSTALL_BYTES") != null && packet.get("DPLY_CMD_INSTALL_NUM_BYTES") == null)
      packet.put("DPLY_CMD_INSTALL_NUM_BYTES", Integer.valueOf(((byte[]) packet.get("DPLY_CMD_INSTALL_BYTES")).length));

    RMIAgentTransport agent = (RMIAgentTransport) LocateRegistry.getRegistry(
      "localhost", Integer.getInteger("agent.rmi.port", 8860).intValue())
      .lookup("RMIClientAgentTransport");
    if ("state".equals(get))
      System.out.println("state=" + agent.getState());
    else if ("clusters".equals(get))
      System.out.println(agent.getAllClusterStatus());
    else if (get != null && get.startsWith("status:"))
      print(agent.getStatus(get.substring(7)));
    else if (packet.get("DPLY_CMD_COMMAND") == null)
      print(agent.getStatus());
    else
      print(agent.sendCommand(packet));
  }

  /** Converts a command-line value to the Java type the agent reads for that key. */
  static Object toValue(String pKey, String pValue) throws Exception {
    if (sIntegers.contains(pKey)) return Integer.valueOf(pValue);
    if (sLongs.contains(pKey)) return Long.valueOf(pValue);
    if (sBooleans.contains(pKey)) return Boolean.valueOf(pValue);
    if (sArrays.contains(pKey)) return pValue.length() == 0 ? new String[0] : pValue.split(",");
    if (pKey.equals("DPLY_CMD_DATASTORES_TO_SWITCH")) return new ArrayList(Arrays.asList(pValue.split(",")));
    if (pKey.equals("DPLY_CMD_INSTALL_BYTES")) return Files.readAllBytes(Paths.get(pValue));
    if (pKey.equals("DPLY_CMD_AFFECTED_TYPES")) {
      Map types = new HashMap();
      String[] repositories = pValue.split(";");
      for (int i = 0; i < repositories.length; i++) {
        String[] parts = repositories[i].split(":");
        types.put(parts[0], new HashSet(Arrays.asList(parts[1].split(","))));
      }
      return types;
    }
    if (pKey.equals("DPLY_CMD_ASSET_DESTINATIONS")) {
      if (pValue.indexOf('=') < 0)
        return new HashSet(Arrays.asList(pValue.split(",")));
      Map destinations = new HashMap();
      String[] types = pValue.split(";");
      for (int i = 0; i < types.length; i++) {
        String[] parts = types[i].split("=");
        destinations.put(parts[0], new ArrayList(Arrays.asList(parts.length > 1 ? parts[1].split(",") : new String[0])));
      }
      return destinations;
    }
    if (pKey.equals("DPLY_CMD_SCIEVENTS")) {
      String[] texts = pValue.split(";");
      SelectiveCacheInvalidationEvent[] events = new SelectiveCacheInvalidationEvent[texts.length];
      for (int i = 0; i < texts.length; i++) {
        String[] parts = texts[i].split("#");
        Map ids = new HashMap();
        for (int j = 1; j < parts.length; j++) {
          String[] idsOfType = parts[j].split("=");
          ids.put(idsOfType[0], new HashSet(Arrays.asList(idsOfType[1].split(","))));
        }
        events[i] = new SelectiveCacheInvalidationEvent(parts[0], ids);
      }
      return events;
    }
    return pValue;
  }

  /** Prints the status: state, error and the cluster status. */
  static void print(Status pStatus) {
    if (pStatus == null) {
      System.out.println("no status");
      return;
    }
    System.out.println("state=" + pStatus.getState() + " " + pStatus.getStateString());
    if (pStatus.getErrorMessage() != null)
      System.out.println("error=" + pStatus.getErrorMessage());
    if (pStatus.getClusterStatus() != null)
      System.out.println("cluster=" + pStatus.getClusterStatus().getClusterID() + " "
        + pStatus.getClusterStatus().getClusterStateString()
        + " deployedSnapshot=" + pStatus.getClusterStatus().getDeployedSnapshot());
    if (pStatus.getFailureMessages() != null)
      System.out.println("failures=" + pStatus.getFailureMessages());
    SelectiveCacheInvalidationEvent[] events = pStatus.getSelectiveCacheInvalidationEvents();
    if (events != null) {
      // the form DPLY_CMD_SCIEVENTS takes: path#type=id,id#type=id;path#...
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < events.length; i++) {
        text.append(i == 0 ? "" : ";").append(events[i].getRepositoryPath());
        for (Map.Entry<String, Set<String>> e : events[i].getItemDescriptorToIdsMap().entrySet())
          text.append('#').append(e.getKey()).append('=').append(String.join(",", e.getValue()));
      }
      System.out.println("sciEvents=" + text);
    }
  }
}
