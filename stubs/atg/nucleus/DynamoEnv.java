// Stand-in for the application server host: the host's environment settings, read from system properties.
package atg.nucleus;

import java.io.File;

/**
 * The host's data directory and settings.
 */
public class DynamoEnv
{
  /** The data directory: system property atg.dynamo.data-dir, default ./data. */
  public static File getDataDir() {
    return new File(System.getProperty("atg.dynamo.data-dir", "data"));
  }

  /** A setting of the host. */
  public static String getProperty(String pName) {
    return System.getProperty(pName);
  }
}
