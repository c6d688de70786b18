package atg.deployment.sci;

import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.deployment.agent.ShadowRepositoryPropertiesChangedListener;
import atg.deployment.agent.ShadowUpdateEvent;
import atg.deployment.agent.ShadowUpdateEventListener;
import atg.deployment.agent.ShadowUpdateEventSender;
import atg.deployment.common.event.DeploymentEvent;
import atg.deployment.common.event.DeploymentEventListener;
import atg.nucleus.GenericService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the selective cache invalidation events the controller sent with a prepare-switch, per
 * deployment, so a prepare-switch resumed without events gets the ones sent before. Collects the
 * ids changed in the shadow repositories of an apply and, when the apply is complete, sends them
 * in one ShadowUpdateEvent to its listeners (the agent, which puts them on its status).
 */
public class SelectiveCacheInvalidationAgentService extends GenericService
  implements ShadowUpdateEventSender, DeploymentEventListener
{
  Map mEventsByDeployment = new HashMap();
  Map mShadowListeners = new LinkedHashMap();
  List mShadowUpdateEventListeners = new ArrayList();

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

  /**
   * Collects the ids of the items changed in a shadow, under the real repository's path; a shadow
   * made again for the same repository adds to the ids collected before.
   */
  public synchronized void addShadowRepository(GSARepository pShadowRepository, String pRepositoryPath) {
    ShadowRepositoryPropertiesChangedListener listener =
      new ShadowRepositoryPropertiesChangedListener(pShadowRepository, pRepositoryPath);
    ShadowRepositoryPropertiesChangedListener before =
      (ShadowRepositoryPropertiesChangedListener) mShadowListeners.put(pRepositoryPath, listener);
    if (before != null)
      listener.setItemDescriptorToIdsMap(before.getItemDescriptorToIdsMap());
  }

  /** At APPLY_COMPLETE, sends the ids collected during the apply and starts the next apply empty. */
  public void deploymentEvent(DeploymentEvent pEvent) {
    ShadowUpdateEvent update = new ShadowUpdateEvent();
    synchronized (this) {
      if (pEvent.getNewState() != 703 || mShadowListeners.isEmpty())
        return;
      SelectiveCacheInvalidationEvent[] events = new SelectiveCacheInvalidationEvent[mShadowListeners.size()];
      int i = 0;
      for (Object listener : mShadowListeners.values())
        events[i++] = ((ShadowRepositoryPropertiesChangedListener) listener).getSCIEvent();
      mShadowListeners.clear();
      update.setEventType(ShadowUpdateEvent.SEND_EVENT);
      update.setSCIEvents(events);
    }
    sendShadowUpdateEvent(update);
  }

  public synchronized void addShadowUpdateEventListener(ShadowUpdateEventListener pListener) {
    mShadowUpdateEventListeners.add(pListener);
  }

  public synchronized ShadowUpdateEventListener[] getShadowUpdateEventListeners() {
    return (ShadowUpdateEventListener[]) mShadowUpdateEventListeners.toArray(new ShadowUpdateEventListener[0]);
  }

  public synchronized void removeShadowUpdateEventListener(ShadowUpdateEventListener pListener) {
    mShadowUpdateEventListeners.remove(pListener);
  }

  public void sendShadowUpdateEvent(ShadowUpdateEvent pEvent) {
    ShadowUpdateEventListener[] listeners = getShadowUpdateEventListeners();
    for (int i = 0; i < listeners.length; i++)
      listeners[i].receiveEvent(pEvent);
  }
}
