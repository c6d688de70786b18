package atg.deployment.agent;

import atg.deployment.common.RMIAgentTransport;
import atg.deployment.common.Status;
import atg.nucleus.GenericRMIService;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

/**
 * Allows for deployment agents to be remotely accessed.  All operations
 * just delegate to local deployment agent.
 */
public class RMIClientAgentTransport extends GenericRMIService
  implements RMIAgentTransport
{
	public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/RMIClientAgentTransport.java#2 $$Change: 651448 $";
	
	/**
	 * Must be set before any remote call, since every operation dereferences it.
	 */
	DeploymentAgent	mAgent;

	/**
	 * Constructor.
	 */
	public RMIClientAgentTransport ()
		throws RemoteException
	{
	}
	
	/**
	 * Accessor for local deployment agent.
	 */
	public void setDeploymentAgent (DeploymentAgent pDeploymentAgent)
	{
		mAgent = pDeploymentAgent;
	}

	/**
	 * Accessor for local deployment agent.
	 */
	public DeploymentAgent getDeploymentAgent ()
	{
		return mAgent;
	}
	
	/**
	 * Delegate to agent.
	 */
	public int 
	getState ()
		throws RemoteException
	{
		return mAgent.getState();
	}
	
	/**
	 * Delegate to agent.
	 */
	public Status 
	getStatus ()
		throws RemoteException
	{
		return mAgent.getStatus();
	}

	/**
	 * Delegate to agent.
	 */
	public Status 
	getStatus(String pClusterID) throws RemoteException
	{
		return mAgent.getStatus(pClusterID);
	}

	/**
	 * Delegate to agent.
	 */
	public Collection 
	getAllClusterStatus() throws RemoteException
	{
		return mAgent.getAllClusterStatus();
	}

	/**
	 * Delegate to agent.
	 * 
	 * @param	pCommandPacket		The command packet for this deployment command
	 */
	public Status 
	sendCommand (Map pCommandPacket)
		throws RemoteException
	{
		try
		{
			// one-shot delegation
			// clients calling this method rely upon
			// the returned status object.  so, we 
			// have to swallow any errors that may
			// occur in the deployment agent so that
			// we can return the status object regardless.
			return mAgent.handleCommand(pCommandPacket);
		}
		catch (RuntimeException re)
		{
			// Only RuntimeException is caught. getStatus() then reads the agent's status as it
			// stands after the failure.
			if (mAgent.isLoggingError())
			{
				mAgent.logError(re);
			}
			return getStatus();
		}
		finally
		{
			// Runs after every command, whether it succeeded or failed. Selective cache
			// invalidation events are removed from the agent status so they do not stay attached
			// past the command.
			Status agentStatus = mAgent.mStatus;
			if (agentStatus != null)
			{
				if (agentStatus.getSelectiveCacheInvalidationEvents() != null)
				{
					agentStatus.setSelectiveCacheInvalidationEvents(null);
				}
			}
		}
	}
}
