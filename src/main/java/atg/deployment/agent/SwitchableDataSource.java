package atg.deployment.agent;

import atg.nucleus.GenericService;
import atg.service.jdbc.SwitchingDataSource;

import java.util.Iterator;
import java.util.Set;

/**
 * This class wraps a SwitchingDataSource so that we can treat it
 * like a Switchable.
 *
 */
public class SwitchableDataSource extends GenericService implements Switchable
{

  public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/SwitchableDataSource.java#2 $$Change: 651448 $";

  //-------------------------------------
  // member variables
  //-------------------------------------

  SwitchingDataSource mDataSource;
  String[] mDataStoreNames;
  Object[] mDataStores;

  
  /**
   * Constructor
   */
  public SwitchableDataSource(SwitchingDataSource pDataSource) {
    mDataSource = pDataSource;

    // set up the data store names and data stores
    if ((mDataSource.getDataSources() == null) ||
        (mDataSource.getDataSources().isEmpty())) {
      // A null or empty map leaves both arrays null, so the staging name and staging store both
      // come back null.
      return;
    }

    // Only the first two keys in the map's iteration order are kept, and any further stores are
    // ignored. With a single store, slot 1 stays null.
    mDataStoreNames = new String[2];
    Set names = mDataSource.getDataSources().keySet();

    Iterator iterator = names.iterator();
    if (iterator.hasNext()) {
      mDataStoreNames[0] = (String)iterator.next();
    }

    if (iterator.hasNext()) {
      mDataStoreNames[1] = (String)iterator.next();
    }

    // Stores are fetched once here, so later changes to the map do not show up in these arrays.
    mDataStores = new Object[2];
    if (mDataStoreNames[0] != null) {
      mDataStores[0] = mDataSource.getDataSources().get(mDataStoreNames[0]);
    }

    if (mDataStoreNames[1] != null) {
      mDataStores[1] = mDataSource.getDataSources().get(mDataStoreNames[1]);
    }

  } // SwitchableDataSource()

  /**
   * Return the set of datastore names of the data stores registered in
   * our SwitchingDataSource.
   */
  public String[] getDataStoreNames() {
    // This is the internal array, so changes a caller makes to it also change what
    // getStagingDataStoreName returns.
    return mDataStoreNames;
  }

  /**
   * Return the data stores registered in
   * our SwitchingDataSource.
   */
  public Object[] getDataStores() {
    return mDataStores;
  }
  
  /**
   * Return the currently active data store's name.
   */
  @Override
  public String getLiveDataStoreName() {
    return mDataSource.getCurrentDataSourceName();
  }

  /**
   * Return the currently active data store
   */
  public Object getLiveDataStore() {
    return mDataSource.getCurrentDataSource();
  }
  
  /**
   * Return the name of the data store
   * other than the active one (for special stores -- 
   * e.g. the inactive one).
   */
  public String getStagingDataStoreName() {
    // NOTE: this code assumes there are only really 2 data stores hanging
    // off of our SwitchingDataSource!

    if (getDataStoreNames() == null) {
      return null;
    }

    // If slot 0 is not live, slot 0 counts as staging, even when the live name matches neither
    // slot.
    if (mDataStoreNames[0].equals(getLiveDataStoreName())) {
      return mDataStoreNames[1];
    }

    // otherwise
    return mDataStoreNames[0];
  }

  /**
   * Return the data store
   * other than the active one (for special stores -- 
   * e.g. the inactive one).
   */
  public Object getStagingDataStore() {

    if (getStagingDataStoreName() == null) {
      return null;
    }

    // This looks the store up in the map by name each time, rather than using the arrays built in
    // the constructor.
    return mDataSource.getDataSources().get(getStagingDataStoreName());
  }
  
  /**
   * Implementation of the Switchable interface method. This will
   * throw an exception if it fails.
   */
  @Override
  public void prepareSwitch() throws Exception {
    mDataSource.prepareNextDataSource(getStagingDataStoreName());
  }

  /**
   * Prepares the live data source again, undoing a previous prepareSwitch.
   * Though public, it is outside of the usual interfaces for switchables.
   */  
  public void revertPrepareSwitch() throws Exception {
    // Naming the live store as the next one replaces the choice made by prepareSwitch.
    mDataSource.prepareNextDataSource(getLiveDataStoreName());
  }

  /**
   * Implementation of the Switchable interface method. This will
   * throw an exception if it fails.
   */
  @Override
  public void performSwitch() throws Exception {
    mDataSource.performSwitch();
  }


} // SwitchableDataSource
