// Stand-in for the application server host: the journal of a journaling file system.
package atg.vfs.journal;

/**
 * A record of pending file operations of a journaling file system.
 */
public interface Journal
{
  /** Drops every entry. */
  public void clear() throws JournalException;

  /** Opens the journal for new entries. */
  public void open() throws JournalException;
}
