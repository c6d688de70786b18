package atg.deployment.common.event;

import java.util.EventListener;

/**
 * Receives the deployment events of a deployment agent. A listener may stop the deployment by
 * interrupting an interruptable event.
 */
public interface DeploymentEventListener extends EventListener {

  /** Called once for each change of the deployment state. */
  public void deploymentEvent(DeploymentEvent pEvent);
}
