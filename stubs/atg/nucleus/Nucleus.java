// Stand-in for the application server host: the component container, holding components by absolute path.
package atg.nucleus;

import atg.naming.NameContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The global component container. Components are bound by absolute path ("/atg/epub/DeploymentAgent");
 * each folder is a NameContext.
 */
public class Nucleus
{
  static volatile Nucleus sGlobalNucleus;

  Map mComponents = new ConcurrentHashMap();

  /** Makes a new, empty container, which becomes the global one. */
  public Nucleus() {
    sGlobalNucleus = this;
  }

  public static Nucleus getGlobalNucleus() {
    return sGlobalNucleus;
  }

  /** Returns the component bound at the absolute path, or null. */
  public Object resolveName(String pName) {
    return pName == null ? null : mComponents.get(pName);
  }

  /** Returns the component bound at the absolute path, or null; components are never created here. */
  public Object resolveName(String pName, boolean pCreate) {
    return resolveName(pName);
  }

  /** Returns the folder of the given absolute path. */
  public NameContext getNameContext(String pFolderPath) {
    return new Folder(pFolderPath.endsWith("/") ? pFolderPath.substring(0, pFolderPath.length() - 1) : pFolderPath);
  }

  /**
   * The host's part: binds a component at an absolute path and starts it if it is a service.
   */
  public void addComponent(String pPath, Object pComponent) throws ServiceException {
    int slash = pPath.lastIndexOf('/');
    getNameContext(pPath.substring(0, slash)).putElement(pPath.substring(slash + 1), pComponent);
    if (pComponent instanceof GenericService) {
      GenericService service = (GenericService) pComponent;
      service.startService(new ServiceEvent(this, service, this, service.getServiceConfiguration()));
    }
  }

  /**
   * A folder of the container.
   */
  class Folder implements NameContext
  {
    String mPath;

    Folder(String pPath) { mPath = pPath; }

    public void putElement(String pName, Object pElement) {
      mComponents.put(mPath + "/" + pName, pElement);
      if (pElement instanceof GenericService) {
        GenericService service = (GenericService) pElement;
        service.setName(pName);
        service.setAbsoluteName(mPath + "/" + pName);
        service.setNucleus(Nucleus.this);
        service.setNameContext(this);
        if (service.getServiceConfiguration() == null)
          service.setServiceConfiguration(new Configuration());
      }
    }

    public void removeElement(String pName) {
      mComponents.remove(mPath + "/" + pName);
    }
  }
}
