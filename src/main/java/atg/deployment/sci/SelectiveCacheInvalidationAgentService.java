package atg.deployment.sci;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.nucleus.GenericService;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the selective cache invalidation events the controller sent with a prepare-switch, per
 * deployment, so a prepare-switch resumed without events gets the ones sent before.
 */
public class SelectiveCacheInvalidationAgentService extends GenericService
{
  Map mEventsByDeployment = new HashMap();

  /**
   * Keeps pEvents as the latest events of pDeploymentID and returns them; with null pEvents
   * returns the events kept for pDeploymentID (null when none).
   */
  public synchronized SelectiveCacheInvalidationEvent[] updateEvents(String pDeploymentID,
                                                                     SelectiveCacheInvalidationEvent[] pEvents) {
    if (pEvents == null) {
      SelectiveCacheInvalidationEvent[] kept = (SelectiveCacheInvalidationEvent[]) mEventsByDeployment.get(pDeploymentID);
      if (isLoggingDebug())
        logDebug("events kept for deployment " + pDeploymentID + ": " + (kept == null ? 0 : kept.length));
      return kept;
    }
    mEventsByDeployment.put(pDeploymentID, pEvents);
    if (isLoggingDebug())
      logDebug("kept " + pEvents.length + " events for deployment " + pDeploymentID);
    return pEvents;
  }
}
