package atg.deployment.manifest;

import atg.adapter.gsa.GSARepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.vfs.VirtualFileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A deployment manifest: a jar <code>&lt;id&gt;.jar</code> whose entry
 * <code>manifest.properties</code> holds the header (id, toEdition, deploymentType,
 * fullDeployRepositories, fullDeployVFSs) and whose text entries ra, ru, rcd, rr, va, vu, vr
 * hold the operations, one a line, tab-separated. The header is read when the manifest is made;
 * the operations between openRead() and close(), after the destinations are resolved.
 */
public class Manifest
{
  /** The header entry. */
  public static final String HEADER_ENTRY = "manifest.properties";
  /** Repository streams: adds, updates, defunct-reference updates, removes. */
  public static final String[] REPOSITORY_STREAMS = { "ra", "ru", "rcd", "rr" };
  /** File streams: adds, updates, removes. */
  public static final String[] FILE_STREAMS = { "va", "vu", "vr" };
  /** Deployment types. */
  public static final int FULL_DEPLOYMENT = 1;
  public static final int INCREMENTAL_DEPLOYMENT = 2;

  String mId;
  File mFile;
  String mHeaderId;
  String mToEdition;
  int mDeploymentType;
  List mFullDeployRepositories;
  List mFullDeployVFSs;

  /** The open jar and its streams, by id; null while closed. */
  ZipFile mZipFile;
  Map mStores;
  /** Resolved destinations: path to repository (null when not ours), path TAB name to descriptor. */
  Map mRepositories;
  Map mItemDescriptors;
  /** Resolved file systems: path to file system (null when not ours). */
  Map mFileSystems;

  /** Makes the manifest stored in the given file under the given id and reads its header. */
  public Manifest(String pId, File pFile)
    throws ManifestException
  {
    mId = pId;
    mFile = pFile;
    readHeader();
  }

  //-------------------------------------
  // header
  //-------------------------------------

  /** The id the manifest was stored under. */
  public String getId() {
    return mId;
  }

  /** The snapshot (edition) the manifest deploys. */
  public String getToEdition() {
    return mToEdition;
  }

  /** 1 for a full deployment, 2 for an incremental one. */
  public int getDeploymentType() {
    return mDeploymentType;
  }

  /** The Nucleus paths of the repositories a full deployment empties first. */
  public List getFullDeployRepositoryList() {
    return mFullDeployRepositories;
  }

  /** The Nucleus paths of the file systems a full deployment empties first. */
  public List getFullDeployVFSList() {
    return mFullDeployVFSs;
  }

  /** Checks that the header names the id the manifest was stored under. */
  public void verify()
    throws ManifestException
  {
    if (!mFile.isFile())
      throw new ManifestException("manifest " + mId + " is gone: " + mFile);
    if (!mId.equals(mHeaderId))
      throw new ManifestException("manifest " + mFile + " names id " + mHeaderId
                                  + " in its header, expected " + mId);
  }

