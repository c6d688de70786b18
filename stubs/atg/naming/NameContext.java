// Stand-in for the application server host: a folder of named components in the component container.
package atg.naming;

/**
 * A folder of named components.
 */
public interface NameContext
{
  /** Binds the element under this folder; a service gets the name. */
  public void putElement(String pName, Object pElement);

  /** Unbinds the element of that name. */
  public void removeElement(String pName);
}
