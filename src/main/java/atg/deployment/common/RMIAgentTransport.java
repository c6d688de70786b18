package atg.deployment.common;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

/**
 * Remote access to a deployment agent: the controller sends its command packets and reads the
 * agent and cluster statuses through it.
 */
public interface RMIAgentTransport extends Remote {

  /** Returns copies of the statuses of all clusters the agent knows. */
  public Collection getAllClusterStatus() throws RemoteException;

  /** Returns the agent's state number. */
  public int getState() throws RemoteException;

  /** Returns a copy of the agent status with its current cluster status. */
  public Status getStatus() throws RemoteException;

  /** Returns a copy of the agent status with the status of the given cluster. */
  public Status getStatus(String pClusterID) throws RemoteException;

  /** Runs one command packet and returns the resulting status. */
  public Status sendCommand(Map pCommandPacket) throws RemoteException;
}
