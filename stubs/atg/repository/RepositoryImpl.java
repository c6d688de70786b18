// Stand-in for the application server host: the base of repository components.
package atg.repository;

import atg.nucleus.GenericService;

/**
 * A repository that is a component and caches items.
 */
public abstract class RepositoryImpl extends GenericService implements Repository
{
  /** Empties every cache of this repository, so items are read from the store again. */
  public abstract void invalidateCaches();
}
