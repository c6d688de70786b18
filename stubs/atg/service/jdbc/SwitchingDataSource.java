// Stand-in for the application server host: a data source that switches between named data sources.
package atg.service.jdbc;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.nucleus.ServiceMap;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource over a map of named data sources, one of which is current: at first the first of
 * the map. Connections come from the current one.
 * prepareNextDataSource names the next one and performSwitch makes it current.
 */
public class SwitchingDataSource extends GenericService implements DataSource
{
  ServiceMap mDataSources;
  String mCurrentDataSourceName;
  String mNextDataSourceName;

  /** The data sources by name, in their configured order. */
  public ServiceMap getDataSources() { return mDataSources; }
  public void setDataSources(ServiceMap pDataSources) { mDataSources = pDataSources; }

  public void doStartService() throws ServiceException {
    if (mDataSources == null || mDataSources.isEmpty())
      throw new ServiceException("switching data source " + getAbsoluteName() + " has no dataSources");
    getCurrentDataSourceName();
  }

  /** The name of the current data source. */
  public synchronized String getCurrentDataSourceName() {
    if (mCurrentDataSourceName == null && mDataSources != null && !mDataSources.isEmpty())
      mCurrentDataSourceName = (String) mDataSources.keySet().iterator().next();
    return mCurrentDataSourceName;
  }

  /** The current data source. */
  public synchronized DataSource getCurrentDataSource() {
    String name = getCurrentDataSourceName();
    return name == null ? null : (DataSource) mDataSources.get(name);
  }

  /** Names the data source that performSwitch makes current; an unknown name is an error. */
  public synchronized void prepareNextDataSource(String pName) {
    if (pName == null || mDataSources == null || !mDataSources.containsKey(pName))
      throw new IllegalArgumentException("no data source " + pName + " in switching data source " + getAbsoluteName());
    mNextDataSourceName = pName;
    if (isLoggingDebug())
      logDebug("prepared data source " + pName);
  }

  /** Makes the prepared data source current; without a prepared one it is an error. */
  public synchronized void performSwitch() {
    if (mNextDataSourceName == null)
      throw new IllegalStateException("no data source prepared in switching data source " + getAbsoluteName());
    String previous = getCurrentDataSourceName();
    mCurrentDataSourceName = mNextDataSourceName;
    mNextDataSourceName = null;
    if (isLoggingInfo())
      logInfo("switched from data source " + previous + " to " + mCurrentDataSourceName);
  }

  DataSource current() throws SQLException {
    DataSource current = getCurrentDataSource();
    if (current == null)
      throw new SQLException("switching data source " + getAbsoluteName() + " has no data source");
    return current;
  }

  //-------------------------------------
  // DataSource, handed to the current data source
  //-------------------------------------
  public Connection getConnection() throws SQLException { return current().getConnection(); }

  public Connection getConnection(String pUser, String pPassword) throws SQLException {
    return current().getConnection(pUser, pPassword);
  }

  public PrintWriter getLogWriter() throws SQLException { return current().getLogWriter(); }
  public void setLogWriter(PrintWriter pWriter) throws SQLException { current().setLogWriter(pWriter); }
  public int getLoginTimeout() throws SQLException { return current().getLoginTimeout(); }
  public void setLoginTimeout(int pSeconds) throws SQLException { current().setLoginTimeout(pSeconds); }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  public <T> T unwrap(Class<T> pClass) throws SQLException {
    if (pClass.isInstance(this))
      return pClass.cast(this);
    return current().unwrap(pClass);
  }

  public boolean isWrapperFor(Class<?> pClass) throws SQLException {
    return pClass.isInstance(this) || current().isWrapperFor(pClass);
  }
}
