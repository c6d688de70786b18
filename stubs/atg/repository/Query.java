// Stand-in for the application server host: a repository query.
package atg.repository;

/**
 * A query made by a QueryBuilder and run by the RepositoryView it came from.
 */
public interface Query
{
}
