/*
 * Exercises the agent's RMI transport in two ways: through the registry stub the base class looks
 * up, and by calling the skeleton's dispatch directly. The direct path uses Call, a hand-made
 * RemoteCall that serializes the arguments into an input stream and captures what the skeleton
 * writes back. hash computes the per-method hash that selects an operation when the operation
 * number is -1.
 */
package atg.deployment.agent;

import static org.junit.Assert.*;

import atg.deployment.common.ClusterStatus;
import atg.deployment.common.RMIAgentTransport;
import atg.deployment.common.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.rmi.UnmarshalException;
import java.rmi.server.RemoteCall;
import java.rmi.server.SkeletonMismatchException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Remote access (J12): the transport over RMI and the skeleton's dispatch. */
public class RMITransportTest extends HostTestCase
{
  /** A remote call that feeds the arguments and keeps the result. */
  static class Call implements RemoteCall {
    ObjectInputStream mIn;
    ByteArrayOutputStream mResult = new ByteArrayOutputStream();
    ObjectOutputStream mOut;

    Call(Object... pArgs) throws Exception {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ObjectOutputStream o = new ObjectOutputStream(b);
      for (Object a : pArgs)
        o.writeObject(a);
      o.close();
      // Arguments are written in order, and the skeleton reads them back in that same order.
      mIn = new ObjectInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    public ObjectInput getInputStream() { return mIn; }
    public ObjectOutput getResultStream(boolean pSuccess) throws java.io.IOException {
      // Each dispatch opens one result stream over mResult; result() reads that stream back.
      return mOut = new ObjectOutputStream(mResult);
    }
    public ObjectOutput getOutputStream() { throw new UnsupportedOperationException(); }
    public void releaseOutputStream() {}
    public void releaseInputStream() {}
    public void executeCall() {}
    public void done() {}

    ObjectInputStream result() throws Exception {
      // The flush is needed because ObjectOutputStream buffers block data, so readInt or
      // readObject would otherwise find nothing.
      mOut.flush();
      return new ObjectInputStream(new ByteArrayInputStream(mResult.toByteArray()));
    }
  }

  /** The RMI method hash: the first 8 bytes (little-endian) of the SHA-1 of name and descriptor. */
  static long hash(Method pMethod) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // writeUTF prefixes a two-byte length, and that prefix is part of the hashed input. For
    // example, the text for getState is "getState()I".
    new DataOutputStream(b).writeUTF(pMethod.getName() +
      MethodType.methodType(pMethod.getReturnType(), pMethod.getParameterTypes()).toMethodDescriptorString());
    byte[] d = MessageDigest.getInstance("SHA-1").digest(b.toByteArray());
    long h = 0;
    for (int i = 0; i < 8; i++)
      h += (long) (d[i] & 0xFF) << (i * 8);
    return h;
  }

  RMIClientAgentTransport server() {
    return (RMIClientAgentTransport) mHost.getNucleus().resolveName("/atg/epub/RMIClientAgentTransport");
  }

  /** Dispatches a method of the remote interface by its hash and returns the result stream. */
  ObjectInputStream dispatch(String pName, Class[] pParams, Object... pArgs) throws Exception {
    Call call = new Call(pArgs);
    // Operation -1 makes the skeleton choose the method by the given hash.
    new RMIClientAgentTransport_Skel().dispatch(server(), call, -1, hash(RMIAgentTransport.class.getMethod(pName, pParams)));
    return call.result();
  }

  @Test
  public void commandFailingInTheAgentStillAnswersTheStatus() throws Exception {
    // a lock packet without the recovering flag fails inside the agent
    Status s = send(201, "DPLY_CMD_RECOVERING", null);
    // The agent's failure comes back as a status in state 1 with no deployment id rather than as a
    // remote exception, and the next lock still succeeds.
    assertEquals(1, s.getState());
    assertNull(s.getDeploymentID());
    assertEquals(202, send(201).getState());
  }

  @Test
  public void skeletonDispatchesEachOperation() throws Exception {
    Map packet = new HashMap();
    packet.put("DPLY_CMD_COMMAND", 201);
    packet.put("DPLY_CMD_DEPLOYMENT_ID", "d1");
    packet.put("DPLY_CMD_CLUSTER_ID", "c1");
    packet.put("DPLY_CMD_RECOVERING", Boolean.FALSE);
    Class[] none = {};
    Status s = (Status) dispatch("sendCommand", new Class[] { Map.class }, packet).readObject();
    assertEquals(202, s.getState());
    assertEquals(202, dispatch("getState", none).readInt());
    assertEquals("d1", ((Status) dispatch("getStatus", none).readObject()).getDeploymentID());
    // Asking for cluster c2 gives a status for c2 that still carries deployment d1.
    s = (Status) dispatch("getStatus", new Class[] { String.class }, "c2").readObject();
    assertEquals("c2", s.getClusterStatus().getClusterID());
    assertEquals("d1", s.getDeploymentID());
    Collection all = (Collection) dispatch("getAllClusterStatus", none).readObject();
    // Two cluster statuses are expected: c1 at state 2 and the other at state 1.
    assertEquals(2, all.size());
    for (Object c : all)
      assertEquals(((ClusterStatus) c).getClusterID().equals("c1") ? 2 : 1, ((ClusterStatus) c).getClusterState());

    // by operation number with the interface hash; a wrong hash or number is refused
    Call call = new Call();
    // With an operation number, the interface hash is passed instead of a method hash; operation 1
    // answers the state, 202 after the lock.
    new RMIClientAgentTransport_Skel().dispatch(server(), call, 1, -2239048989059204062L);
    assertEquals(202, call.result().readInt());
    try {
      new RMIClientAgentTransport_Skel().dispatch(server(), new Call(), 1, 1L);
      fail();
    } catch (SkeletonMismatchException e) {
    }
    // Each pair is an operation number and a hash: -1 with a hash no method has, and operation 5
    // with the right interface hash, must both raise UnmarshalException.
    long[][] refused = { { -1, 1L }, { 5, -2239048989059204062L } };
    for (int i = 0; i < refused.length; i++) {
      try {
        new RMIClientAgentTransport_Skel().dispatch(server(), new Call(), (int) refused[i][0], refused[i][1]);
        fail();
      } catch (UnmarshalException e) {
      }
    }
  }
}
