package atg.deployment.agent;

import java.util.EventListener;

/**
 * <P>This interface describes methods that are callable for a listener
 * of a shadow repository update event send by the agent.
 *
 */
public interface ShadowUpdateEventListener
   extends EventListener
{
  //-------------------------------------
  // Class version string
  public static String CLASS_VERSION =
    "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/ShadowUpdateEventListener.java#2 $$Change: 651448 $";

  /**
   * Called when a ShadowUpdateEvent has been received.
  **/
  public void receiveEvent(ShadowUpdateEvent pEvent);
  

}
