// Stand-in for the application server host: the hook the host runs for a module before it starts it.
package atg.applauncher.initializer;

/**
 * Runs once for a module before its components start.
 */
public interface Initializer
{
  public void initialize();
}
