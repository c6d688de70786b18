package atg.deployment.agent;

import atg.adapter.gsa.SelectiveCacheInvalidationEvent;
import atg.deployment.common.Constants;
import atg.deployment.common.DeploymentException;
import atg.deployment.common.EventInterruptException;
import atg.deployment.common.RConstants;
import atg.deployment.common.StatusUtil;

/**
 * Prepares the switchable data stores of the deployment agent for a switch
 */
class PrepareSwitchThread implements Constants, Runnable
{
	public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/PrepareSwitchThread.java#2 $$Change: 651448 $";
	
	/**
	 * handleError tells a stop from an abort only by comparing the DeploymentException message
	 * with these strings.
	 */
	public final String ABORT_EXCEPTION_MSG = "ABORT";
	public final String STOP_EXCEPTION_MSG = "STOP";
	
	boolean mRunning;
	/**
	 * @return true if this thread is currently executing.
	 */
	boolean isRunning ()
	{
		return mRunning;
	}

	DeploymentAgent mAgent;

	/**
	 * When set, checkForHalt throws ABORT before the next data store is prepared.
	 */
	boolean				mAbort;
	
	SelectiveCacheInvalidationEvent[] mSelectiveCacheInvalidationEvents;

	/**
	 * Constructor.
	 */
	PrepareSwitchThread (DeploymentAgent pAgent)
	{
		mAgent = pAgent;
		Thread t = new Thread(this);
		// The new thread inherits the creator's priority, and the agent's delta is added to it.
		// For example, 5 with a delta of -1 gives 4. A result outside 1..10 makes setPriority
		// throw IllegalArgumentException.
		t.setPriority(t.getPriority() + mAgent.getDeploymentThreadPriorityDelta());
		t.start();
	}
	
	/**
	 * Constructor with SCI events.
	 */
	PrepareSwitchThread (DeploymentAgent pAgent, SelectiveCacheInvalidationEvent[] pSCIEvents)
	{
		mAgent = pAgent;
		// Must be assigned before t.start(), so the new thread is guaranteed to see the events.
		mSelectiveCacheInvalidationEvents = pSCIEvents;
		Thread t = new Thread(this);
		t.setPriority(t.getPriority() + mAgent.getDeploymentThreadPriorityDelta());
		t.start();
	}

	/**
	 * Implements Runnable.run().
	 */
	public void run ()
	{
		// Set by the new thread itself, so isRunning can still report false briefly after the
		// constructor returns.
		mRunning = true;
		try
		{
			prepareSwitch();	
		}
		catch (EventInterruptException eie)
		{
			eie.handleInterrupt(mAgent.mStatus);	
		}
		finally
		{
			mRunning = false;
		}
	}

