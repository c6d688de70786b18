// Stand-in for the application server host: the generic SQL repository, keeping its items in one JDBC table.
package atg.adapter.gsa;

import atg.adapter.secure.GenericSecuredRepository;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.service.jdbc.SwitchingDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * A repository that keeps its items in the table GSA_ITEM of its data source (made at start
 * when missing): columns REPOSITORY, DESCRIPTOR, ITEM_ID, PROPERTY, PROP_VALUE, one row per
 * item with PROPERTY "*" and one row per set property (a reference holds the referenced id).
 * Rows are keyed by repositoryName, by default the absolute name at start (a shadow copies it).
 * <p>
 * The item descriptors come from the definition property: descriptors separated by ';', each
 * <code>name=property,property,...</code>; <code>property:descriptor</code> refers to an item of
 * that descriptor of this repository, <code>property:/path/To/Repository#descriptor</code> to an
 * item of another repository, resolved in Nucleus at start. Example:
 * <code>product=name,price,category:category;category=name,parent:category</code>.
 * <p>
 * Within an active transaction of the transactionManager the work is done on one connection per
 * transaction, committed as the transaction commits and rolled back otherwise; without one,
 * each statement commits. Items read are cached; invalidateCaches() empties the cache, and with
 * cacheSwitchHot over a SwitchingDataSource the cache is dropped once its current data source changes.
 */
public class GSARepository extends RepositoryImpl implements MutableRepository
{
  /** The table holding the items. */
  public static final String TABLE = "GSA_ITEM";
  /** The PROPERTY of the row that says an item exists. */
  static final String ITEM_ROW = "*";

  static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE
    + " (REPOSITORY VARCHAR(255) NOT NULL, DESCRIPTOR VARCHAR(255) NOT NULL, ITEM_ID VARCHAR(255) NOT NULL,"
    + " PROPERTY VARCHAR(255) NOT NULL, PROP_VALUE VARCHAR(1000000),"
    + " PRIMARY KEY (REPOSITORY, DESCRIPTOR, ITEM_ID, PROPERTY))";
  static final String SQL_SELECT_ITEM = "SELECT PROPERTY, PROP_VALUE FROM " + TABLE
    + " WHERE REPOSITORY = ? AND DESCRIPTOR = ? AND ITEM_ID = ?";
  static final String SQL_SELECT_DESCRIPTOR = "SELECT ITEM_ID, PROPERTY, PROP_VALUE FROM " + TABLE
    + " WHERE REPOSITORY = ? AND DESCRIPTOR = ? ORDER BY ITEM_ID";
  static final String SQL_SELECT_IDS = "SELECT DESCRIPTOR, ITEM_ID FROM " + TABLE
    + " WHERE REPOSITORY = ? AND PROPERTY = ?";
  static final String SQL_INSERT = "INSERT INTO " + TABLE
    + " (REPOSITORY, DESCRIPTOR, ITEM_ID, PROPERTY, PROP_VALUE) VALUES (?, ?, ?, ?, ?)";
  static final String SQL_DELETE_PROPERTIES = "DELETE FROM " + TABLE
    + " WHERE REPOSITORY = ? AND DESCRIPTOR = ? AND ITEM_ID = ? AND PROPERTY <> ?";
  static final String SQL_DELETE_ITEM = "DELETE FROM " + TABLE
    + " WHERE REPOSITORY = ? AND DESCRIPTOR = ? AND ITEM_ID = ?";
  static final String SQL_DELETE_ALL = "DELETE FROM " + TABLE + " WHERE REPOSITORY = ?";

  //-------------------------------------
  // properties (copied when the repository is cloned)
  //-------------------------------------
  DataSource mDataSource;
  TransactionManager mTransactionManager;
  String mDefinition;
  boolean mCacheSwitchHot;
  String mRepositoryName;

  public DataSource getDataSource() { return mDataSource; }
  public void setDataSource(DataSource pDataSource) { mDataSource = pDataSource; }

