// Stand-in for the application server host: a secured wrapper around a repository (here without access control).
package atg.adapter.secure;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

/**
 * Wraps a repository and hands every call to it; no access control is done.
 */
public class GenericSecuredRepository extends GenericService implements MutableRepository
{
  Repository mRepository;

  /** The wrapped repository. */
  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }

  Repository wrapped() throws RepositoryException {
    if (mRepository == null)
      throw new RepositoryException("secured repository " + getAbsoluteName() + " wraps no repository");
    return mRepository;
  }

  MutableRepository mutable() throws RepositoryException {
    if (!(wrapped() instanceof MutableRepository))
      throw new RepositoryException("repository wrapped by " + getAbsoluteName() + " cannot be changed");
    return (MutableRepository) mRepository;
  }

  public String getRepositoryName() { return mRepository == null ? null : mRepository.getRepositoryName(); }

  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    return wrapped().getItem(pId, pDescriptorName);
  }

  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    return wrapped().getItemDescriptor(pName);
  }

  public String[] getItemDescriptorNames() {
    return mRepository == null ? new String[0] : mRepository.getItemDescriptorNames();
  }

  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    return mutable().createItem(pId, pDescriptorName);
  }

  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    return mutable().addItem(pItem);
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    return mutable().getItemForUpdate(pId, pDescriptorName);
  }

  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    mutable().updateItem(pItem);
  }

  public void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    mutable().removeItem(pId, pDescriptorName);
  }
}
