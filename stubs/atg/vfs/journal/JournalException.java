// Stand-in for the application server host: the failure of a file system journal.
package atg.vfs.journal;

/**
 * Thrown when a journal cannot be read or written.
 */
public class JournalException extends Exception
{
}
