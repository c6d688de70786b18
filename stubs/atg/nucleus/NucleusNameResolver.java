// Stand-in for the application server host: resolves component names relative to a folder.
package atg.nucleus;

import atg.naming.NameContext;

/**
 * Resolves names for a component being configured.
 */
public class NucleusNameResolver
{
  Nucleus mNucleus;
  NameContext mContext;
  boolean mCreate;

  public NucleusNameResolver(Nucleus pNucleus, NameContext pContext, boolean pCreate) {
    mNucleus = pNucleus;
    mContext = pContext;
    mCreate = pCreate;
  }

  /** Resolves an absolute name, or a name relative to the folder. */
  public Object resolveName(String pName) {
    if (pName.startsWith("/"))
      return mNucleus.resolveName(pName, mCreate);
    return mContext.getElement(pName);
  }
}
