// Stand-in for the application server host: the description of one property of a dynamic bean.
package atg.beans;

/**
 * Describes one named property of a dynamic bean, such as a repository item.
 */
public class DynamicPropertyDescriptor
{
  String mName;

  public DynamicPropertyDescriptor(String pName) { mName = pName; }

  public String getName() { return mName; }
}
