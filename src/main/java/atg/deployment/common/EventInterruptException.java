package atg.deployment.common;

import atg.deployment.common.event.DeploymentEvent;

/**
 * Thrown by a deployment event sender when a listener interrupted the event. The deployment code
 * catches it and calls handleInterrupt to put the status into error.
 */
public class EventInterruptException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /** The interrupted event. */
  DeploymentEvent mEvent;

  /** Makes the exception for an interrupted event. */
  public EventInterruptException(DeploymentEvent pEvent) {
    super("deployment interrupted by " + pEvent.getInterruptSource() + ": " +
          pEvent.getInterruptReason());
    mEvent = pEvent;
  }

  //-------------------------------------
  /**
   * Puts the status into error state 3 with the DEPLOYMENT_INTERRUPTED message (who interrupted,
   * why, and the state that was reached) and writes it. No new event is fired: state 3 counts as
   * announced.
   */
  public void handleInterrupt(Status pStatus) {
    synchronized (pStatus) {
      pStatus.setState(3);
      pStatus.setErrorMsgResourceKey("DEPLOYMENT_INTERRUPTED");
      pStatus.setErrorMsgResourceArguments(mEvent.getInterruptSource(), mEvent.getInterruptReason(),
                                           Status.stateToString(mEvent.getNewState()));
      pStatus.setErrorCausedByException(this);
      pStatus.mAnnouncedState = 3;
      StatusUtil.write(pStatus);
    }
  }
}
