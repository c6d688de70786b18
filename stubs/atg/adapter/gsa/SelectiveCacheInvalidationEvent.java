// Stand-in for the application server host: the ids of changed items of one repository, for selective cache invalidation.
package atg.adapter.gsa;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Names a repository (by Nucleus path) and the ids of its changed items, by item descriptor
 * name. The ids are copied when the event is made.
 */
public class SelectiveCacheInvalidationEvent implements Serializable
{
  private static final long serialVersionUID = 1L;

  String mRepositoryPath;
  HashMap<String, Set<String>> mItemDescriptorToIdsMap = new HashMap<String, Set<String>>();

  public SelectiveCacheInvalidationEvent(String pRepositoryPath, Map<String, Set<String>> pIdsByItemDescriptor) {
    mRepositoryPath = pRepositoryPath;
    if (pIdsByItemDescriptor == null)
      return;
    synchronized (pIdsByItemDescriptor) {
      for (Map.Entry<String, Set<String>> e : pIdsByItemDescriptor.entrySet()) {
        Set<String> ids = e.getValue();
        if (ids == null)
          continue;
        synchronized (ids) {
          mItemDescriptorToIdsMap.put(e.getKey(), new HashSet<String>(ids));
        }
      }
    }
  }

  /** The Nucleus path of the repository. */
  public String getRepositoryPath() { return mRepositoryPath; }

  /** The ids of the changed items, by item descriptor name. */
  public Map<String, Set<String>> getItemDescriptorToIdsMap() { return mItemDescriptorToIdsMap; }

  public String toString() {
    return "SelectiveCacheInvalidationEvent[" + mRepositoryPath + " " + mItemDescriptorToIdsMap + "]";
  }

  /** One line per event, for the log. */
  public static String dumpEvents(SelectiveCacheInvalidationEvent[] pEvents) {
    if (pEvents == null)
      return "no selective cache invalidation events";
    StringBuilder b = new StringBuilder();
    b.append(pEvents.length).append(" selective cache invalidation event(s)");
    for (int i = 0; i < pEvents.length; i++)
      b.append("\n  ").append(pEvents[i]);
    return b.toString();
  }
}
