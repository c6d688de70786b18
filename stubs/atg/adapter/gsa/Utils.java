// Stand-in for the application server host: bulk operations over generic SQL repositories.
package atg.adapter.gsa;

import atg.repository.RepositoryException;

import java.util.List;

/**
 * Bulk operations over GSARepository instances.
 */
public class Utils
{
  /**
   * Deletes every item of each repository of the list (one SQL delete per repository, in the
   * current transaction if there is one) and empties their caches.
   */
  public static void deleteAllItems(List pRepositories) throws RepositoryException {
    for (int i = 0; pRepositories != null && i < pRepositories.size(); i++)
      ((GSARepository) pRepositories.get(i)).deleteAllItems();
  }
}
