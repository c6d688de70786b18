// Stand-in for the application server host: a component's configuration, used to clone a component.
package atg.nucleus;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Makes and configures components like a given one.
 */
public class Configuration
{
  /** Returns a new instance of the source's class. */
  public Object createNewInstance(Object pSource) throws ServiceException {
    try {
      return pSource.getClass().getDeclaredConstructor().newInstance();
    }
    catch (Exception e) {
      throw new ServiceException("cannot create an instance of " + pSource.getClass().getName(), e);
    }
  }

  /** Copies every readable and writable bean property of the source to the service. */
  public void configureService(Object pService, NucleusNameResolver pResolver, Object pSource) throws ServiceException {
    try {
      BeanInfo info = Introspector.getBeanInfo(pSource.getClass());
      PropertyDescriptor[] props = info.getPropertyDescriptors();
      for (int i = 0; i < props.length; i++) {
        if (props[i].getReadMethod() != null && props[i].getWriteMethod() != null)
          props[i].getWriteMethod().invoke(pService, props[i].getReadMethod().invoke(pSource));
      }
    }
    catch (Exception e) {
      throw new ServiceException("cannot configure " + pService, e);
    }
  }
}
