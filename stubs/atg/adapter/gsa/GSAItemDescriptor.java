// Stand-in for the application server host: an item descriptor of the generic SQL repository.
package atg.adapter.gsa;

import atg.repository.ItemDescriptorImpl;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;

/**
 * An item descriptor of a GSARepository, built from its definition when the repository starts.
 * Its view answers the unconstrained query with every item of the descriptor.
 */
public class GSAItemDescriptor extends ItemDescriptorImpl
{
  GSAItemDescriptor(String pName, GSARepository pRepository) {
    super(pName, pRepository);
  }

  void addProperty(RepositoryPropertyDescriptor pProperty) {
    addPropertyDescriptor(pProperty);
  }

  void fireChanged(String pRepositoryId) {
    firePropertiesChanged(pRepositoryId);
  }

  public RepositoryView getRepositoryView() {
    return new View();
  }

  /**
   * The query that every item of the descriptor matches.
   */
  class UnconstrainedQuery implements Query
  {
  }

  /**
   * The view over the items of this descriptor; it is also its own query builder.
   */
  class View implements RepositoryView, QueryBuilder
  {
    public QueryBuilder getQueryBuilder() { return this; }

    public Query createUnconstrainedQuery() { return new UnconstrainedQuery(); }

    public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException {
      return ((GSARepository) getRepository()).getAllItems(getItemDescriptorName());
    }
  }
}
