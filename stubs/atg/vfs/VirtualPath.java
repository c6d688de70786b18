// Stand-in for the application server host: the path of a file in a virtual file system.
package atg.vfs;

import java.util.ArrayList;
import java.util.List;

/**
 * A path made of elements, relative to the root of a virtual file system. No elements names the
 * root itself.
 */
public class VirtualPath
{
  String[] mElements;

  /** Takes pLength elements of pElements, starting at pOffset. */
  public VirtualPath(String[] pElements, int pOffset, int pLength) {
    mElements = new String[pLength];
    System.arraycopy(pElements, pOffset, mElements, 0, pLength);
  }

  /** Parses a "/" separated path; empty and "." elements are dropped. */
  public VirtualPath(String pPath) {
    List elements = new ArrayList();
    if (pPath != null) {
      String[] parts = pPath.split("/");
      for (int i = 0; i < parts.length; i++) {
        if (parts[i].length() > 0 && !parts[i].equals("."))
          elements.add(parts[i]);
      }
    }
    mElements = (String[]) elements.toArray(new String[elements.size()]);
  }

  /** Returns a copy of the elements. */
  public String[] getElements() {
    return (String[]) mElements.clone();
  }

  /** Returns the path of the named child of this path. */
  public VirtualPath getChild(String pName) {
    String[] elements = new String[mElements.length + 1];
    System.arraycopy(mElements, 0, elements, 0, mElements.length);
    elements[mElements.length] = pName;
    return new VirtualPath(elements, 0, elements.length);
  }

  /** Returns the path as "/a/b", or "/" for the root. */
  public String toString() {
    if (mElements.length == 0) return "/";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < mElements.length; i++)
      b.append('/').append(mElements[i]);
    return b.toString();
  }
}
