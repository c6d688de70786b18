package atg.deployment.common.event;

import atg.deployment.common.Status;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

/**
 * A change of the deployment state of an agent: the state announced before, the new state and
 * the first-apply flag given with it. While the deployment is not committed a listener may
 * interrupt the event, which stops the deployment.
 */
public class DeploymentEvent extends EventObject {
  private static final long serialVersionUID = 1L;

  int mOldState;
  int mNewState;
  /** The first-apply flag given with the state, or null when none was given. */
  Boolean mFirstApply;
  /** Whether the deployment had committed changes when the event was made. */
  boolean mCommitted;
  boolean mInterrupted;
  String mInterruptSource;
  String mInterruptReason;

  //-------------------------------------
  /**
   * Makes an event.
   *
   * @param pSource the sender of the event
   * @param pOldState the state announced before
   * @param pNewState the new state
   * @param pFirstApply the first-apply flag, or null
   * @param pCommitted whether the deployment has committed changes
   */
  public DeploymentEvent(Object pSource, int pOldState, int pNewState, Boolean pFirstApply,
                         boolean pCommitted) {
    super(pSource);
    mOldState = pOldState;
    mNewState = pNewState;
    mFirstApply = pFirstApply;
    mCommitted = pCommitted;
  }

  /** Returns the new state. */
  public int getNewState() { return mNewState; }

  /** Returns the first-apply flag given with the state, or null when none was given. */
  public Boolean getFirstApply() { return mFirstApply; }

  /** True while the deployment has not committed changes, so it can still be stopped. */
  public boolean isInterruptable() { return !mCommitted; }

  //-------------------------------------
  /**
   * Interrupts the deployment. The first interrupt is kept; an event that is not interruptable
   * is left alone.
   *
   * @param pSource who interrupts, e.g. a component path
   * @param pReason why
   */
  public void interrupt(String pSource, String pReason) {
    if (!isInterruptable() || mInterrupted)
      return;
    mInterrupted = true;
    mInterruptSource = pSource;
    mInterruptReason = pReason;
  }

  /** True once a listener has interrupted the event. */
  public boolean isInterrupted() { return mInterrupted; }

  /** Returns who interrupted the event, or null. */
  public String getInterruptSource() { return mInterruptSource; }

  /** Returns why the event was interrupted, or null. */
  public String getInterruptReason() { return mInterruptReason; }

  //-------------------------------------
  /**
   * Returns the state number of a state name (e.g. "APPLY_COMPLETE" gives 703), or -1 when the
   * name is unknown.
   */
  public static int stringToState(String pStateName) {
    if (pStateName == null)
      return -1;
    Iterator i = Status.STATE_NAMES.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry) i.next();
      if (pStateName.equals(e.getValue()))
        return ((Integer) e.getKey()).intValue();
    }
    return -1;
  }
}
