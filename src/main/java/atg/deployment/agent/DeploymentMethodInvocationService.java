package atg.deployment.agent;

import atg.adapter.secure.GenericSecuredRepository;
import atg.deployment.common.Constants;
import atg.deployment.common.Status;
import atg.deployment.common.event.DeploymentEvent;
import atg.deployment.common.event.DeploymentEventListener;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Invokes specified methods based on various deployment events.
 * 
 */
public class DeploymentMethodInvocationService extends GenericService implements
		DeploymentEventListener, Constants {
	public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/DeploymentMethodInvocationService.java#2 $$Change: 651448 $";

	String mDeploymentAgentServiceName = "/atg/epub/DeploymentAgent";

	/**
	 * Null or empty names are ignored and keep the previous value.
	 */
	public void setDeploymentAgentServiceName(String pDeploymentAgentServiceName) {
		if (pDeploymentAgentServiceName != null
				&& pDeploymentAgentServiceName.length() > 0) {
			mDeploymentAgentServiceName = pDeploymentAgentServiceName;
		}
	}

	public String getDeploymentAgentServiceName() {
		return this.mDeploymentAgentServiceName;
	}

	// Cache to prevent looking up this agent on each deployment event
	DeploymentAgent mDeploymentAgent;
	/**
	 * Resolved lazily from the global Nucleus and cached. A null result is not cached, so the
	 * lookup repeats on the next event.
	 */
	public DeploymentAgent getDeploymentAgent() {
		if (mDeploymentAgent == null) {
			Nucleus nuke = Nucleus.getGlobalNucleus();
			mDeploymentAgent = (DeploymentAgent) nuke.resolveName(getDeploymentAgentServiceName(), true);
		}
		return mDeploymentAgent;
	}

	/**
	 * An array of policies for the service to apply
	 */
	DeploymentMethodInvocationPolicy[] mMethodInvocationPolicies = null;

	public DeploymentMethodInvocationPolicy[] getDeploymentMethodInvocationPolicies() {
		return this.mMethodInvocationPolicies;
	}

	public void setDeploymentMethodInvocationPolicies(
			DeploymentMethodInvocationPolicy[] pMethodInvocationPolicies) {
		this.mMethodInvocationPolicies = pMethodInvocationPolicies;
	}

	/**
	 * Active flag, true by default.
	 */
	boolean mActive = true;
	public void setActive(boolean pActive) {
		this.mActive = pActive;
	}
	public boolean isActive() {
		return this.mActive;
	}

	/*
	 * @see atg.deployment.common.event.DeploymentEventListener#deploymentEvent(atg.deployment.common.event.DeploymentEvent)
	 */
	public void deploymentEvent(DeploymentEvent pEvent) {
		DeploymentMethodInvocationPolicy[] methodInvocationPolicies = getDeploymentMethodInvocationPolicies();
		// Nothing runs while inactive, when no agent resolves, or when no policies are configured.
		if(isActive() && getDeploymentAgent() != null && methodInvocationPolicies != null) {
			// check event for interruption
			for (int i=0; !pEvent.isInterrupted() && i < methodInvocationPolicies.length; ++i) {
				// Policies run in array order. The loop stops once any policy interrupts the
				// event, so later policies are skipped.
				DeploymentMethodInvocationPolicy policy = methodInvocationPolicies[i];
				handlePolicy(policy, pEvent);
			}
		}
	}

	/**
	 * Fires only on the transition into the policy's named state. A policy without a repository
	 * always fires. With a repository, the agent must be responsible for it and the deployment
	 * must touch it, plus a matching item type if types are given.
	 */
	protected void handlePolicy(DeploymentMethodInvocationPolicy pPolicy, DeploymentEvent pEvent) {
		if (!pPolicy.isActive()) {
			if (isLoggingDebug()) {
				logDebug("DeploymentMethodInvocationPolicy: '" + pPolicy + "' is inactive.");
			}
			return;
		}
		
		if (pEvent.isInterrupted()) {
			if (isLoggingDebug()) {
				logDebug("DeploymentEvent is already interrupted. Skipping invocations.");
			}
			return;
		}
		
		if(DeploymentEvent.stringToState(pPolicy.getDeploymentState()) == pEvent.getNewState()) {
			if(isLoggingDebug()) {
				logDebug("DeploymentMethodInvocationPolicy: '" + pPolicy + "' specified deployment state : '" + pPolicy.getDeploymentState() + "' State reached.");
			}
			DeploymentAgent agent = getDeploymentAgent();
			// check if we are responsible for that repository
			Repository policyRepository = pPolicy.getRepository();
			if(policyRepository == null) {
				if(isLoggingDebug()) {
					logDebug("DeploymentMethodInvocationPolicy: '" + pPolicy + "' has no repository specified. Invoking method.");
				}
				// invoke method of policy, no repository has been specified
				// so that it applies to everything and cannot be checked
				invokePolicyMethod(pPolicy, pEvent);
			} else if(isResponsible(policyRepository)) {
				// The agent is responsible for this repository
				Status agentStatus = agent.getStatus();
				Map affectedItemTypes = agentStatus.getAffectedItemTypes();
				// Secured wrappers are unwrapped on both sides, so the policy repository and each
				// deployed repository compare as the underlying instances.
				policyRepository = unwrapRepository(policyRepository);
				// Keys are Nucleus paths of the deployed repositories. A null map gives an empty
				// set, so nothing is invoked.
				Set repositories = affectedItemTypes == null ? new HashSet() : affectedItemTypes.keySet();
				repositoryLoop: for (Iterator i = repositories.iterator(); i.hasNext();) {
					String gsaPath = (String) i.next();
					// An unresolved path yields null, which never equals the policy repository.
					Repository r = (Repository) Nucleus.getGlobalNucleus().resolveName(gsaPath);
					r = unwrapRepository(r);
					if (policyRepository.equals(r)) {
						if (isLoggingDebug()) {
							logDebug("found policy repository in deployment : " + policyRepository + " = " + r);
						}
						//===============================
						// The current repository has been
						// found in the set for this
						// deployment. So let's figure out
						// if the load targets the specified
						// item types
						Set candidateTypes = new HashSet();

						String[] policyItemTypes = pPolicy.getItemTypes();
						if (policyItemTypes != null) {
							candidateTypes.addAll(Arrays.asList(policyItemTypes));
						}

						// The value is the set of affected item descriptor names for this
						// repository path.
						Set affectedNames = (Set) affectedItemTypes.get(gsaPath);
						try {
							// A null type list matches anything. With types given, a null affected
							// set means no match.
							if(policyItemTypes == null || (affectedNames != null && hasAffectedType(candidateTypes, affectedNames, r)) ) {
								// no policy item types specified OR some of the specified
								// policy item types were found in the deployment
								if (isLoggingDebug()) {
									if (policyItemTypes == null) {
										logDebug("No polcy item type specified for a repository : invoking policy method.");
									} else {
										logDebug("One of the policy item types found in the effected item types: invoking policy method.");
									}
								}
								// Breaking here invokes the method at most once per event, even if
								// the repository shows up under several paths.
								invokePolicyMethod(pPolicy, pEvent);
								// exit loop after processing
								break repositoryLoop;
							}
						} catch (RepositoryException ex) {
							// A repository error during the type check is logged, and the
							// remaining paths are still examined.
							if (isLoggingError()) {
								logError(ex);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds if the repository names that are affected in the deployment are
	 * instances of the policy item types.
	 * @param pCandidateTypes Set of types specified in policy
	 * @param pAffectedTypes Set of types that are affected by this service during deployment
	 * @param pRepository A repository that contains the class descriptors
	 * @return True if at least one affected type is an instance of one of the policy types, otherwise false
	 * @throws RepositoryException
	 */
	boolean hasAffectedType(Set pCandidateTypes, Set pAffectedTypes,
			Repository pRepository) throws RepositoryException {
		// Returns true on the first candidate descriptor whose areInstances accepts an affected
		// descriptor. An empty candidate or affected set gives false.
		if (pAffectedTypes == null)
			return false;
		for (Iterator iter = pAffectedTypes.iterator(); iter.hasNext();) {
			String itemDescriptorName = (String) iter.next();
			RepositoryItemDescriptor affectedItemDescriptor = pRepository
					.getItemDescriptor(itemDescriptorName);
			for (Iterator iterCandidate = pCandidateTypes
					.iterator(); iterCandidate.hasNext();) {
				String candidateItemDescriptorName = (String) iterCandidate
						.next();
				RepositoryItemDescriptor candidateItemDescriptor = pRepository
						.getItemDescriptor(candidateItemDescriptorName);
				// check if the affected item descriptor is candidate
				// itemdescriptor
				if (candidateItemDescriptor
						.areInstances(affectedItemDescriptor)) {
					// We've found a match for at least one of the policy types in the deployment
					// that's the only condition we need.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lookup and invocation failures are handled alike: they are logged, and then the event is
	 * interrupted only if the policy asks for it. InvocationTargetException wraps an exception
	 * thrown by the invoked method itself.
	 */
	protected void invokePolicyMethod(DeploymentMethodInvocationPolicy pPolicy,
			DeploymentEvent pEvent) {
		Object object = pPolicy.getObject();
		Method method = null;
		boolean error = false;
		try {
			method = pPolicy.getMethod();
		} catch (SecurityException ex) {
			if (isLoggingError()) {
				logError("Error getting policy method for policy: '" + pPolicy + "'", ex);
			}
			error = true;
		} catch (NoSuchMethodException ex) {
			if (isLoggingError()) {
				logError("Invalid method specified for policy: " + pPolicy + "'", ex);
			}
			error = true;
		}
		
		// A policy without a method name has no method to invoke.
		if (!error && method != null) {
			
			Object args[] = pPolicy.getArguments(pEvent);
			try {
				method.invoke(object, args);
			} catch (IllegalArgumentException ex) {
				if (isLoggingError()) {
					logError("Error involing method: '" + method + "' on policy: '" + pPolicy + "' Using argumet: '" + (args == null ? "null" : Arrays.asList(args).toString()) + "'", ex);
				}
				error = true;
			} catch (IllegalAccessException ex) {
				if (isLoggingError()) {
					logError("Error invoking method: '" + method + "' on policy: '" + pPolicy + "' Using argumet: '" + (args == null ? "null" : Arrays.asList(args).toString()) + "'", ex);
				}
				error = true;
			} catch (InvocationTargetException ex) {
				if (isLoggingError()) {
					logError("Error invoking method: '" + method + "' on policy: '" + pPolicy + "' Using argumet: '" + (args == null ? "null" : Arrays.asList(args).toString()) + "'", ex);
				}
				error = true;
			}
		}

		if (error && pPolicy.isFailDeploymentOnInvocationError()) {
			// A non-interruptable event cannot be stopped, so the failure is only logged.
			if (pEvent.isInterruptable()) {
				pEvent.interrupt(getAbsoluteName(), "Method invocation failure.");
			} else {
				if (isLoggingError()) {
					logError("Method invocation failed for policy: '" + pPolicy + "' Method name: '" + (method == null ? "null" : method.getName()) + "'. But the event is not interruptable. Please invoke method manually.");
				}
			}
		}
		
	}

	/**
	 * Check if the deployment agent is responsible for this repository
	 */
	private boolean isResponsible(Repository pRepository) {
		// Responsibility is checked by the unwrapped repository's absolute Nucleus name as a
		// REPOSITORY destination. Anything not a GenericService cannot be named and is rejected.
		pRepository = unwrapRepository(pRepository);
		if(!(pRepository instanceof GenericService)){
			if (isLoggingError()){
		    	logError("Repository " + pRepository + " not a generic service.");
		    }
			return false;
		}else{
			GenericService genericService = (GenericService)pRepository;
			return getDeploymentAgent().isResponsibleForDestination("REPOSITORY", genericService.getAbsoluteName());
		}
	}

	/**
	 * unwraps secured repositories if necessary
	 */
	private Repository unwrapRepository(Repository pRepository)
	{
		// unwrap the repository...
		while (pRepository instanceof GenericSecuredRepository) 
		{
			// Loops because a secured repository may wrap another secured one. A null input
			// returns null.
			pRepository = ((GenericSecuredRepository) pRepository).getRepository();
		}
		return pRepository;
	}
}
