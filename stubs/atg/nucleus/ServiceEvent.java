// Stand-in for the application server host: the event that starts a component.
package atg.nucleus;

/**
 * Tells a component it is being started, by whom, in which container and with which configuration.
 */
public class ServiceEvent
{
  public ServiceEvent(Object pSource, Object pService, Nucleus pNucleus, Configuration pConfiguration) {
  }
}
