// Stand-in for the application server host: a listener for changed repository items.
package atg.repository;

import java.util.EventListener;

/**
 * Told when an item of an item descriptor it listens to is added, updated or removed.
 */
public interface PropertiesChangedListener extends EventListener
{
  public void propertiesChanged(PropertiesChangedEvent pEvent);
}
