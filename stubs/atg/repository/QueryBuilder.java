// Stand-in for the application server host: makes queries for a repository view.
package atg.repository;

/**
 * Makes queries for the view it came from.
 */
public interface QueryBuilder
{
  /** A query that every item of the view matches. */
  public Query createUnconstrainedQuery() throws RepositoryException;
}
