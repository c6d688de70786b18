// Stand-in for the application server host: a map property of named components.
package atg.nucleus;

import java.util.LinkedHashMap;

/**
 * Named components in the order they were configured.
 */
public class ServiceMap extends LinkedHashMap
{
}
