package atg.deployment.agent;

import atg.deployment.common.event.DeploymentEvent;
import atg.repository.Repository;

import java.lang.reflect.Method;

/**
 * Maps a method contained in a bean to trigger on an event
 */
public class DeploymentMethodInvocationPolicyImpl implements
		DeploymentMethodInvocationPolicy {
	public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/DeploymentMethodInvocationPolicyImpl.java#2 $$Change: 651448 $";

	/**
	 * The deployment state that will trigger the invocation of the specified method.
	 */
	private String mDeploymentState;
	public String getDeploymentState() { return mDeploymentState; }
	public void setDeploymentState(String pDeploymentState) { mDeploymentState = pDeploymentState; }

	/**
	 * Name of the no-argument method to invoke on the object; if not set, no method is returned
	 */
	private String mMethodName;
	private Method mMethod;
	/**
	 * The method is looked up again on every call, as a public no-parameter method on the object's
	 * runtime class. With a method name set, a null object throws NullPointerException.
	 */
	public Method getMethod() throws SecurityException, NoSuchMethodException { 
		if(getMethodName() != null) {
			return getObject().getClass().getMethod(getMethodName(), (Class[])null);
		}
		// Returned whenever no method name is set.
		return null; 
	}
	public String getMethodName() { return mMethodName; }
	public void setMethodName(String pMethodName) { mMethodName = pMethodName; }
	
	private Object mObject;
	public Object getObject() { return mObject; }
	public void setObject(Object pObject) { mObject = pObject; }

	private Repository mRepository;
	public Repository getRepository() { return mRepository; }
	public void setRepository(Repository pRepository) { mRepository = pRepository; }

	private String[] mItemTypes;
	public String[] getItemTypes() { return mItemTypes; }
	public void setItemTypes(String[] pItemTypes) { mItemTypes = pItemTypes; }
	
	/**
	 * False by default, so invocation errors are only logged unless this is set.
	 */
	private boolean mFailDeploymentOnInvocationError;
	public boolean isFailDeploymentOnInvocationError() { return mFailDeploymentOnInvocationError; }
	public void setFailDeploymentOnInvocationError(
			boolean pFailDeploymentOnInvocationError) {
		mFailDeploymentOnInvocationError = pFailDeploymentOnInvocationError;
	}
	
	

	/**
	 * By default, true.
	 * If false, policy will not be invoked by the DeploymentMethodInvocationService
	 */
	private boolean mActive = true;
	public boolean isActive() {
		return mActive;
	}
	public void setActive(boolean pActive) {
		mActive = pActive;
	}

	/**
	 * Arguments are not supported; the method is invoked without arguments.
	 */
	public Object[] getArguments(DeploymentEvent pEvent) {
		// Method.invoke accepts a null argument array as no arguments for a zero-parameter method.
		return null;
	}

}
