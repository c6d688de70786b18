// Stand-in for the application server host: a local file system with a live and a staging folder that can be switched.
package atg.vfs.switchable;

import atg.deployment.agent.Switchable;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.vfs.LocalFileSystem;
import atg.vfs.LocalVirtualFile;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualPath;

import java.io.File;

/**
 * A virtual file system over two named folders (data stores), one of them live. Files are read
 * from the live folder; the other one, the staging folder, is written by switch deployments and
 * becomes live at the switch. The first data store is live at start.
 */
public class SwitchableLocalFileSystem extends GenericService implements VirtualFileSystem, Switchable
{
  String[] mDataStoreNames;
  File[] mDataStoreRoots;
  /** index of the live data store */
  int mLiveIndex = 0;
  /** one file system per data store, made when first asked for */
  LocalFileSystem[] mDataStores;

  /** The names of the two data stores. */
  public synchronized void setDataStoreNames(String[] pDataStoreNames) {
    mDataStoreNames = pDataStoreNames;
    mDataStores = null;
  }

  /** The folders of the two data stores, in the order of the names. */
  public synchronized void setDataStoreRoots(File[] pDataStoreRoots) {
    mDataStoreRoots = pDataStoreRoots;
    mDataStores = null;
  }

  /** Checks the two data stores and makes their folders when missing. */
  public void doStartService() throws ServiceException {
    if (mDataStoreNames == null || mDataStoreNames.length != 2
        || mDataStoreNames[0] == null || mDataStoreNames[1] == null
        || mDataStoreNames[0].equals(mDataStoreNames[1]))
      throw new ServiceException("dataStoreNames must hold two different names");
    if (mDataStoreRoots == null || mDataStoreRoots.length != 2
        || mDataStoreRoots[0] == null || mDataStoreRoots[1] == null)
      throw new ServiceException("dataStoreRoots must hold two folders");
    for (int i = 0; i < 2; i++) {
      if (!mDataStoreRoots[i].isDirectory() && !mDataStoreRoots[i].mkdirs())
        throw new ServiceException("cannot make folder " + mDataStoreRoots[i]);
    }
  }

  /** Returns the file system over data store pIndex. */
  synchronized LocalFileSystem getDataStore(int pIndex) {
    if (mDataStores == null) {
      if (mDataStoreNames == null || mDataStoreRoots == null)
        throw new IllegalStateException("data stores are not set on " + this);
      mDataStores = new LocalFileSystem[2];
      for (int i = 0; i < 2; i++)
        mDataStores[i] = new LocalFileSystem(mDataStoreNames[i], mDataStoreRoots[i]);
    }
    return mDataStores[pIndex];
  }

  //-------------------------------------
  // Switchable
  //-------------------------------------
  public synchronized String getLiveDataStoreName() {
    return mDataStoreNames[mLiveIndex];
  }

  /** Returns the name of the data store that is not live. */
  public synchronized String getStagingDataStoreName() {
    return mDataStoreNames[1 - mLiveIndex];
  }

  /** Returns the folder of the live data store. */
  public synchronized File getLiveDataStoreRoot() {
    return mDataStoreRoots[mLiveIndex];
  }

  /** Returns a file system over the data store that is not live. */
  public synchronized VirtualFileSystem getStagingDataStore() {
    return getDataStore(1 - mLiveIndex);
  }

  /** Makes sure the staging folder is there to become live. */
  public synchronized void prepareSwitch() throws Exception {
    File staging = mDataStoreRoots[1 - mLiveIndex];
    if (!staging.isDirectory() && !staging.mkdirs())
      throw new ServiceException("cannot make folder " + staging);
    if (isLoggingDebug()) logDebug("prepared switch to " + getStagingDataStoreName());
  }

  /** Makes the staging data store live, and the live one staging. */
  public synchronized void performSwitch() throws Exception {
    mLiveIndex = 1 - mLiveIndex;
    if (isLoggingInfo()) logInfo("live data store is now " + getLiveDataStoreName());
  }

  //-------------------------------------
  // VirtualFileSystem
  //-------------------------------------
  /** Returns the file in the live folder. */
  public VirtualFile getFile(VirtualPath pPath) {
    return new LocalVirtualFile(this, getLiveDataStoreRoot(), pPath);
  }

  public VirtualFile getFile(String pPath) {
    return getFile(new VirtualPath(pPath));
  }

  public String getVFSName() {
    return getAbsoluteName() != null ? getAbsoluteName() : getName();
  }

  /** Files are read from the live folder each time, so an update needs no work. */
  public void handleUpdate() {
    if (isLoggingDebug()) logDebug("handleUpdate: live data store " + getLiveDataStoreName());
  }
}
