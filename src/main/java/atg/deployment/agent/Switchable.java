package atg.deployment.agent;

/**
 * A data store that has a live and a staging side, and can be switched so that the staging side
 * becomes live.
 */
public interface Switchable
{
  /** Returns the name of the data store that is live now. */
  public String getLiveDataStoreName();

  /** Prepares the staging data store to become live at the next switch. */
  public void prepareSwitch() throws Exception;

  /** Makes the prepared data store live. */
  public void performSwitch() throws Exception;
}
