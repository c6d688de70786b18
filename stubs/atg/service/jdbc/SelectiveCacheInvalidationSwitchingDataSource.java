// Stand-in for the application server host: a switching data source that invalidates repository caches named by selective cache invalidation events.
package atg.service.jdbc;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.adapter.secure.GenericSecuredRepository;
import atg.deployment.agent.SelectiveCacheInvalidationSwitchable;
import atg.nucleus.Nucleus;
import atg.repository.RepositoryImpl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A SwitchingDataSource that is itself a switchable, for the agent's switchableDataStores.
 * prepareSwitch(events) keeps the events and prepares the other data source; performSwitch
 * switches, then invalidates the caches of the repositories the kept events name (by Nucleus
 * path). A prepareSwitch without events keeps the last ones, so a switch back invalidates the
 * same repositories.
 */
public class SelectiveCacheInvalidationSwitchingDataSource extends SwitchingDataSource
  implements SelectiveCacheInvalidationSwitchable
{
  SelectiveCacheInvalidationEvent[] mEvents;

  public boolean isSelectiveCacheInvalidationEnabled() { return true; }

  public String getLiveDataStoreName() { return getCurrentDataSourceName(); }

  /** Prepares the first data source that is not current. */
  public synchronized void prepareSwitch() {
    String current = getCurrentDataSourceName();
    for (Object name : getDataSources() == null ? Collections.emptySet() : getDataSources().keySet()) {
      if (!name.equals(current)) {
        prepareNextDataSource((String) name);
        return;
      }
    }
    throw new IllegalStateException("no data source to switch to in " + getAbsoluteName());
  }

  /** Keeps the events and prepares the switch. */
  public synchronized void prepareSwitch(SelectiveCacheInvalidationEvent[] pEvents) {
    mEvents = pEvents;
    prepareSwitch();
  }

  /** Switches, then invalidates the caches of the repositories named by the kept events. */
  public synchronized void performSwitch() {
    super.performSwitch();
    if (mEvents == null)
      return;
    Set<String> paths = new LinkedHashSet<String>();
    for (int i = 0; i < mEvents.length; i++) {
      if (mEvents[i] != null && mEvents[i].getRepositoryPath() != null)
        paths.add(mEvents[i].getRepositoryPath());
    }
    for (String path : paths) {
      Object repository = Nucleus.getGlobalNucleus() == null ? null : Nucleus.getGlobalNucleus().resolveName(path);
      while (repository instanceof GenericSecuredRepository)
        repository = ((GenericSecuredRepository) repository).getRepository();
      if (repository instanceof RepositoryImpl) {
        ((RepositoryImpl) repository).invalidateCaches();
        if (isLoggingDebug())
          logDebug("invalidated the caches of " + path);
      }
      else if (isLoggingWarning()) {
        logWarning("no repository at " + path + " to invalidate");
      }
    }
  }
}
