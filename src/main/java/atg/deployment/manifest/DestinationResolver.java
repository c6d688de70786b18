package atg.deployment.manifest;

import atg.adapter.gsa.GSARepository;
import atg.vfs.VirtualFileSystem;

/**
 * Maps the Nucleus path a manifest names to the destination an operation is applied to.
 * A null answer means the destination is not this agent's, and its operations are skipped.
 */
public interface DestinationResolver
{
  /** Returns the repository to apply to for the given path, or null. */
  public GSARepository resolveRepository(String pPath)
    throws ManifestException;

  /** Returns the file system to apply to for the given path, or null. */
  public VirtualFileSystem resolveVFS(String pPath)
    throws ManifestException;
}
