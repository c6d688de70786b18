// Stand-in for the application server host: a file system component that journals its changes.
package atg.vfs.journal;

/**
 * A file system component that records its changes in a journal.
 */
public interface JournalingFileSystemService
{
  public Journal getJournal();
}
