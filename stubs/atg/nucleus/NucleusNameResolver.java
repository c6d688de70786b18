// Stand-in for the application server host: resolves component names relative to a folder.
package atg.nucleus;

import atg.naming.NameContext;

/**
 * Resolves names for a component being configured; the configurations here copy values and
 * resolve no names.
 */
public class NucleusNameResolver
{
  public NucleusNameResolver(Nucleus pNucleus, NameContext pContext, boolean pCreate) {
  }
}
