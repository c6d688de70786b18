/*
 * Registers test policies on the host's method invocation service, drives the agent with real
 * commands or forced state changes (1001), and counts how often each policy's target ran. Policies
 * are matched by state name, active flag, repository and item types. The affected types sent with
 * 402 decide which APPLY_COMPLETE policies fire. A failing target is either only logged or, when
 * its policy asks, interrupts the deployment unless the apply is marked committed.
 */
package atg.deployment.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.deployment.common.Status;
import atg.deployment.example.AgentHost;
import atg.repository.Repository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * J10: the host's DeploymentMethodInvocationService, as the agent's listener, runs test policies on the
 * states that real commands reach.
 */
public class MethodInvocationPolicyTest extends HostTestCase
{
  /** What the test policies call: counts the calls. */
  public static class Target {
    public int mCalls;
    public int mFails;
    public void call() { mCalls++; }
    /**
     * mFails is incremented before the throw, so it counts every attempt even when the exception
     * stops the remaining policies.
     */
    public void fail() { mFails++; throw new IllegalStateException("policy method failed"); }
  }

  static DeploymentMethodInvocationPolicyImpl policy(String pState, Target pTarget, String pMethod) {
    DeploymentMethodInvocationPolicyImpl p = new DeploymentMethodInvocationPolicyImpl();
    p.setDeploymentState(pState);
    p.setObject(pTarget);
    p.setMethodName(pMethod);
    return p;
  }

  DeploymentMethodInvocationPolicyImpl policy(Target pTarget, String pRepository, String... pTypes) {
    DeploymentMethodInvocationPolicyImpl p = policy("APPLY_COMPLETE", pTarget, "call");
    p.setRepository((Repository) mHost.getNucleus().resolveName(pRepository));
    // No types are passed as null; the "any" policy set up this way fires for a product change.
    p.setItemTypes(pTypes.length == 0 ? null : pTypes);
    return p;
  }

  void setPolicies(DeploymentMethodInvocationPolicy... pPolicies) {
    ((DeploymentMethodInvocationService) mHost.getNucleus().resolveName("/atg/epub/DeploymentMethodInvocationService"))
      .setDeploymentMethodInvocationPolicies(pPolicies);
  }

  /** Prepares an online full deployment of the catalog, the agent responsible for all repositories. */
  Status prepare(Object... pMore) throws Exception {
    // Only REPOSITORY is this agent's principal, and only the catalog is a destination. Extra
    // pairs go after these defaults and replace them.
    Object[] base = { "DPLY_CMD_PROTOCOL_VERSION", "Hydra", "DPLY_CMD_TYPE", 1, "DPLY_CMD_MODE", 10,
      "DPLY_CMD_RESUME", false, "DPLY_CMD_ROLLBACK", false, "DPLY_CMD_ONEOFF", false, "DPLY_CMD_TX_SIZE", 10,
      "DPLY_CMD_PRINCIPAL", new String[] { "REPOSITORY" },
      "DPLY_CMD_ASSET_DESTINATIONS", new HashSet(Arrays.asList(AgentHost.CATALOG)) };
    Object[] all = Arrays.copyOf(base, base.length + pMore.length);
    System.arraycopy(pMore, 0, all, base.length, pMore.length);
    return send(301, all);
  }

  Status setState(int pState) throws Exception {
    // Forcing the state fires the policies registered for the state that is reached.
    return send(1001, "DPLY_CMD_SET_AGENT_STATUS", pState);
  }

  @Test
  public void invokedOnItsStateWhenActive() throws Exception {
    Target locked = new Target(), prepared = new Target(), inactive = new Target();
    DeploymentMethodInvocationPolicyImpl off = policy("LOCKED", inactive, "call");
    off.setActive(false);
    setPolicies(off, policy("LOCKED", locked, "call"), policy("PREPARED", prepared, "call"));
    // Locking runs the active LOCKED policy once; the inactive one is skipped, and the PREPARED
    // one waits for prepare.
    assertEquals(202, send(201).getState());
    assertEquals(1, locked.mCalls);
    assertEquals(0, prepared.mCalls);
    assertEquals(302, prepare().getState());
    assertEquals(1, locked.mCalls);
    assertEquals(1, prepared.mCalls);
    assertEquals(0, inactive.mCalls);
  }

  @Test
  public void filteredByRepositoryAndItemTypes() throws Exception {
    Target any = new Target(), product = new Target(), category = new Target(), user = new Target();
    setPolicies(policy(any, AgentHost.CATALOG), policy(product, AgentHost.CATALOG, "category", "product"),
      policy(category, AgentHost.CATALOG, "category"), policy(user, AgentHost.PROFILES, "user"));
    send(201);
    prepare();
    Map types = new HashMap();
    types.put(AgentHost.CATALOG, new HashSet(Arrays.asList("product")));
    send(402, "DPLY_CMD_AFFECTED_TYPES", types);
    assertEquals(703, setState(703).getState());
    // With only product affected, "any" and product fire and category does not; user stays at 0
    // because profiles were not in the affected types.
    assertEquals(1, any.mCalls);
    assertEquals(1, product.mCalls);
    assertEquals(0, category.mCalls);
    assertEquals("profiles not deployed", 0, user.mCalls);

    // catalog excluded: not this agent's; profiles deployed through the secured wrapper's path
    prepare("DPLY_CMD_EXCLUDE_ASSET ", new String[] { AgentHost.CATALOG });
    types.put(AgentHost.SECURED_PROFILES, new HashSet(Arrays.asList("user")));
    send(402, "DPLY_CMD_AFFECTED_TYPES", types);
    setState(703);
    // "any" stays at 1 because the catalog is excluded from this agent, while the user policy
    // fires through the wrapper path.
    assertEquals(1, any.mCalls);
    assertEquals(1, user.mCalls);
  }

  @Test
  public void failingMethodInterruptsUncommittedDeployment() throws Exception {
    Target t = new Target();
    DeploymentMethodInvocationPolicyImpl fail = policy("APPLY_COMPLETE", t, "fail");
    setPolicies(fail, policy("APPLY_COMPLETE", t, "call"));
    send(201);
    assertEquals("not asked to fail: logged only", 703, setState(703).getState());
    assertEquals(1, t.mFails);
    assertEquals(1, t.mCalls);

    // From here the failing policy interrupts the deployment, and the call policy after it in the
    // array is skipped.
    fail.setFailDeploymentOnInvocationError(true);
    setState(702);
    Status s = setState(703);
    assertEquals(3, s.getState());
    assertEquals("DEPLOYMENT_INTERRUPTED", s.getErrorMsgResourceKey());
    // The error message names the service whose policy failed.
    assertTrue(s.getErrorMessage(), s.getErrorMessage().contains("/atg/epub/DeploymentMethodInvocationService"));
    assertEquals(2, t.mFails);
    assertEquals("later policies skipped", 1, t.mCalls);

    // committed: the event is not interruptable, the failure only logged
    send(1001, "DPLY_CMD_ACTIVE_APPLY_COMMITTED", true);
    // With the apply marked committed, the same failure is only counted, and the later policy runs
    // again.
    assertEquals(703, setState(703).getState());
    assertEquals(3, t.mFails);
    assertEquals(2, t.mCalls);
  }
}
