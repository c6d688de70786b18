package atg.deployment.agent;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;

/**
 * A switchable that can invalidate, at the switch, only the cached items named by selective cache
 * invalidation events instead of whole caches.
 */
public interface SelectiveCacheInvalidationSwitchable extends Switchable
{
  /** Returns true when selective cache invalidation is on for this switchable. */
  public boolean isSelectiveCacheInvalidationEnabled();

  /** Prepares the switch, keeping the events to act on when the switch is performed. */
  public void prepareSwitch(SelectiveCacheInvalidationEvent[] pEvents) throws Exception;
}
