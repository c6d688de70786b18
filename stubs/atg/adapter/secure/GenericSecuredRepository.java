// Stand-in for the application server host: a secured wrapper around a repository (here without access control).
package atg.adapter.secure;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

/**
 * Wraps a repository and hands every call to it; no access control is done.
 */
public class GenericSecuredRepository extends GenericService implements Repository
{
  Repository mRepository;

  /** The wrapped repository. */
  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }

  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    return mRepository.getItem(pId, pDescriptorName);
  }

  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    return mRepository.getItemDescriptor(pName);
  }

  public String[] getItemDescriptorNames() {
    return mRepository.getItemDescriptorNames();
  }
}
