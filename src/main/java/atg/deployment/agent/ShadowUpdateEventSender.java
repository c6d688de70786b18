package atg.deployment.agent;

/**
 * <P>
 * This interface describes objects that are generators of
 * ShadowUpdateEvents.
 * <P>
 */
public interface ShadowUpdateEventSender
{
  //-------------------------------------
  // Class version string
  public static String CLASS_VERSION =
    "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/ShadowUpdateEventSender.java#2 $$Change: 651448 $";

  /**
   * Add a ShadowUpdateEventListener to this object.
  **/
  public void addShadowUpdateEventListener(ShadowUpdateEventListener pListener);
  

  /**
   * Get the set of registered ShadowUpdateEventListeners.
  **/
  public ShadowUpdateEventListener[] getShadowUpdateEventListeners();

  /**
   * Remove a ShadowUpdateEventListener from this object.
  **/
  public void removeShadowUpdateEventListener(ShadowUpdateEventListener pListener);

  /**
   * Send this event to all registered ShadowUpdateEventListeners.
  **/
  public void sendShadowUpdateEvent(ShadowUpdateEvent pEvent);
}
