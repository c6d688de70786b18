/*
 * Server-side RMI dispatch for an RMIClientAgentTransport: dispatch turns an incoming call into
 * one of five operations, reads any argument from the call's input stream, invokes the matching
 * method on the target object and writes the result to the call's result stream. Operation numbers
 * are positions in the operations array, which getOperations hands out as a copy.
 */
package atg.deployment.agent;

///
/// <p>Server-side skeleton that dispatches remote calls to an
/// RMIClientAgentTransport.

public
  final class RMIClientAgentTransport_Skel implements java.rmi.server.Skeleton
{
  /**
   * Order matters: each entry's index is the operation number that the hash mapping and the switch
   * in dispatch use.
   */
  private static final java.rmi.server.Operation[] operations = {
          new java.rmi.server.Operation("java.util.Collection getAllClusterStatus()"),
          new java.rmi.server.Operation("int getState()"),
          new java.rmi.server.Operation("atg.deployment.common.Status getStatus()"),
          new java.rmi.server.Operation("atg.deployment.common.Status getStatus(java.lang.String)"),
          new java.rmi.server.Operation("atg.deployment.common.Status sendCommand(java.util.Map)")
        };
  
  ///
  /// Hash of the remote interface
  private static final long interfaceHash = -2239048989059204062L;
  
  /**
   * A negative opnum means the caller names the method by its per-method hash; a non-negative
   * opnum is a direct index that is accepted only with the matching interface hash.
   */
  public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
    throws java.lang.Exception
  {
    if (opnum < 0) {
      // Each method hash selects the operation at the same index, so the first hash resolves to
      // opnum 0, getAllClusterStatus.
      if (hash == 4561599252694944825L) {
        opnum = 0;
      } else if (hash == 905183520575560769L) {
        opnum = 1;
      } else if (hash == 2477242799687408966L) {
        opnum = 2;
      } else if (hash == -5917577893817105499L) {
        opnum = 3;
      } else if (hash == -2459593245663868294L) {
        opnum = 4;
      } else {
        throw new java.rmi.UnmarshalException("invalid method hash");
      }
    } else {
      // This check rejects a caller whose view of the remote interface differs from this
      // skeleton's, before any index is trusted.
      if (hash != interfaceHash) {
        throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
      }
    }
    
    // The cast throws ClassCastException if obj is not an RMIClientAgentTransport.
    RMIClientAgentTransport server = (RMIClientAgentTransport) obj;
    switch (opnum) {
      case 0:
      {
        // No arguments are expected, so the input is released before the method runs; exceptions
        // thrown by the server method leave dispatch unwrapped.
        call.releaseInputStream();
        java.util.Collection $result = server.getAllClusterStatus();
        try {
          // Passing true marks the reply as a normal return rather than an exception.
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException("error marshalling return", e);
        }
        break;
      }
        
      case 1:
      {
        call.releaseInputStream();
        int $result = server.getState();
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          // The primitive is written with writeInt, not boxed, so the reader must use the matching
          // readInt.
          out.writeInt($result);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException("error marshalling return", e);
        }
        break;
      }
        
      case 2:
      {
        call.releaseInputStream();
        atg.deployment.common.Status $result = server.getStatus();
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException("error marshalling return", e);
        }
        break;
      }
        
      case 3:
      {
        java.lang.String $param_String_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String) in.readObject();
        } catch (java.io.IOException e) {
          throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
        } finally {
          // The input is released in finally so it is freed even when reading the argument fails,
          // and always before the server method runs.
          call.releaseInputStream();
        }
        atg.deployment.common.Status $result = server.getStatus($param_String_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException("error marshalling return", e);
        }
        break;
      }
        
      case 4:
      {
        java.util.Map $param_Map_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Map_1 = (java.util.Map) in.readObject();
        } catch (java.io.IOException e) {
          throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        atg.deployment.common.Status $result = server.sendCommand($param_Map_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new java.rmi.MarshalException("error marshalling return", e);
        }
        break;
      }
        
      default:
        // Reached when a direct opnum above 4 arrives with a matching interface hash.
        throw new java.rmi.UnmarshalException("invalid method number");
    }
  }
  
  public java.rmi.server.Operation[] getOperations() {
    // Cloning keeps callers from changing the shared static array; the Operation objects
    // themselves are shared.
    return operations.clone();
  }

}
