// Stand-in for the application server host: the query side of an item descriptor.
package atg.repository;

/**
 * Runs queries over the items of one item descriptor.
 */
public interface RepositoryView
{
  public QueryBuilder getQueryBuilder();

  /** The items matching the query, or null when none does. */
  public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException;
}
