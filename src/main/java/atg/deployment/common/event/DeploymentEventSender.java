package atg.deployment.common.event;

/**
 * Sends deployment events to its registered listeners. StatusUtil fires the events of a status
 * through the sender the status is bound to.
 */
public interface DeploymentEventSender {

  /** Returns the listeners registered now. */
  public DeploymentEventListener[] getDeploymentEventListeners();

  /** Registers a listener; a listener already registered is not added twice. */
  public void addDeploymentEventListener(DeploymentEventListener pListener);

  /** Unregisters a listener. */
  public void removeDeploymentEventListener(DeploymentEventListener pListener);

  /**
   * Delivers the event to the listeners. When a listener interrupts it, this throws
   * atg.deployment.common.EventInterruptException.
   */
  public void fireDeploymentEvent(DeploymentEvent pEvent);
}
