// Stand-in for the application server host: helpers for virtual files.
package atg.vfs;

/**
 * Operations on whole trees of virtual files.
 */
public class VirtualFileUtils
{
  /**
   * Deletes the file, or the folder with everything under it. Returns true when nothing is left.
   */
  public static boolean deleteAll(VirtualFile pFile) {
    if (pFile.isDirectory()) {
      String[] names = pFile.list();
      for (int i = 0; i < names.length; i++)
        deleteAll(pFile.getChild(names[i]));
    }
    if (pFile.exists())
      pFile.delete();
    return !pFile.exists();
  }
}
