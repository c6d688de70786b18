package atg.deployment.common;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the message patterns of RConstants and of the resource bundle
 * atg.deployment.common.Resources, and raises DeploymentExceptions with bundle messages.
 */
public class ResourceUtil {

  /** Name of the bundle holding the status and error messages. */
  public static final String BUNDLE_NAME = "atg.deployment.common.Resources";

  //-------------------------------------
  /**
   * Formats a MessageFormat pattern with the arguments. Whole numbers are printed plainly
   * (1401, not 1,401). Returns null for a null pattern; a pattern MessageFormat rejects is
   * returned with the arguments appended.
   */
  public static String format(String pPattern, Object... pArgs) {
    if (pPattern == null)
      return null;
    Object[] args = (pArgs == null) ? new Object[0] : (Object[]) pArgs.clone();
    for (int i = 0; i < args.length; i++) {
      if (args[i] instanceof Integer || args[i] instanceof Long ||
          args[i] instanceof Short || args[i] instanceof Byte)
        args[i] = String.valueOf(args[i]);
    }
    try {
      return MessageFormat.format(pPattern, args);
    } catch (IllegalArgumentException iae) {
      return pPattern + " " + Arrays.toString(args);
    }
  }

  //-------------------------------------
  /**
   * Returns the bundle text of the key, or the key itself when the bundle has no such key.
   * Returns null for a null key.
   */
  public static String getStringResource(String pKey) {
    return getStringResource(BUNDLE_NAME, pKey);
  }

  //-------------------------------------
  /** Returns the text of the key in the named bundle, or the key itself when it is missing. */
  static String getStringResource(String pBundleName, String pKey) {
    if (pKey == null)
      return null;
    try {
      return ResourceBundle.getBundle(pBundleName).getString(pKey);
    } catch (MissingResourceException mre) {
      return pKey;
    }
  }

  //-------------------------------------
  /**
   * Throws a DeploymentException with the formatted bundle message of the key, caused by the
   * given throwable. Never returns normally.
   */
  public static void exception(Throwable pCause, String pKey, Object... pArgs)
    throws DeploymentException {
    throw new DeploymentException(format(getStringResource(pKey), pArgs), pCause);
  }

  //-------------------------------------
  /**
   * Throws a DeploymentException with the formatted bundle message of the key. Never returns
   * normally.
   */
  public static void exception(String pKey, Object... pArgs)
    throws DeploymentException {
    throw new DeploymentException(BUNDLE_NAME, pKey, pArgs);
  }
}
