// Stand-in for the application server host: a component reachable over RMI.
package atg.nucleus;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * A service that exports itself over RMI when started and unexports itself when stopped.
 */
public class GenericRMIService extends GenericService implements Remote
{
  public GenericRMIService() throws RemoteException {
  }

  public void doStartService() throws ServiceException {
    try {
      UnicastRemoteObject.exportObject(this, 0);
    }
    catch (RemoteException re) {
      throw new ServiceException("cannot export " + getAbsoluteName(), re);
    }
  }

  public void doStopService() throws ServiceException {
    try {
      UnicastRemoteObject.unexportObject(this, true);
    }
    catch (NoSuchObjectException nsoe) {
      // not exported
    }
  }
}