  void readHeader()
    throws ManifestException
  {
    Properties header = new Properties();
    ZipFile zip = openZip();
    try {
      ZipEntry entry = zip.getEntry(HEADER_ENTRY);
      if (entry == null)
        throw new ManifestException("manifest " + mFile + " has no " + HEADER_ENTRY);
      Reader in = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8);
      try {
        header.load(in);
      } finally {
        in.close();
      }
    } catch (IOException ioe) {
      throw new ManifestException("cannot read " + HEADER_ENTRY + " of " + mFile, ioe);
    } catch (IllegalArgumentException iae) {
      throw new ManifestException("cannot read " + HEADER_ENTRY + " of " + mFile, iae);
    } finally {
      closeQuietly(zip);
    }
    mHeaderId = trimToNull(header.getProperty("id"));
    if (mHeaderId == null)
      throw new ManifestException(HEADER_ENTRY + " of " + mFile + " has no id");
    mToEdition = trimToNull(header.getProperty("toEdition"));
    String type = trimToNull(header.getProperty("deploymentType"));
    if (type == null)
      throw new ManifestException(HEADER_ENTRY + " of " + mFile + " has no deploymentType");
    try {
      mDeploymentType = Integer.parseInt(type);
    } catch (NumberFormatException nfe) {
      mDeploymentType = -1;
    }
    if (mDeploymentType != FULL_DEPLOYMENT && mDeploymentType != INCREMENTAL_DEPLOYMENT)
      throw new ManifestException(HEADER_ENTRY + " of " + mFile + ": deploymentType " + type
                                  + " is neither 1 (full) nor 2 (incremental)");
    mFullDeployRepositories = splitList(header.getProperty("fullDeployRepositories"));
    mFullDeployVFSs = splitList(header.getProperty("fullDeployVFSs"));
  }

  static List splitList(String pValue) {
    List list = new ArrayList();
    if (pValue != null) {
      String[] parts = pValue.split(",");
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i].trim();
        if (part.length() > 0 && !list.contains(part))
          list.add(part);
      }
    }
    return Collections.unmodifiableList(list);
  }

  static String trimToNull(String pValue) {
    if (pValue == null)
      return null;
    pValue = pValue.trim();
    return (pValue.length() == 0) ? null : pValue;
  }

  //-------------------------------------
  // reading
  //-------------------------------------

  /** Opens the jar and reads the operation streams; an open manifest stays as it is. */
  public synchronized void openRead()
    throws ManifestException
  {
    if (mZipFile != null)
      return;
    ZipFile zip = openZip();
    Map stores = new HashMap();
    try {
      for (int i = 0; i < REPOSITORY_STREAMS.length; i++)
        readStream(zip, REPOSITORY_STREAMS[i], stores);
      for (int i = 0; i < FILE_STREAMS.length; i++)
        readStream(zip, FILE_STREAMS[i], stores);
    } catch (ManifestException me) {
      closeQuietly(zip);
      throw me;
    } catch (IOException ioe) {
      closeQuietly(zip);
      throw new ManifestException("cannot read manifest " + mFile, ioe);
    }
    mStores = stores;
    mZipFile = zip;
  }

  /** Closes the jar and forgets the streams and resolved destinations; closing twice is fine. */
  public synchronized void close()
    throws ManifestException
  {
    ZipFile zip = mZipFile;
    mZipFile = null;
    mStores = null;
    mRepositories = null;
    mItemDescriptors = null;
    mFileSystems = null;
    if (zip != null) {
      try {
        zip.close();
      } catch (IOException ioe) {
        throw new ManifestException("cannot close manifest " + mFile, ioe);
      }
    }
  }

  ZipFile openZip()
    throws ManifestException
  {
    try {
      return new ZipFile(mFile);
    } catch (IOException ioe) {
      throw new ManifestException("cannot open manifest " + mFile, ioe);
    }
  }

  static void closeQuietly(ZipFile pZip) {
    try {
      pZip.close();
    } catch (IOException ioe) {
      // nothing more to do
    }
  }

  /** Reads one stream entry, if there is one, into a store of field arrays. */
  void readStream(ZipFile pZip, String pStreamId, Map pStores)
    throws IOException, ManifestException
  {
    ZipEntry entry = pZip.getEntry(pStreamId);
    if (entry == null)
      return;
    boolean repository = pStreamId.startsWith("r");
    List operations = new ArrayList();
    BufferedReader in = new BufferedReader(
      new InputStreamReader(pZip.getInputStream(entry), StandardCharsets.UTF_8));
    try {
      String line;
      int lineNumber = 0;
      while ((line = in.readLine()) != null) {
        lineNumber++;
        if (line.length() == 0)
          continue;
        String[] fields = line.split("\t", -1);
        String problem = repository ? checkRepositoryLine(fields) : checkFileLine(pStreamId, fields);
        if (problem != null)
          throw new ManifestException("manifest " + mFile + ", entry " + pStreamId + ", line "
                                      + lineNumber + ": " + problem);
        operations.add(fields);
      }
    } finally {
      in.close();
    }
    pStores.put(pStreamId, new ObjectStore(pStreamId, operations));
  }

  static String checkRepositoryLine(String[] pFields) {
    if (pFields.length < 3)
      return "a repository line needs path, item descriptor and id";
    for (int i = 0; i < 3; i++)
      if (pFields[i].length() == 0)
        return "empty field " + (i + 1);
    for (int i = 3; i < pFields.length; i++)
      if (pFields[i].indexOf('=') <= 0)
        return "field " + (i + 1) + " is not name=value";
    return null;
  }

  static String checkFileLine(String pStreamId, String[] pFields) {
    int needed = pStreamId.equals("vr") ? 2 : 3;
    if (pFields.length < needed || pFields.length > 3)
      return (needed == 3) ? "a file add or update line needs file system, file path and entry"
                           : "a file remove line needs file system and file path";
    for (int i = 0; i < needed; i++)
      if (pFields[i].length() == 0)
        return "empty field " + (i + 1);
    return null;
  }

  /** The store of the given stream, null when the manifest has no such stream. */
  public ObjectStore getObjectStore(String pStreamId) {
    Map stores = mStores;
    if (stores == null)
      throw new ManifestRuntimeException("manifest " + mId + " is not open");
    return (ObjectStore) stores.get(pStreamId);
  }

  /** The number of repository removes. */
  public int getRepositoryRemoveOperationCount() {
    ObjectStore store = getObjectStore("rr");
    return (store == null) ? 0 : store.getObjectCount();
  }

  /** The bytes of a jar entry (a file's content). */
  InputStream getEntryInputStream(String pEntryName)
    throws IOException
  {
    ZipFile zip = mZipFile;
    if (zip == null)
      throw new IOException("manifest " + mId + " is not open");
    ZipEntry entry = zip.getEntry(pEntryName);
    if (entry == null || entry.isDirectory())
      throw new IOException("manifest " + mFile + " has no entry " + pEntryName);
    return zip.getInputStream(entry);
  }

  ObjectStore getStoreForOperation(String pStreamId)
    throws ManifestException
  {
    ObjectStore store = getObjectStore(pStreamId);
    if (store == null)
      throw new ManifestException("manifest " + mId + " has no stream " + pStreamId);
    return store;
  }

  //-------------------------------------
  // repository operations
  //-------------------------------------

  /**
   * Resolves, through the resolver, the repository of each distinct path the repository
   * streams name (once each), then each item descriptor they name in it.
   */
  public synchronized void resolveItemDescriptors(DestinationResolver pResolver)
    throws ManifestException
  {
    if (mStores == null)
      throw new ManifestException("manifest " + mId + " is not open");
    Map repositories = new HashMap();
    Map descriptors = new HashMap();
    for (int s = 0; s < REPOSITORY_STREAMS.length; s++) {
      ObjectStore store = (ObjectStore) mStores.get(REPOSITORY_STREAMS[s]);
      if (store == null)
        continue;
      for (int i = 0; i < store.getObjectCount(); i++) {
        String[] fields = store.getFields(i);
        String path = fields[0];
        if (!repositories.containsKey(path))
          repositories.put(path, pResolver.resolveRepository(path));
        GSARepository repository = (GSARepository) repositories.get(path);
        String key = path + '\t' + fields[1];
        if (repository == null || descriptors.containsKey(key))
          continue;
        RepositoryItemDescriptor descriptor;
        try {
          descriptor = repository.getItemDescriptor(fields[1]);
        } catch (RepositoryException re) {
          throw new ManifestException("cannot get item descriptor " + fields[1] + " of " + path, re);
        }
        if (descriptor == null)
          throw new ManifestException("repository " + path + " has no item descriptor " + fields[1]);
        descriptors.put(key, descriptor);
      }
    }
    mRepositories = repositories;
    mItemDescriptors = descriptors;
  }

  /**
   * The operation at the index of the store, bound to its resolved item descriptor; null when
   * its repository is not this agent's. pCreateMissing tells whether an update of a missing item
   * creates it (false for defunct-reference updates, which then skip the item).
   */
  public ItemState resolveItemState(ObjectStore pStore, int pIndex, boolean pCreateMissing)
    throws ManifestException
  {
    if (pStore == null)
      throw new ManifestException("no store for operation " + pIndex + " of manifest " + mId);
    String[] fields = pStore.getFields(pIndex);
    Map descriptors = mItemDescriptors;
    if (descriptors == null)
      throw new ManifestException("item descriptors of manifest " + mId + " are not resolved");
    RepositoryItemDescriptor descriptor =
      (RepositoryItemDescriptor) descriptors.get(fields[0] + '\t' + fields[1]);
    if (descriptor == null)
      return null;
    Map properties = new LinkedHashMap();
    for (int i = 3; i < fields.length; i++) {
      int eq = fields[i].indexOf('=');
      String value = fields[i].substring(eq + 1);
      properties.put(fields[i].substring(0, eq), (value.length() == 0) ? null : value);
    }
    return new ItemState(pStore.getId(), pIndex, fields[0], fields[1], fields[2], properties,
                         descriptor, pCreateMissing);
  }

  /** The repository add at the index (null when not this agent's). */
  public ItemState getRepositoryAddOperation(int pIndex)
    throws ManifestException
  {
    return resolveItemState(getStoreForOperation("ra"), pIndex, true);
  }

  /** The repository update at the index (null when not this agent's). */
  public ItemState getRepositoryUpdateOperation(int pIndex)
    throws ManifestException
  {
    return resolveItemState(getStoreForOperation("ru"), pIndex, true);
  }

  /** The repository remove at the index (null when not this agent's). */
  public ItemState getRepositoryRemoveOperation(int pIndex)
    throws ManifestException
  {
    return resolveItemState(getStoreForOperation("rr"), pIndex, true);
  }

  /** Invalidates the caches of the resolved repositories. */
  public void flushRepositoryCaches() {
    Map repositories = mRepositories;
    if (repositories == null)
      return;
    Map done = new IdentityHashMap();
    for (Iterator i = repositories.values().iterator(); i.hasNext(); ) {
      GSARepository repository = (GSARepository) i.next();
      if (repository != null && done.put(repository, repository) == null)
        repository.invalidateCaches();
    }
  }

  //-------------------------------------
  // file operations
  //-------------------------------------

  /** Resolves, through the resolver, the file system of each distinct path the file streams name. */
  public synchronized void resolveVirtualFileSystems(DestinationResolver pResolver)
    throws ManifestException
  {
    if (mStores == null)
      throw new ManifestException("manifest " + mId + " is not open");
    Map fileSystems = new HashMap();
    for (int s = 0; s < FILE_STREAMS.length; s++) {
      ObjectStore store = (ObjectStore) mStores.get(FILE_STREAMS[s]);
      if (store == null)
        continue;
      for (int i = 0; i < store.getObjectCount(); i++) {
        String path = store.getFields(i)[0];
        if (!fileSystems.containsKey(path))
          fileSystems.put(path, pResolver.resolveVFS(path));
      }
    }
    mFileSystems = fileSystems;
  }

  FileState resolveFileState(String pStreamId, int pIndex)
    throws ManifestException
  {
    String[] fields = getStoreForOperation(pStreamId).getFields(pIndex);
    Map fileSystems = mFileSystems;
    if (fileSystems == null)
      throw new ManifestException("file systems of manifest " + mId + " are not resolved");
    VirtualFileSystem fileSystem = (VirtualFileSystem) fileSystems.get(fields[0]);
    if (fileSystem == null)
      return null;
    String entry = (pStreamId.equals("vr") || fields.length < 3) ? null : fields[2];
    return new FileState(pStreamId, pIndex, fields[0], fields[1], entry, fileSystem, this);
  }

  /** The file add at the index (null when not this agent's). */
  public FileState getVirtualFileAddOperation(int pIndex)
    throws ManifestException
  {
    return resolveFileState("va", pIndex);
  }

  /** The file update at the index (null when not this agent's). */
  public FileState getVirtualFileUpdateOperation(int pIndex)
    throws ManifestException
  {
    return resolveFileState("vu", pIndex);
  }

  /** The file remove at the index (null when not this agent's). */
  public FileState getVirtualFileRemoveOperation(int pIndex)
    throws ManifestException
  {
    return resolveFileState("vr", pIndex);
  }
}
