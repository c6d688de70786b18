package atg.deployment.agent;

import atg.deployment.common.event.DeploymentEvent;
import atg.repository.Repository;

import java.lang.reflect.Method;

/**
 * Describes one method to call on an object when a deployment reaches a given state. The call can
 * optionally be limited to one repository and some item types.
 */
public interface DeploymentMethodInvocationPolicy {
	
	public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/DeploymentMethodInvocationPolicy.java#2 $$Change: 651448 $";

	/**
	 * @return the name of the deployment state that triggers this policy
	 */
	public abstract String getDeploymentState();

	public abstract Object getObject();

	public abstract Method getMethod() throws SecurityException,
			NoSuchMethodException;

	/**
	 * 
	 * @param pEvent the deployment event that triggered this policy
	 */
	public abstract Object[] getArguments(DeploymentEvent pEvent);

	/**
	 * Item descriptor names. A null array means any affected item type in the policy repository
	 * matches.
	 */
	public abstract String[] getItemTypes();

	public abstract Repository getRepository();

	/**
	 * When true, a failed method lookup or invocation interrupts the deployment event, but only if
	 * the event is interruptable.
	 */
	public abstract boolean isFailDeploymentOnInvocationError();

	/**
	 * Advise the DeploymentMethodInvocationService whether to process this policy or not.
	 * When this flag is false, this policy will be skipped.
	 * 
	 * @return boolean indicating whether this policy is active. 
	 */
	public abstract boolean isActive();
	
}