	/**
	 * Main processing for this thread.
	 */
	void prepareSwitch ()
	{
		try
		{	
			// determine if selective cache invalidation is enabled
			boolean isSCIEnabled = mAgent.getStatus().isSelectiveCacheInvalidationEnabled();
			// use the selective cache invalidation events only when enabled
			SelectiveCacheInvalidationEvent[] sciEvents = null;
			// Without selective cache invalidation, SCI switchables receive null events.
			if (isSCIEnabled)
				sciEvents = mSelectiveCacheInvalidationEvents;

			Switchable[] switchables = mAgent.getSwitchableDataStores();
			for (int i=0; switchables != null && i < switchables.length; i++)
			{
				// check for possible halt on each iteration
				// (this is a long running operation...)
				checkForHalt();
				
				// always prepare the switch...if not already live.
				// if in rollback, then reprepare only if needs to be switched
				String wasLive = mAgent.mStatus.getDeploymentAgentInitialLiveDataStore();
				// On rollback, only stores whose live name differs from the initial one are
				// prepared. Otherwise only stores still on the initial live store are prepared, so
				// a store already switched is not prepared again.
				if (mAgent.mStatus.isDeploymentRollback())
				{
					if (!switchables[i].getLiveDataStoreName().equals(wasLive))
					{
						// we have rolled back a switch, so we need to prepare to return to the
						// previous live datastore, BUT we still need to reset within the 
						// newly live datastore.
						switchables[i].prepareSwitch();
					}
				}
				else // not a rollback
				{
					if (switchables[i].getLiveDataStoreName().equals(wasLive))
					{
						// Only SCI-capable switchables get the event array.
						if (switchables[i] instanceof SelectiveCacheInvalidationSwitchable)
						{
							SelectiveCacheInvalidationSwitchable sciSwitchable = (SelectiveCacheInvalidationSwitchable)switchables[i]; 
							// do prepareswitch with SCI events
							sciSwitchable.prepareSwitch(sciEvents);
						}
						else // not SCI Switchable
							switchables[i].prepareSwitch();
					}
				}
			}
			// Reached only when every store was prepared without an exception.
			update(802);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}
	

	void checkForHalt () throws DeploymentException
	{
		// State 901 is checked before the abort flag, so it wins when both hold.
		if (mAgent.mStatus.getState() == 901)
		{
			throw new DeploymentException(STOP_EXCEPTION_MSG);
		}
		else if (mAbort)
		{
			throw new DeploymentException(ABORT_EXCEPTION_MSG);
		}
	}

	/**
	 * Deal with any errors encountered throughout the deployment processing
	 */
	void handleError (Throwable pThrowable)
	{
		// check if halt has been initiated.  if so, don't error - deployment stopped.
		if (pThrowable instanceof DeploymentException &&
			(pThrowable.getMessage() != null) &&
			(pThrowable.getMessage().equals(STOP_EXCEPTION_MSG)))
		{
			// A STOP message returns without touching the status or logging.
			return;
		}
		// check if deployment has been aborted.
		if (pThrowable instanceof DeploymentException &&
			(pThrowable.getMessage() != null) &&
			(pThrowable.getMessage().equals(ABORT_EXCEPTION_MSG)))
		{
			update(704, "AGENT_PREPARE_SWITCH_ABORT", null, null);
			return;
		}

		// log error and update state
		update(804, "ERROR_PREPARE_SWITCH", null, pThrowable);
		if (isLoggingError())
		{
			logError(RConstants.ERROR_PREPARE_SWITCH, pThrowable);
		}
	}

	/**
	 * Update the state.  If halted, then don't update.
	 */
	private void update ()
	{
		// Checking for 901 and writing happen under the status lock, so once 901 is set this
		// thread never overwrites it.
		synchronized (mAgent.mStatus)
		{
			if (mAgent.mStatus.getState() != 901)
			{
				StatusUtil.update(mAgent.mStatus);
			}
		}	
	}

	/**
	 * Update the state.  If halted, then don't update.
	 */
	private void update (int pState)
	{
		synchronized (mAgent.mStatus)
		{
			if (mAgent.mStatus.getState() != 901)
			{
				StatusUtil.update(mAgent.mStatus, pState);
			}
		}	
	}

	/**
	 * Update the state.  If halted, then don't update.
	 */
	private void update (int pState, String pErrorMsgResourceKey, Object[] pErrorMsgResourceArguments, Throwable pException)
	{
		synchronized (mAgent.mStatus)
		{
			if (mAgent.mStatus.getState() != 901)
			{
				// The state is set first. A null key, argument array or exception leaves the
				// previous value in place.
				mAgent.mStatus.setState(pState);
				if (pErrorMsgResourceKey != null)
				{
					mAgent.mStatus.setErrorMsgResourceKey(pErrorMsgResourceKey);
				}
				if (pErrorMsgResourceArguments != null)
				{
					mAgent.mStatus.setErrorMsgResourceArguments(pErrorMsgResourceArguments);
				}
				if (pException != null)
				{
					mAgent.mStatus.setErrorCausedByException(pException);
				}
				StatusUtil.update(mAgent.mStatus);
			}
		}	
	}

	// methods to delegate to DeploymentAgent logging methods
	
	private boolean isLoggingWarning ()
	{
		// Logging is routed through the agent, so this thread follows the agent's logging levels.
		return mAgent.isLoggingWarning();
	}

	private void logWarning (String pMessage)
	{
		mAgent.logWarning(pMessage);
	}

	private void logWarning (Throwable pThrowable)
	{
		mAgent.logWarning(pThrowable);
	}

	private void logWarning (String pMessage, Throwable pThrowable)
	{
		mAgent.logWarning(pMessage, pThrowable);
	}

	private boolean isLoggingError ()
	{
		return mAgent.isLoggingError();
	}

	private void logError (String pMessage)
	{
		mAgent.logError(pMessage);
	}

	private void logError (Throwable pThrowable)
	{
		mAgent.logError(pThrowable);
	}

	private void logError (String pMessage, Throwable pThrowable)
	{
		mAgent.logError(pMessage, pThrowable);
	}

	private boolean isLoggingDebug ()
	{
		return mAgent.isLoggingDebug();
	}

	private void logDebug (String pMessage)
	{
		mAgent.logDebug(pMessage);
	}

	private void logDebug (Throwable pThrowable)
	{
		mAgent.logDebug(pThrowable);
	}

	private void logDebug (String pMessage, Throwable pThrowable)
	{
		mAgent.logDebug(pMessage, pThrowable);
	}
}