  public TransactionManager getTransactionManager() { return mTransactionManager; }
  public void setTransactionManager(TransactionManager pTransactionManager) { mTransactionManager = pTransactionManager; }

  /** The item descriptors, see the class comment. */
  public String getDefinition() { return mDefinition; }
  public void setDefinition(String pDefinition) { mDefinition = pDefinition; }

  /** When true and the data source is a SwitchingDataSource, a switch drops the cache. */
  public void setCacheSwitchHot(boolean pCacheSwitchHot) { mCacheSwitchHot = pCacheSwitchHot; }

  /** The key of this repository's rows; set to the absolute name at start when unset. */
  public String getRepositoryName() { return mRepositoryName; }
  public void setRepositoryName(String pRepositoryName) { mRepositoryName = pRepositoryName; }

  //-------------------------------------
  // per instance state (no bean properties)
  //-------------------------------------
  volatile Map<String, GSAItemDescriptor> mItemDescriptors = Collections.emptyMap();
  final Map<String, Map<String, String>> mItemCache = new ConcurrentHashMap<String, Map<String, String>>();
  /** One connection per transaction and database, shared by every repository on it (shadows too). */
  static final Map<List<Object>, ConnectionSynchronization> sTransactionConnections = new HashMap<List<Object>, ConnectionSynchronization>();
  Object mCacheDataSource;

  //-------------------------------------
  // life cycle
  //-------------------------------------

  /** Builds the item descriptors and makes the table where missing. */
  public void doStartService() throws ServiceException {
    if (mRepositoryName == null)
      mRepositoryName = getAbsoluteName();
    if (mDataSource == null)
      throw new ServiceException("repository " + mRepositoryName + " has no dataSource");
    mItemCache.clear();
    mItemDescriptors = parseDefinition();
    createTable();
    mCacheDataSource = currentDataSource();
  }

  public void doStopService() throws ServiceException {
    mItemCache.clear();
  }

