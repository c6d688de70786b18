// Stand-in for the application server host: a virtual file system that journals its changes.
package atg.vfs.journal;

import atg.vfs.VirtualFileSystem;

/**
 * A virtual file system that records its changes in a journal.
 */
public interface JournalingFileSystem extends VirtualFileSystem
{
  public Journal getJournal();
}