  /**
   * Builds the item descriptors of the definition; references to another repository are
   * resolved in Nucleus.
   */
  Map<String, GSAItemDescriptor> parseDefinition() throws ServiceException {
    Map<String, GSAItemDescriptor> descriptors = new LinkedHashMap<String, GSAItemDescriptor>();
    Map<RepositoryPropertyDescriptor, String> references = new LinkedHashMap<RepositoryPropertyDescriptor, String>();
    String definition = mDefinition == null ? "" : mDefinition;
    String[] parts = definition.split(";");
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i].trim();
      if (part.length() == 0)
        continue;
      int equals = part.indexOf('=');
      if (equals < 0)
        throw new ServiceException("no '=' in item descriptor definition '" + part + "' of " + mRepositoryName);
      String name = part.substring(0, equals).trim();
      GSAItemDescriptor descriptor = new GSAItemDescriptor(name, this);
      String[] properties = part.substring(equals + 1).split(",");
      for (int j = 0; j < properties.length; j++) {
        String property = properties[j].trim();
        if (property.length() == 0)
          continue;
        int colon = property.indexOf(':');
        String propertyName = colon < 0 ? property : property.substring(0, colon).trim();
        RepositoryPropertyDescriptor rpd = new RepositoryPropertyDescriptor(propertyName);
        descriptor.addProperty(rpd);
        if (colon >= 0)
          references.put(rpd, property.substring(colon + 1).trim());
      }
      descriptors.put(name, descriptor);
    }

    for (Map.Entry<RepositoryPropertyDescriptor, String> reference : references.entrySet()) {
      String target = reference.getValue();
      RepositoryItemDescriptor referred;
      if (target.startsWith("/")) {
        int hash = target.lastIndexOf('#');
        if (hash < 0)
          throw new ServiceException("no '#descriptor' in reference " + target + " of " + mRepositoryName);
        String path = target.substring(0, hash);
        Object component = Nucleus.getGlobalNucleus() == null ? null : Nucleus.getGlobalNucleus().resolveName(path);
        while (component instanceof GenericSecuredRepository)
          component = ((GenericSecuredRepository) component).getRepository();
        if (!(component instanceof Repository))
          throw new ServiceException("reference " + target + " of " + mRepositoryName + ": no repository at " + path);
        try {
          referred = ((Repository) component).getItemDescriptor(target.substring(hash + 1));
        }
        catch (RepositoryException e) {
          throw new ServiceException("reference " + target + " of " + mRepositoryName + ": " + e.getMessage(), e);
        }
      }
      else {
        referred = descriptors.get(target);
        if (referred == null)
          throw new ServiceException("reference " + target + " of " + mRepositoryName + ": no such item descriptor");
      }
      reference.getKey().setPropertyItemDescriptor(referred);
    }
    return descriptors;
  }

  /** Makes the table in the data source, or in each data source of a SwitchingDataSource. */
  void createTable() throws ServiceException {
    List<DataSource> sources = new ArrayList<DataSource>();
    if (mDataSource instanceof SwitchingDataSource && ((SwitchingDataSource) mDataSource).getDataSources() != null)
      sources.addAll(((SwitchingDataSource) mDataSource).getDataSources().values());
    else
      sources.add(mDataSource);
    for (DataSource source : sources) {
      try (Connection c = source.getConnection(); Statement s = c.createStatement()) {
        s.execute(SQL_CREATE);
        if (!c.getAutoCommit())
          c.commit();
      }
      catch (SQLException e) {
        throw new ServiceException("cannot make table " + TABLE + " for " + mRepositoryName, e);
      }
    }
  }

  //-------------------------------------
  // Repository
  //-------------------------------------

  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    return descriptor(pName);
  }

  public String[] getItemDescriptorNames() {
    return mItemDescriptors.keySet().toArray(new String[0]);
  }

  GSAItemDescriptor descriptor(String pName) throws RepositoryException {
    GSAItemDescriptor descriptor = mItemDescriptors.get(pName);
    if (descriptor == null)
      throw new RepositoryException("no item descriptor " + pName + " in repository " + mRepositoryName
                                    + (isRunning() ? "" : " (not started)"));
    return descriptor;
  }

  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    return getItemForUpdate(pId, pDescriptorName);
  }

  //-------------------------------------
  // MutableRepository
  //-------------------------------------

  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    descriptor(pDescriptorName);
    String id = pId == null ? UUID.randomUUID().toString() : pId;
    return new GSAItem(this, pDescriptorName, id, Collections.<String, String>emptyMap());
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    descriptor(pDescriptorName);
    if (pId == null)
      return null;
    Map<String, String> values = loadValues(pDescriptorName, pId);
    return values == null ? null : new GSAItem(this, pDescriptorName, pId, values);
  }

  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    final GSAItem item = ownItem(pItem);
    final Map<String, String> values = item.getValues();
    execute(new Work<Object>() {
      public Object run(Connection pConnection) throws SQLException, RepositoryException {
        if (readValues(pConnection, item.mItemDescriptorName, item.mRepositoryId) != null)
          throw new RepositoryException("item " + item.mItemDescriptorName + ":" + item.mRepositoryId
                                        + " already exists in " + mRepositoryName);
        insertRows(pConnection, item.mItemDescriptorName, item.mRepositoryId, values, true);
        return null;
      }
    });
    cache(item.mItemDescriptorName, item.mRepositoryId, values);
    descriptor(item.mItemDescriptorName).fireChanged(item.mRepositoryId);
    return item;
  }

  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    final GSAItem item = ownItem(pItem);
    final Map<String, String> values = item.getValues();
    execute(new Work<Object>() {
      public Object run(Connection pConnection) throws SQLException, RepositoryException {
        if (readValues(pConnection, item.mItemDescriptorName, item.mRepositoryId) == null)
          throw new RepositoryException("item " + item.mItemDescriptorName + ":" + item.mRepositoryId
                                        + " does not exist in " + mRepositoryName);
        try (PreparedStatement s = pConnection.prepareStatement(SQL_DELETE_PROPERTIES)) {
          s.setString(1, mRepositoryName);
          s.setString(2, item.mItemDescriptorName);
          s.setString(3, item.mRepositoryId);
          s.setString(4, ITEM_ROW);
          s.executeUpdate();
        }
        insertRows(pConnection, item.mItemDescriptorName, item.mRepositoryId, values, false);
        return null;
      }
    });
    cache(item.mItemDescriptorName, item.mRepositoryId, values);
    descriptor(item.mItemDescriptorName).fireChanged(item.mRepositoryId);
  }

  public void removeItem(final String pId, final String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor descriptor = descriptor(pDescriptorName);
    int count = execute(new Work<Integer>() {
      public Integer run(Connection pConnection) throws SQLException {
        try (PreparedStatement s = pConnection.prepareStatement(SQL_DELETE_ITEM)) {
          s.setString(1, mRepositoryName);
          s.setString(2, pDescriptorName);
          s.setString(3, pId);
          return s.executeUpdate();
        }
      }
    });
    mItemCache.remove(cacheKey(pDescriptorName, pId));
    if (count > 0)
      descriptor.fireChanged(pId);
  }

  /** The item as one of this repository's own. */
  GSAItem ownItem(MutableRepositoryItem pItem) throws RepositoryException {
    if (!(pItem instanceof GSAItem) || ((GSAItem) pItem).mRepository != this)
      throw new RepositoryException("item " + pItem + " was not made by repository " + mRepositoryName);
    descriptor(((GSAItem) pItem).mItemDescriptorName);
    return (GSAItem) pItem;
  }

  //-------------------------------------
  // queries and bulk work
  //-------------------------------------

  /** Every item of the descriptor, or null when there is none. */
  RepositoryItem[] getAllItems(final String pDescriptorName) throws RepositoryException {
    descriptor(pDescriptorName);
    checkCacheSwitch();
    Map<String, Map<String, String>> items = execute(new Work<Map<String, Map<String, String>>>() {
      public Map<String, Map<String, String>> run(Connection pConnection) throws SQLException {
        Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
        try (PreparedStatement s = pConnection.prepareStatement(SQL_SELECT_DESCRIPTOR)) {
          s.setString(1, mRepositoryName);
          s.setString(2, pDescriptorName);
          try (ResultSet r = s.executeQuery()) {
            while (r.next()) {
              Map<String, String> values = result.get(r.getString(1));
              if (values == null)
                result.put(r.getString(1), values = new HashMap<String, String>());
              if (!ITEM_ROW.equals(r.getString(2)))
                values.put(r.getString(2), r.getString(3));
            }
          }
        }
        return result;
      }
    });
    if (items.isEmpty())
      return null;
    RepositoryItem[] result = new RepositoryItem[items.size()];
    int i = 0;
    for (Map.Entry<String, Map<String, String>> e : items.entrySet()) {
      cache(pDescriptorName, e.getKey(), e.getValue());
      result[i++] = new GSAItem(this, pDescriptorName, e.getKey(), e.getValue());
    }
    return result;
  }

  /** Deletes every item of this repository with one statement, then empties the cache. */
  void deleteAllItems() throws RepositoryException {
    List<String[]> removed = execute(new Work<List<String[]>>() {
      public List<String[]> run(Connection pConnection) throws SQLException {
        List<String[]> ids = new ArrayList<String[]>();
        try (PreparedStatement s = pConnection.prepareStatement(SQL_SELECT_IDS)) {
          s.setString(1, mRepositoryName);
          s.setString(2, ITEM_ROW);
          try (ResultSet r = s.executeQuery()) {
            while (r.next())
              ids.add(new String[] { r.getString(1), r.getString(2) });
          }
        }
        try (PreparedStatement s = pConnection.prepareStatement(SQL_DELETE_ALL)) {
          s.setString(1, mRepositoryName);
          s.executeUpdate();
        }
        return ids;
      }
    });
    invalidateCaches();
    for (String[] id : removed) {
      GSAItemDescriptor descriptor = mItemDescriptors.get(id[0]);
      if (descriptor != null)
        descriptor.fireChanged(id[1]);
    }
  }

  //-------------------------------------
  // cache
  //-------------------------------------

  public void invalidateCaches() {
    mItemCache.clear();
    if (isLoggingDebug())
      logDebug("caches invalidated");
  }

  static String cacheKey(String pDescriptorName, String pId) {
    return pDescriptorName + '\u0000' + pId;
  }

  void cache(String pDescriptorName, String pId, Map<String, String> pValues) {
    mItemCache.put(cacheKey(pDescriptorName, pId), Collections.unmodifiableMap(new HashMap<String, String>(pValues)));
  }

  /** The values of the item, from the cache or the table; null when there is no such item. */
  Map<String, String> loadValues(final String pDescriptorName, final String pId) throws RepositoryException {
    checkCacheSwitch();
    Map<String, String> values = mItemCache.get(cacheKey(pDescriptorName, pId));
    if (values != null)
      return values;
    values = execute(new Work<Map<String, String>>() {
      public Map<String, String> run(Connection pConnection) throws SQLException {
        return readValues(pConnection, pDescriptorName, pId);
      }
    });
    if (values != null)
      cache(pDescriptorName, pId, values);
    return values;
  }

  /** The current data source of a SwitchingDataSource, else the data source. */
  Object currentDataSource() {
    if (mDataSource instanceof SwitchingDataSource)
      return ((SwitchingDataSource) mDataSource).getCurrentDataSource();
    return mDataSource;
  }

  /** Drops the cache once the switching data source has switched, with cacheSwitchHot. */
  void checkCacheSwitch() {
    if (!mCacheSwitchHot || !(mDataSource instanceof SwitchingDataSource))
      return;
    synchronized (mItemCache) {
      Object current = currentDataSource();
      if (current != mCacheDataSource) {
        mItemCache.clear();
        mCacheDataSource = current;
        if (isLoggingDebug())
          logDebug("data source switched, cache dropped");
      }
    }
  }

  //-------------------------------------
  // JDBC
  //-------------------------------------

  /** Work done on a connection. */
  interface Work<T>
  {
    T run(Connection pConnection) throws SQLException, RepositoryException;
  }

  /**
   * Runs the work on the connection of the active transaction, or on a connection of its own
   * that commits each statement.
   */
  <T> T execute(Work<T> pWork) throws RepositoryException {
    DataSource source = mDataSource;
    if (source == null)
      throw new RepositoryException("repository " + mRepositoryName + " has no dataSource");
    try {
      Transaction transaction = activeTransaction();
      if (transaction != null)
        return pWork.run(transactionConnection(transaction, source));
      try (Connection c = source.getConnection()) {
        if (!c.getAutoCommit())
          c.setAutoCommit(true);
        return pWork.run(c);
      }
    }
    catch (SQLException e) {
      throw new RepositoryException("SQL error in repository " + mRepositoryName + ": " + e.getMessage(), e);
    }
  }

  /** The transaction of this thread when it is active (or marked for rollback), else null. */
  Transaction activeTransaction() throws RepositoryException {
    if (mTransactionManager == null)
      return null;
    try {
      Transaction transaction = mTransactionManager.getTransaction();
      if (transaction == null)
        return null;
      int status = transaction.getStatus();
      if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK)
        return transaction;
      return null;
    }
    catch (SystemException e) {
      throw new RepositoryException("cannot get the transaction", e);
    }
  }

  /** The connection of the transaction, made and registered on first use. */
  Connection transactionConnection(Transaction pTransaction, DataSource pSource)
    throws SQLException, RepositoryException
  {
    if (pSource instanceof SwitchingDataSource)
      pSource = ((SwitchingDataSource) pSource).getCurrentDataSource();
    List<Object> key = Arrays.asList(pTransaction, pSource);
    synchronized (sTransactionConnections) {
      ConnectionSynchronization sync = sTransactionConnections.get(key);
      if (sync == null) {
        Connection c = pSource.getConnection();
        try {
          c.setAutoCommit(false);
          sync = new ConnectionSynchronization(key, c);
          pTransaction.registerSynchronization(sync);
        }
        catch (RollbackException | SystemException | SQLException e) {
          c.close();
          throw new RepositoryException("cannot join the transaction in repository " + mRepositoryName, e);
        }
        sTransactionConnections.put(key, sync);
      }
      sync.mRepositories.add(this);
      return sync.mConnection;
    }
  }

  /**
   * Commits the connection of a transaction as the transaction commits (a failure fails the
   * commit); rolls it back and drops the caches of the repositories that used it otherwise.
   */
  static class ConnectionSynchronization implements Synchronization
  {
    List<Object> mKey;
    Connection mConnection;
    Set<GSARepository> mRepositories = new HashSet<GSARepository>();

    ConnectionSynchronization(List<Object> pKey, Connection pConnection) {
      mKey = pKey;
      mConnection = pConnection;
    }

    public void beforeCompletion() {
      try {
        mConnection.commit();
      }
      catch (SQLException e) {
        throw new IllegalStateException("cannot commit the transaction's work", e);
      }
    }

    public void afterCompletion(int pStatus) {
      synchronized (sTransactionConnections) {
        sTransactionConnections.remove(mKey);
      }
      try {
        if (pStatus != Status.STATUS_COMMITTED) {
          for (GSARepository r : mRepositories)
            r.mItemCache.clear();
          mConnection.rollback();
        }
        mConnection.close();
      }
      catch (SQLException e) {
        // the connection is dropped either way
      }
    }
  }

  /** The item's values read from the table, null when there is no such item. */
  Map<String, String> readValues(Connection pConnection, String pDescriptorName, String pId) throws SQLException {
    try (PreparedStatement s = pConnection.prepareStatement(SQL_SELECT_ITEM)) {
      s.setString(1, mRepositoryName);
      s.setString(2, pDescriptorName);
      s.setString(3, pId);
      try (ResultSet r = s.executeQuery()) {
        Map<String, String> values = null;
        while (r.next()) {
          if (values == null)
            values = new HashMap<String, String>();
          if (!ITEM_ROW.equals(r.getString(1)))
            values.put(r.getString(1), r.getString(2));
        }
        return values;
      }
    }
  }

  /** Inserts the rows of the item's values, and the item's own row when asked. */
  void insertRows(Connection pConnection, String pDescriptorName, String pId, Map<String, String> pValues, boolean pItemRow)
    throws SQLException
  {
    try (PreparedStatement s = pConnection.prepareStatement(SQL_INSERT)) {
      Map<String, String> rows = new LinkedHashMap<String, String>();
      if (pItemRow)
        rows.put(ITEM_ROW, null);
      rows.putAll(pValues);
      for (Iterator<Map.Entry<String, String>> i = rows.entrySet().iterator(); i.hasNext();) {
        Map.Entry<String, String> row = i.next();
        s.setString(1, mRepositoryName);
        s.setString(2, pDescriptorName);
        s.setString(3, pId);
        s.setString(4, row.getKey());
        s.setString(5, row.getValue());
        s.addBatch();
      }
      if (!rows.isEmpty())
        s.executeBatch();
    }
  }

  public String toString() {
    return getClass().getName() + ":" + (getAbsoluteName() != null ? getAbsoluteName() : mRepositoryName);
  }
}
