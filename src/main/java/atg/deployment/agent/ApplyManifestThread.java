/*
 * Applies a deployment manifest to local repositories and virtual file systems on its own thread,
 * which the constructor starts using settings copied from a DeploymentAgent. run reloads the
 * manifest when needed and resets shadow destinations. applyManifest then positions an ApplyCursor
 * (fresh, resumed or rollback), wipes affected assets on a fresh full deployment, and walks the
 * manifest's object streams in a fixed order. Repository operations run in transactions that
 * commit every batch-size operations, while file operations apply one at a time. After each commit
 * the cursor is saved to the agent's status, and any error disables further apply steps and
 * records a failure state.
 */
package atg.deployment.agent;

import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.Utils;
import atg.deployment.common.ApplyCursor;
import atg.deployment.common.Constants;
import atg.deployment.common.DeploymentException;
import atg.deployment.common.EventInterruptException;
import atg.deployment.common.RConstants;
import atg.deployment.common.ResourceUtil;
import atg.deployment.common.StatusUtil;
import atg.deployment.manifest.FileState;
import atg.deployment.manifest.IntStore;
import atg.deployment.manifest.ItemState;
import atg.deployment.manifest.Manifest;
import atg.deployment.manifest.ManifestException;
import atg.deployment.manifest.ManifestManager;
import atg.deployment.manifest.ManifestRuntimeException;
import atg.deployment.manifest.ObjectStore;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualFileUtils;
import atg.vfs.VirtualPath;
import atg.vfs.journal.Journal;
import atg.vfs.journal.JournalException;
import atg.vfs.journal.JournalingFileSystem;
import atg.vfs.journal.JournalingFileSystemService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.TransactionManager;

/**
 * Does the actual work in applying a manifest.
 * Runs in its own thread, which is started by the constructor.
 */
class ApplyManifestThread
  implements Constants,
             Runnable
{
  public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/ApplyManifestThread.java#2 $$Change: 651448 $";

	//-------------------------------------
	// constants
	//-------------------------------------
  public static final String ABORT_EXCEPTION_MSG = "ABORT";
  /**
   * Messages of the DeploymentExceptions thrown by checkForHalt; handleError compares against them
   * by string equality to tell a stop or abort apart from a real error.
   */
  public static final String STOP_EXCEPTION_MSG = "STOP";

  /** Apply constants. */
  private static final int ADD    = 0;
  /**
   * Operation codes passed to apply; any other value makes apply throw IllegalArgumentException.
   */
  private static final int UPDATE = 1;
  private static final int REMOVE = 2;

  /** Store for deferred updates. */
  public static final String REPO_DEFERRED_UPDATE_STORE_ID = "rdu";

  /** Streams in forward application order. */
  private static final String sForwardApplyStreams[] = {
    "ra", "rdu", "ru", "rcd", "rr",
    "va", "vu", "vr"
  };

  /** Streams in rollback order. */
  private static final String sRollbackApplyStreams[] = {
    "va", "vu", "vr",		// Apply VFS first
    "ra", "ru", "rr"		// Then repositories
  };

	//-------------------------------------
	// member variables
	//-------------------------------------
  boolean mRunning;
  /**
   * Owning agent: supplies configuration, status, shadows and logging, and its status object is
   * the lock for every status change made here.
   */
  DeploymentAgent mAgent;
  /**
   * Replaced by reloadManifest for a switched deployment, and closed and re-initialized again
   * before deferred updates are applied.
   */
  Manifest mManifest;
  TransactionManager mTransactionManager;
  /**
   * Repository operations per transaction: batchTransaction commits when the running count reaches
   * this value, so a value of 1 or less commits after every operation.
   */
  int mTransactionBatchSize;
  /**
   * Position in the flattened stream order; each processed state, null or not, advances it by
   * exactly one, so its absolute index equals a stream's offset plus the index within that stream.
   */
  ApplyCursor mCurrentCursor = null;
  /**
   * When set, batchTransaction flushes the manifest's repository caches after each batch commit.
   */
  boolean mFlushRepositoryCaches = false;
  boolean mPrincipalRepository;
  boolean mPrincipalVFS;
  String[] mExcludedAssets;
  String[] mIncludedAssets;
  /**
   * Maps the keys "REPOSITORY" and "VFS" to Lists of destination names, each checked with
   * isResponsibleForDestination before work is done for it.
   */
  Map mAssetDestinations;
  /**
   * Once true, checkForHalt throws the ABORT exception at the next operation.
   */
  boolean mAbort;

  /**
   * Flag indicating if we're currently rolling back... or applying the
   * manifest normally.
   */
  boolean mRollbackFlag = false;

  /**
   * Set to false if an exception occurs which indicates we shouldn't do another
   * apply step. This is done to prevent barraging the user with multiple exceptions.
   */
  boolean mApplySuccess = true;
  /**
   * One demarcation is reused for every repository transaction, including the bulk delete of a
   * full deployment, so begin and end must alternate.
   */
  TransactionDemarcation mTransaction = new TransactionDemarcation();
  /**
   * Repository operations applied in the currently open transaction; reset to zero at each begin
   * and after the final commit or rollback.
   */
  int mOperationCount = 0;
  /**
   * Indexes into the "ra" stream whose addItem returned false; replayed as the "rdu" stream and
   * kept in a file named after the manifest id so a resumed apply can reuse it.
   */
  IntStore mDeferredUpdates = null;

	//-------------------------------------
	/**
	 * Constructor.
	 */
  ApplyManifestThread(DeploymentAgent pAgent)
  {
    // Configuration is read from the agent once, before the thread starts.
    mAgent               = pAgent;
    mManifest            = mAgent.mManifest;
    mTransactionManager  = mAgent.getTransactionManager();
    mTransactionBatchSize = mAgent.mTransactionBatchSize;
    mPrincipalRepository = mAgent.mPrincipalRepository;
    mPrincipalVFS        = mAgent.mPrincipalVFS;
    mExcludedAssets      = mAgent.mExcludedAssets;
    mIncludedAssets      = mAgent.mIncludedAssets;
    mAssetDestinations   = mAgent.mAssetDestinations;
    mFlushRepositoryCaches = mAgent.mFlushRepositoryCaches;
    mRollbackFlag        = mAgent.mStatus.isDeploymentRollback();
    {
      // The thread starts last so every field above is set before run executes; a new Thread
      // inherits the creating thread's priority, and the agent's delta is added to it.
      Thread t = new Thread(this);
      t.setPriority(t.getPriority()
                    + pAgent.getDeploymentThreadPriorityDelta()
                    );
      t.start();
    }
  }

	//-------------------------------------
	/**
	 * The thread body.
	 * Apply a manifest.
	 */
  public void run() {
    try {
      // Order matters: the manifest is reloaded before anything reads it, and shadows are reset
      // before any operation is applied; a false result from either step has already been reported
      // through handleError.
      mRunning = true;
      if (!reloadManifest())
        return;
      if (!resetShadowDestinations())
        return;
      applyManifest();
      // Only a run in which handleError was never called sets the completion state.
      if (mApplySuccess == true) {
        update(703);
      }
    } catch (EventInterruptException eie) {
      eie.handleInterrupt(mAgent.mStatus);
    } finally {
      mRunning = false;
      try {
        // The deferred update store is closed on every exit, including an interrupt, so its file
        // is not left open.
        if (mDeferredUpdates != null) {
          mDeferredUpdates.close();
        }
      } catch (IOException ioe) {
        handleError(ioe);
      }
    }
  }

	//-------------------------------------
	/**
	 * Are we running?
	 */
  boolean isRunning() {
    return mRunning;
  }

  //-------------------------------------
	/**
	 * Are we responsible for any repository assets?
	 */
  boolean hasRepositoryResponsibilities() {
    // With debug logging the loop visits every name to log each verdict; without it, it returns at
    // the first owned destination. The result is the same either way, and false when the list is
    // missing or empty.
    boolean responsible = false;
    List affectedRepositories = (List) mAssetDestinations.get("REPOSITORY");
    if (affectedRepositories != null && affectedRepositories.size() > 0) {
      for (Iterator i = affectedRepositories.iterator(); i.hasNext(); ) {
        String repositoryName = (String) i.next();
        boolean thisOne = mAgent.isResponsibleForDestination("REPOSITORY", repositoryName);
        if (isLoggingDebug()) {
          if (thisOne)
            logDebug("responsible for repository : " + repositoryName);
          else
            logDebug("NOT responsible for repository : " + repositoryName);
          if (thisOne)
            responsible = true;
        } else {
          if (thisOne)
            return true;
        }
      }
    }
    return responsible;
  }

	//-------------------------------------
	/**
	 * Are we responsible for any VFS assets?
	 */
  boolean hasVFSResponsibilities() {
    // Same scan as hasRepositoryResponsibilities, over the "VFS" destinations.
    boolean responsible = false;
    List affectedVFSs = (List) mAssetDestinations.get("VFS");
    if (affectedVFSs != null && affectedVFSs.size() > 0) {
      for (Iterator i = affectedVFSs.iterator(); i.hasNext(); ) {
        String vfsName = (String) i.next();
        boolean thisOne = mAgent.isResponsibleForDestination("VFS", vfsName);
        if (isLoggingDebug()) {
          if (thisOne)
            logDebug("responsible for VFS : " + vfsName);
          else
            logDebug("NOT responsible for VFS : " + vfsName);
          if (thisOne)
            responsible = true;
        } else {
          if (thisOne)
            return true;
        }
      }
    }
    return responsible;
  }	

  //-------------------------------------
	/**
	 * Re-load the manifest for the second apply phase, so that
	 * our in-memory representation reflects any last minute changes
	 * e.g. assignment of repository ids to new repository items
	 */
  boolean reloadManifest()
  {
    // Only a switched deployment is reloaded; otherwise the manifest taken from the agent is used
    // as is, and a reload failure skips the whole apply.
    if (mAgent.mStatus.isDeploymentSwitched()) {
      try {
        if (isLoggingDebug()) logDebug("reloading manifest for 2nd apply phase");
        mManifest = mAgent.mManifestManager.reloadManifest(mManifest.getId());
      } catch (ManifestException me) {
        handleError(me);
        return false;
      }
    }
    return true;
  }

	//-------------------------------------
	/**
	 * Clear out the journals, since they may contain obsolete transactional data.
	 * <p>
	 * For instance, you may have switched and are still in a switched state, but
   * there are pending journaled operations.
   * <p>
   * Note that we only clear (and open for journaling the journals) iff NO valid cursor
   * is present on entry to this method...
   */
  void clearJournalsAsNeeded()
  {
    // A saved cursor means an earlier apply is being resumed, so its journals are left as they
    // are.
    if (StatusUtil.getApplyCursor(mAgent.mStatus) != null) return;
    List affectedVFSs = (List) mAssetDestinations.get("VFS");
    if (affectedVFSs != null && affectedVFSs.size() > 0) {
      for (Iterator i = affectedVFSs.iterator(); i.hasNext(); ) {
        String vfsName = (String) i.next();
        if (mAgent.isResponsibleForDestination("VFS", vfsName)) {
          // Resolution and journal failures are only logged, so one failing VFS does not stop the
          // others from being cleared.
          try {
            VirtualFileSystem fs = mAgent.mShadows.resolveVFS(vfsName);
            if (fs != null) {
              Journal journal = null;
              // the two journaling file system types expose the journal separately
              if (fs instanceof JournalingFileSystem)
                journal = ((JournalingFileSystem) fs).getJournal();
              else if (fs instanceof JournalingFileSystemService)
                journal = ((JournalingFileSystemService) fs).getJournal();
              if (journal != null) {
                if (isLoggingDebug()) logDebug("clearing journal entries for journaling VFS : " + vfsName);
                try {
                  // The journal is reopened right after clearing so later file operations are
                  // journaled again.
                  journal.clear();
                  journal.open();
                } catch (JournalException je) {
                  // log and continue
                  if (isLoggingError()) logError(je);
                }
              }
            }
          } catch (ManifestException me) {
            // log and continue
            if (isLoggingError()) logError(me);
          }
        }
      }
    }
  }

  //-------------------------------------
	/**
	 * Reset shadow destinations (including side effects)
	 * <p>TBD: these should be per repository or per VFS !!!
	 *
   * @return true if everything is OK, false if apply should be skipped.
	 */
  boolean resetShadowDestinations()
  {
    // Only deployment mode 11 from the status triggers the reset; every other mode returns true
    // without touching the shadows.
    if (mAgent.mStatus.getDeploymentMode() == 11) {
      try {
        // REVIEW: should we even be doing this here??? or would it be better to track
        // which destinations have actually been affected and just reset those? We could
        // do it destination-by-destination vs. wholesale w/ minimal code change.
        mAgent.mShadows.resetShadowDestinations();
      } catch (DeploymentException de) {
        handleError(de);
        return false;
      }
    }
    return true;
  }

  //-------------------------------------
	/**
	 * Initializes the Manifest
	 * <p>
	 * Initialization is separated here so can be redone, if needed and easily
	 * separate between partially filed exceptions from others.
	 * <p>
	 * throws ManifestException - problem verifying the manifest signature.
	 * throws DeploymentException - problem initializing the manifest.
	 */
  void initializeManifest()
    throws ManifestException, DeploymentException
  {
    // first make sure we can read the manifest
    mManifest.verify();
    
    // Opening for read comes before resolving descriptors and file systems through the agent's
    // shadows; applyRepositoryDeferredUpdates repeats this whole sequence after closing the
    // manifest.
    mManifest.openRead();
    mManifest.resolveItemDescriptors(mAgent.mShadows);
    mManifest.resolveVirtualFileSystems(mAgent.mShadows);
    
    // update repository references
    mAgent.mShadows.updateForeignRepositoryReferences();
  }

  //-------------------------------------
  /**
   * Initialize the apply cursor in the event of a resumed apply operation.
   * 
   */
  ApplyCursor initializeResumeCursor()
    throws IOException
  {
    // A copy of the saved cursor is returned only when resuming with a cursor saved. The deferred
    // store is kept only if its file also opens; otherwise it is deleted so stale entries are
    // never replayed.
    ApplyCursor cursor = null;
    boolean deleteDeferredUpdates = false;
    if (mAgent.mResume) {
      ApplyCursor savedCursor = StatusUtil.getApplyCursor(mAgent.mStatus);
      if (savedCursor != null) {
        cursor = new ApplyCursor();
        // Returning a separate object means advancing the returned cursor leaves the status cursor
        // unchanged.
        cursor.copyFrom(savedCursor);
      }
      File f = getDeferredUpdateFile(mAgent.getManifestManager(), mManifest.getId());
      mDeferredUpdates = new IntStore(f);
      if (!mDeferredUpdates.open()) {
        deleteDeferredUpdates = true;
      }
      if (savedCursor == null) {
        deleteDeferredUpdates = true;
      }
    } else {
      deleteDeferredUpdates = true;
    }
    if (deleteDeferredUpdates && mDeferredUpdates != null) {
      try {
        mDeferredUpdates.delete();
        mDeferredUpdates = null;
      } catch (IOException ioe) {
        handleError(ioe);
      }
    }
    return cursor;
  }

  //-------------------------------------
  /**
   * Initialize the apply cursor to be used for rollback operations.
   */
  ApplyCursor initializeRollbackCursor() {
    // With no saved cursor this returns null, and applyManifest starts the rollback at index zero
    // over the full rollback streams.
    ApplyCursor forwardCursor = StatusUtil.getApplyCursor(mAgent.mStatus);
    if (forwardCursor == null)
      return null;
    // Compute the absolute index.
    ApplyCursor rbCursor = new ApplyCursor();
    // rbSize is the total length of the rollback streams, which omit "rdu" and "rcd"; the forward
    // index is mirrored into that reversed order below.
    int rbSize = setCursorStreamInfo(rbCursor, sRollbackApplyStreams, mManifest);
    int forwardIndex = forwardCursor.getAbsoluteIndex();
    int duOffset = forwardCursor.getStreamOffset(REPO_DEFERRED_UPDATE_STORE_ID);
    int duCount = forwardCursor.getStreamSize(REPO_DEFERRED_UPDATE_STORE_ID);
    // A negative offset or size means the cursor has no "rdu" stream, and that is treated as
    // having no deferred updates.
    if ((duCount < 0) || (duOffset < 0)) {
      duCount = 0;
    }
    // Example with rbSize 20, duOffset 8 and duCount 3 (duEnd 11): forward index 5 is before the
    // deferred updates and gives 19 - 5 = 14; index 9 lies on them and gives 20 - 8 = 12; index 15
    // lies after them and gives 19 - (15 - 3) = 7.
    int duEnd = (duOffset + duCount);
    int rbIndex;
    if (duOffset < 0) {
      // A cursor saved by a rollback (over the rollback streams): a resumed rollback goes on
      // after it.
      rbIndex = forwardIndex + 1;
    } else if ((duCount == 0) || (forwardIndex < duOffset)) {
      // Not using deferred update stream.
      rbIndex = (rbSize - 1) - forwardIndex;
    } else if ((duOffset <= forwardIndex) && (forwardIndex < duEnd)) {
      // On the deferred update stream.
      rbIndex = rbSize - duOffset;
    } else if (duEnd > forwardIndex) {
      // Missed it somehow.
      throw new IllegalStateException();
    } else {
      // After the deferred updates.
      rbIndex = (rbSize - 1) - (forwardIndex - duCount);
    }
    rbCursor.setAbsoluteIndex(rbIndex);
    // Delete the old deferred update file.
    File f = getDeferredUpdateFile(mAgent.getManifestManager(), mManifest.getId());
    mDeferredUpdates = new IntStore(f);
    try {
      mDeferredUpdates.delete();
      mDeferredUpdates = null;
    } catch (IOException ioe) {
      handleError(ioe);
    }
    return rbCursor;
  }

  //-------------------------------------
	/**
	 * Apply a manifest.
	 */
  void applyManifest()
  {
    try {
      initializeManifest();
      clearJournalsAsNeeded();
      // check if we are resuming (forward apply) or rolling back
      ApplyCursor recoveryCursor = null;
      // The cursor starts at index zero; the branches below either copy a recovered cursor into it
      // or give it the full stream sizes for the chosen order.
      mCurrentCursor = new ApplyCursor();
      mCurrentCursor.setAbsoluteIndex(0);
      if (mRollbackFlag) {
        recoveryCursor = initializeRollbackCursor();
        // The rollback counts its own positions over the rollback streams, from where it starts.
        if (recoveryCursor != null) {
          mCurrentCursor.copyFrom(recoveryCursor);
        } else {
          setCursorStreamInfo(mCurrentCursor, sRollbackApplyStreams, mManifest);
        }
      } else {
        recoveryCursor = initializeResumeCursor();
        if (recoveryCursor != null) {
          // The saved cursor points at the last operation already committed, so it is advanced by
          // one before the apply resumes.
          recoveryCursor.increment(true);
          mCurrentCursor.copyFrom(recoveryCursor);
        } else {
          setCursorStreamInfo(mCurrentCursor, sForwardApplyStreams, mManifest);
        }
      }
      if (isLoggingDebug()) {
        logDebug("applyManifest() rollback=" + mRollbackFlag + " cursor=" + recoveryCursor);
        if (mPrincipalRepository) {
          logDebug("applyManifest() -> principal for repositories");
        }
        if (mPrincipalVFS) {
          logDebug("applyManifest() -> principal for vfs");
        }
        if (mExcludedAssets != null) {
          for (int i = 0; i < mExcludedAssets.length; i++) {
            logDebug("applyManifest() -> exclude assets for " + mExcludedAssets[i]);
          }
        }
        if (mIncludedAssets != null) {
          for (int i = 0; i < mIncludedAssets.length; i++) {
            logDebug("applyManifest() -> include assets for " + mIncludedAssets[i]);
          }
        }
      }
      // if we're not doing an incremental deploy, then we need to delete
      // any pre-existing assets
      if (mManifest.getDeploymentType() == Manifest.FULL_DEPLOYMENT) {
        if (recoveryCursor == null) {
          // we should only do this when starting a fresh apply operation...
          // if recovery is needed, the assumption is that the deleteAll
          // had already been performed.
          deleteAllAffectedAssets();
        }
      }
      if (mApplySuccess) {
        // begin apply
        mCurrentCursor.setBatchSize(mTransactionBatchSize);
        // Call order matches the stream arrays: rollback walks the VFS streams before the
        // repository streams, and forward apply does the reverse, so the cursor's absolute index
        // keeps lining up with the flattened offsets.
        if (mRollbackFlag) {
          applyVFSOperations(recoveryCursor);
          applyRepositoryOperations(recoveryCursor);
        } else {
          applyRepositoryOperations(recoveryCursor);
          applyVFSOperations(recoveryCursor);
        }
      }
    } catch (IOException ioe) {
      handleError(ioe);
    } catch (ManifestException me) {
      handleError(me);
    } catch (ManifestRuntimeException mre) {
    	handleError(mre);
    } catch (DeploymentException de) {
    	handleError(de);
    } catch (Throwable t) {
    	// Any other throwable is also recorded as an apply failure; ThreadDeath is rethrown after
    	// recording so the thread can still be stopped.
    	handleError(t);
    	if (t instanceof ThreadDeath) {
    		throw (ThreadDeath) t;
    	}
    } finally {
      // The manifest is closed on every exit path, and a close failure is only logged.
      if (mManifest != null) {
        try {
          mManifest.close();
        } catch (ManifestException me) {
          if (isLoggingError())
            logError(me);
        }
      }
    }
  }

  //-------------------------------------
	/**
	 * Applies the repository operations in batched transactions.
	 */
  private final void applyRepositoryOperations(ApplyCursor pCursor)
    throws DeploymentException
  {
    // stop applying, if previous failure
    if (!mApplySuccess) return;
    boolean success = false;
    int operationCount = 0;
    // When this agent owns none of the affected repositories, nothing is done and no transaction
    // is opened.
    if (hasRepositoryResponsibilities()) {
      if (mTransactionManager == null) {
        handleError(new DeploymentException("atg.deployment.common.Resources",
					    "NO_TRANSACTION_MANAGER",
					    null
					    ));
        return;
      }
      try {
        // All repository streams share this transaction; batchTransaction ends and reopens it
        // inside the loops, so only the last partial batch is left for the finally block.
        mTransaction.begin(mTransactionManager);
        mOperationCount = 0;
        if (!mRollbackFlag) {
          applyRepositoryAdds(pCursor);
          // The store exists here only if an add was just deferred or a resume kept it.
          if (mDeferredUpdates != null) {
            // Reset cursor and close store so that we use the latest deferred update
            // store length.
            setCursorStreamInfo(mCurrentCursor, sForwardApplyStreams, mManifest);
            // The reset shifts the offsets of "ru", "rcd" and "rr" by the store's new length, and
            // the close lets applyRepositoryDeferredUpdates reopen it and read every entry.
            mDeferredUpdates.close();
          }
          applyRepositoryDeferredUpdates(pCursor);
          applyRepositoryUpdates(pCursor);
          applyRepositoryDefunctReferenceUpdates(pCursor);
          applyRepositoryRemoves(pCursor);
        } else {
          applyRepositoryAdds(pCursor);
          if (mDeferredUpdates != null) {
            // The rollback cursor has no "rdu" stream, so the deferred updates are replayed from
            // the start by passing a null cursor.
            applyRepositoryDeferredUpdates(null);
          }
          applyRepositoryUpdates(pCursor);
          if (mManifest.getRepositoryRemoveOperationCount() > 0) {
            // the defunct references only need updating if there are items
            // marked as removed in the manifest
            ApplyCursor cdrCursor = null;
            // we need to adapt the cursor, since we now use a
            // different stream for driving the current repository deletion
            // operations vs. the defunct reference deletions (vs. during the
            // 1st phase, where both are mixed in the same stream)
            if (pCursor != null) {
              cdrCursor = new ApplyCursor();
              // Example: rollback streams va, vu, vr, ra, ru, rr become va, vu, vr, ra, ru, rcd,
              // so "rcd" takes the offset "rr" has and the same absolute index maps to the same
              // position within it.
              int streamCount = sRollbackApplyStreams.length;
              String[] cdrStreams = new String[streamCount];
              for (int i=0;i<streamCount;i++) {
                String stream = sRollbackApplyStreams[i];
                if (stream.equals("rr")) {
                  cdrStreams[i] = "rcd";
                } else {
                  cdrStreams[i] = stream;
                }
              }
              setCursorStreamInfo(cdrCursor, cdrStreams, mManifest);
              cdrCursor.setAbsoluteIndex(pCursor.getAbsoluteIndex());
              cdrCursor.computeStreamPosition();
            }
            applyRepositoryDefunctReferenceUpdates(cdrCursor);
            // When the manifest has no removes, a rollback runs neither defunct reference updates
            // nor removes.
            applyRepositoryRemoves(pCursor);
          }
        }
        success = true;
      } catch (IOException ioe) {
        success = false;
        handleError(ioe);
      } catch (RepositoryException re) {
        success = false;
        handleError(re);
      } catch (ManifestException me) {
        success = false;
        handleError(me);
      } catch (ManifestRuntimeException mre) {
        success = false;
        handleError(mre);
      } catch (DeploymentException de) {
        success = false;
        handleError(de);
      } catch(IllegalArgumentException iae) {
        success = false;
        handleError(iae);
      } catch(TransactionDemarcationException tde) {
        success = false;
        handleError(tde);
      } finally {
        try {
          // Committed is marked only when at least one operation ran, and the cursor is saved only
          // on success, so a failed batch is not recorded as done and is redone on resume.
          if (success && mOperationCount > 0)
            committed();
          mTransaction.end(!(success));
          if (success)
            updateApplyCursor();
          if (isLoggingDebug() && mOperationCount > 0) {
            if (success)
              logDebug("committed " + mOperationCount + " ops");
            else
              logDebug("rolled back " + mOperationCount + " ops");
          }
          mOperationCount = 0;
        } catch (DeploymentException de) {
          handleError(de);
        } catch (TransactionDemarcationException tde) {
          handleError(tde);
        }
      }
    }
  }

  //-------------------------------------
	/**
	 * Applies the VFS operations.
	 */
  final void applyVFSOperations(ApplyCursor pCursor)
    throws DeploymentException
  {
    // stop applying, if previous failure
    if (!mApplySuccess) return;
    // File operations run outside any transaction; each one marks the deployment committed and
    // saves the cursor itself, so a resume restarts after the last completed file.
    if (!hasVFSResponsibilities()) return;
    try {
      applyVFSAdds(pCursor);
      applyVFSUpdates(pCursor);
      applyVFSRemoves(pCursor);
      if (mOperationCount > 0)
        committed();
    } catch (IOException ioe) {
      handleError(ioe);
    } catch (ManifestException me) {
      handleError(me);
    } catch (ManifestRuntimeException mre) {
      handleError(mre);
    }
  }

  //-------------------------------------
  /**
   * Get the file used to store deferred updates.
   */
  static final File getDeferredUpdateFile(ManifestManager pManager, String pManifestID) {
    // The store lives in the manifest manager's directory under the manifest id plus ".du" (id
    // "m1" gives "m1.du"), so resume, rollback and new adds all find the same file.
    File dir = pManager.getDirectory();
    String name = pManifestID + ".du";
    return new File(dir, name);
  }

  //-------------------------------------
  /**
   * Add a deferred update to the store.
   */
  private final void addDeferredUpdate(int pIndex)
      throws DeploymentException {
    // The store file is created lazily on the first deferred add; a creation error is passed to
    // ResourceUtil.exception with the EDU_OPEN key.
    if (mDeferredUpdates == null) {
      File f = getDeferredUpdateFile(mAgent.getManifestManager(), mManifest.getId());
      mDeferredUpdates = new IntStore(f);
      try {
        mDeferredUpdates.create();
        if (isLoggingDebug()) {
          logDebug("created deferred update store: " + mDeferredUpdates);
        }
      } catch (IOException ioe) {
        ResourceUtil.exception(ioe, "EDU_OPEN", mDeferredUpdates);
      }
    }
    try {
      // Entries are appended in increasing add-stream order, so on resume a last entry at or
      // beyond pIndex means this add was recorded before the interruption; with last entry 42,
      // index 40 or 42 is skipped and 43 is appended.
      if (mAgent.mResume) {
        // Check to see if the dest item op is already in the store.
        int lastEntryPosition = (mDeferredUpdates.size() - 1);
        if (lastEntryPosition >= 0) {
          int lastEntry = mDeferredUpdates.get(lastEntryPosition);
          if (lastEntry >= pIndex) {
            if (isLoggingDebug()) {
              logDebug("resuming: already have DU#" + pIndex + " last=" + lastEntry);
            }
            return;
          }
        }
      }
      mDeferredUpdates.add(pIndex);
    } catch (IOException ioe) {
      ResourceUtil.exception(ioe, "EDU_WRITE_VALUE", new Integer(pIndex), mDeferredUpdates);
    }
  }

  //-------------------------------------
	/**
	 * Compute the starting cursor.
	 */
  private final ApplyCursor getStartingPosition(ApplyCursor pSavedCursor)
  {
    if (isLoggingDebug()) logDebug("getStartingPosition(" + pSavedCursor + ")");
    // Null stays null. Otherwise only the absolute index and batch size are copied, not the stream
    // layout, and the copy is moved past the saved position.
    if (pSavedCursor == null)
      return null;
    // Copy the saved cursor.
    ApplyCursor answer = new ApplyCursor();
    int index = pSavedCursor.getAbsoluteIndex();
    answer.setAbsoluteIndex(index);
    int batchSize = pSavedCursor.getBatchSize();
    answer.setBatchSize(batchSize);
    // Move the cursor ahead by 1.
    answer.increment(true);
    if (isLoggingDebug()) logDebug("getStartingPosition() -> " + answer);
    return answer;
  }

  //-------------------------------------
	/**
   * Sets up the cursor stream sizes.  Returns the total size of all streams.
	 */
  private final int setCursorStreamInfo(ApplyCursor pCursor, String[] pStreams, Manifest pManifest) {
    // Setting the streams comes before the null check, so a null array clears both the streams and
    // the sizes and yields a total of 0.
    if (pCursor == null)
      throw new IllegalArgumentException();
    pCursor.setStreams(pStreams);
    if (pStreams == null) {
      pCursor.setSizes(null);
      if (isLoggingDebug()) {
        logDebug("setCursorStreamInfo(" + pCursor + ") -> no streams -> 0");
      }
      return 0;
    }
    int num = pStreams.length;
    int[] sizes = new int[num];
    int total = 0;
    // Each size comes from the manifest's object store, except "rdu", whose size is the deferred
    // store's current length or zero; forward sizes ra 4, rdu 2, ru 3 with the rest empty give 4,
    // 2, 3, 0, 0, 0, 0, 0 and a total of 9.
    for (int i = 0; i < num; i++) {
      String streamId = pStreams[i];
      int size = 0;
      if (streamId.equals(REPO_DEFERRED_UPDATE_STORE_ID)) {
        if (mDeferredUpdates != null) {
          size = mDeferredUpdates.size();
        }
      } else {
        // A stream missing from the manifest counts as size zero, which keeps the offsets of later
        // streams valid.
        ObjectStore store = pManifest.getObjectStore(streamId);
        if (store != null) {
          size = store.getObjectCount();
        }
      }
      sizes[i] = size;
      total += size;
    }
    pCursor.setSizes(sizes);
    if (isLoggingDebug()) {
      logDebug("setCursorStreamInfo(" + pCursor + ") -> " + total);
    }
    return total;
  }

  //-------------------------------------
  /**
   * Adjust the start index depending on the cursor position and stream offset.
   * The stream offset indicates the location within the flattened stream
   * where the specified stream starts.  If the current position within the
   * flattened stream is past the stream start, then the answer is the partial
   * index, otherwise zero (all objects) are needed.
   */
  private int adjustStartIndex(ApplyCursor pCursor, String pStreamId) {
    // A null cursor means the whole stream, from index 0, is applied.
    if (pCursor == null)
      return 0;
    int offset = pCursor.getStreamOffset(pStreamId);
    // An offset of -1 marks a stream absent from the cursor's layout, such as "rcd" under the
    // rollback streams; every caller then skips that stream entirely.
    if (offset == -1) {
      if (isLoggingDebug()) {
        logDebug("adjStart(" + pStreamId + ") skip");
      }
      return -1;
    }
    int index = pCursor.getAbsoluteIndex();
    int answer;
    // Example: for a stream at offset 10, a cursor at absolute index 13 resumes at index 3 within
    // it; a cursor at 7 has not reached it yet, so all of it, from 0, is still to do.
    if (index <= offset) {
      answer = 0;
    } else {
      answer = index - offset;
    }
    if (isLoggingDebug()) {
      logDebug("adjStart(" + pStreamId + ") off=" + offset + " idx=" + index
        + " answer=" + answer);
    }
    return answer;
  }

  //-------------------------------------

  private void applyRepositoryAdds(ApplyCursor pCursor)
      throws ManifestException, TransactionDemarcationException,
          RepositoryException, DeploymentException {
    String streamId = "ra";
    int index = adjustStartIndex(pCursor, streamId);
    if (index < 0)
      return;
    ObjectStore s = mManifest.getObjectStore(streamId);
    // A missing store counts as empty, so the loop body never runs.
    int total = (s == null ? 0 : s.getObjectCount());
    for (; index < total; index++) {
      ItemState state = mManifest.getRepositoryAddOperation(index);
      // The add's stream index is passed on so that a deferred add is recorded by its position in
      // "ra".
      apply(state, ADD, index);
    }
  }

  //-------------------------------------

  private void applyRepositoryDeferredUpdates(ApplyCursor pCursor)
      throws DeploymentException, TransactionDemarcationException,
          IOException, RepositoryException, ManifestException {
    if (mDeferredUpdates == null)
      return;
    // Close and reopen the manifest in case anything has changed.
    mManifest.close();
    // initializeManifest also re-resolves descriptors, file systems and foreign repository
    // references, so the replayed states see items created by the adds.
    initializeManifest();
    // Continue with the deferred updates.
    String streamId = REPO_DEFERRED_UPDATE_STORE_ID;
    int index = adjustStartIndex(pCursor, streamId);
    if (index < 0)
      return;
    try {
      int total = 0;
      if (mDeferredUpdates != null) {
        // Opened here and always closed in the finally block; the caller closed it beforehand so
        // this open sees every entry written during the adds.
        mDeferredUpdates.open(true);
        total = mDeferredUpdates.size();
      }
      if (isLoggingDebug()) {
        int numItems = total - index;
        logDebug("applying " + numItems + " deferred items from: " + mDeferredUpdates.dumpSummary() + " starting @ "+ index);
      }
      for (; index < total; index++) {
        // Each entry is an index into the "ra" stream; the state of that add is applied again,
        // this time as an update.
        int deferredUpdateIndex = mDeferredUpdates.get(index);
        ItemState state = mManifest.getRepositoryAddOperation(deferredUpdateIndex);
        apply(state, UPDATE);
      }
    } finally {
      if (mDeferredUpdates != null) {
        mDeferredUpdates.close();
      }
    }
  }

  //-------------------------------------
  private void applyRepositoryUpdates(ApplyCursor pCursor)
      throws DeploymentException, TransactionDemarcationException,
          RepositoryException, ManifestException {
    String streamId = "ru";
    int index = adjustStartIndex(pCursor, streamId);
    if (index < 0)
      return;
    ObjectStore s = mManifest.getObjectStore(streamId);
    int total = (s == null ? 0 : s.getObjectCount());
    for (; index < total; index++) {
      ItemState state = mManifest.getRepositoryUpdateOperation(index);
      apply(state, UPDATE);
    }
  }

  //-------------------------------------
  private void applyRepositoryDefunctReferenceUpdates(ApplyCursor pCursor)
      throws DeploymentException, TransactionDemarcationException,
          RepositoryException, ManifestException {
    String streamId = "rcd";
    int index = adjustStartIndex(pCursor, streamId);
    if (index < 0)
      return;
    ObjectStore s = mManifest.getObjectStore(streamId);
    int total = (s == null ? 0 : s.getObjectCount());
    for (; index < total; index++) {
      // Entries are resolved directly from the "rcd" store by index, not through a per-operation
      // getter like the other streams.
      ItemState state = mManifest.resolveItemState(s, index, false);
      apply(state, UPDATE);
    }
  }

  //-------------------------------------
  private void applyRepositoryRemoves(ApplyCursor pCursor)
      throws DeploymentException, TransactionDemarcationException,
          RepositoryException, ManifestException {
    String streamId = "rr";
    int index = adjustStartIndex(pCursor, streamId);
    if (index < 0)
      return;
    ObjectStore s = mManifest.getObjectStore(streamId);
    int total = (s == null ? 0 : s.getObjectCount());
    for (; index < total; index++) {
      ItemState state = mManifest.getRepositoryRemoveOperation(index);
      apply(state, REMOVE);
    }
  }

  //-------------------------------------
  private void applyVFSAdds(ApplyCursor pCursor)
  throws DeploymentException, IOException,
         ManifestException
  {
    String streamId = "va";
    int index = adjustStartIndex(pCursor, streamId);
    if (index < 0)
      return;
    ObjectStore s = mManifest.getObjectStore(streamId);
    int total = (s == null ? 0 : s.getObjectCount());
    for (; index < total; index++) {
      FileState state = mManifest.getVirtualFileAddOperation(index);
      apply(state, ADD);
    }
  }

  //-------------------------------------
  private void applyVFSUpdates(ApplyCursor pCursor)
  throws DeploymentException, IOException,
         ManifestException
  {
    String streamId = "vu";
    int index = adjustStartIndex(pCursor, streamId);
    if (index < 0)
      return;
    ObjectStore s = mManifest.getObjectStore(streamId);
    int total = (s == null ? 0 : s.getObjectCount());
    for (; index < total; index++) {
      FileState state = mManifest.getVirtualFileUpdateOperation(index);
      apply(state, UPDATE);
    }
  }

  //-------------------------------------
  private void applyVFSRemoves(ApplyCursor pCursor)
  throws DeploymentException, IOException,
         ManifestException
  {
    String streamId = "vr";
    int index = adjustStartIndex(pCursor, streamId);
    if (index < 0)
      return;
    ObjectStore s = mManifest.getObjectStore(streamId);
    int total = (s == null ? 0 : s.getObjectCount());
    for (; index < total; index++) {
      FileState state = mManifest.getVirtualFileRemoveOperation(index);
      apply(state, REMOVE);
    }
  }

  //-------------------------------------

  private final void apply(ItemState pState, int pOp)
      throws TransactionDemarcationException,
          RepositoryException, DeploymentException {
    // No partial place specified; assume (pIndex) negative.
    apply(pState, pOp, -1);
  }

  private final void apply(ItemState pState, int pOp, int pIndex)
      throws TransactionDemarcationException,
          RepositoryException, DeploymentException {
    // Stop and abort are checked before every operation, so a halt takes effect between operations
    // and never in the middle of one.
    checkForHalt();
    if (pState == null) {
      // A null state still advances the cursor, keeping it in step with the stream index.
      mCurrentCursor.increment(false);
      return;
    }
    RepositoryItemDescriptor rid = pState.getItemDescriptor();
    MutableRepository r = (MutableRepository) rid.getRepository();
    // ~~~~~~~~ DEBUG ~~~~~~~~~~~
    boolean repoDebug = false;
    GenericService service = null;
    String repoPath = null;
    if (r instanceof GenericService) {
      service = ((GenericService) r);
      repoDebug = service.isLoggingDebug();
      repoPath = service.getAbsoluteName();
    }
    if (isLoggingDebug() && isDebugItemDetail()) {
      if (service != null && isDebugRepository()) {
        // Repository debug logging is switched on just for this operation and set back to its
        // earlier value at the end.
        service.setLoggingDebug(true);
      }
      StringBuffer b = new StringBuffer();
      b.append("apply op="); b.append(pOp);
      b.append(" path="); b.append(repoPath);
      b.append(" state="); pState.dump(b, true);
      logDebug(b.toString());
    }
    // ~~~~~~~~ END DEBUG ~~~~~~~~~~~
    switch (pOp) {
    case ADD:
      // An add that returns false is recorded, so the later "rdu" pass can apply the same state as
      // an update.
      if (!pState.addItem(r)) {
        // Define which operation applied (by index).
        addDeferredUpdate(pIndex);
        if (isLoggingDebug() && isDebugItemDetail()) {
          logDebug("deferred update: " + pState.getId());
        }
      }
      break;
    case UPDATE:
      pState.updateItem(r);
      break;
    case REMOVE:
      pState.removeItem(r);
      break;
    default:
      throw new IllegalArgumentException();
    }
    // ~~~ DEBUG ~~~
    int failIndex = mAgent.getDebugApplyFailIndex();
    // The debug failure index is cleared before throwing, so the injected failure fires once:
    // after this operation ran but before its batch is committed.
    if (failIndex >= 0 && mCurrentCursor.getAbsoluteIndex() == failIndex) {
      // One time only.
      mAgent.setDebugApplyFailIndex(-1);
      ResourceUtil.exception("AGENT_DEBUG_FAIL", new Integer(failIndex));
    }
    // ~~~ END DEBUG ~~~
    if (batchTransaction()) {
      // a batch was committed and a new transaction begun; record
      // the cursor position reached so far
      updateApplyCursor();
    }
    // The cursor moves past this operation only after any batch commit has saved the current
    // index.
    mCurrentCursor.increment(false);
    if (service != null && isDebugRepository()) {
      service.setLoggingDebug(repoDebug);
    }
  }

  //-------------------------------------
  private final void apply(FileState pState, int pOp)
      throws IOException, ManifestException, DeploymentException {
    checkForHalt();
    // ~~~~~~~~ DEBUG ~~~~~~~~~~~
    int failIndex = mAgent.getDebugApplyFailIndex();
    // Unlike the repository version, the injected failure fires before the file operation runs.
    if (failIndex >= 0 && mCurrentCursor.getAbsoluteIndex() == failIndex) {
      // One time only.
      mAgent.setDebugApplyFailIndex(-1);
      ResourceUtil.exception("AGENT_DEBUG_FAIL", new Integer(failIndex));
    }
    // ~~~~~~~~ END DEBUG ~~~~~~~~~
    if (pState == null) {
      // A null state advances the cursor without saving it.
      mCurrentCursor.increment(false);
      return;
    }
    if (isLoggingDebug() && isDebugItemDetail()) {
      // ~~~ DEBUG ~~~
      StringBuffer b = new StringBuffer();
      b.append("apply op="); b.append(pOp);
      b.append(" state="); b.append(pState);
      logDebug(b.toString());
    }
    switch (pOp) {
    case ADD:
      pState.addFile();
      break;
    case UPDATE:
      pState.updateFile();
      break;
    case REMOVE:
      pState.removeFile();
      break;
    default:
      throw new IllegalArgumentException();
    }
    // Mark the deployment as committed first, then record the cursor
    // position after each file operation.
    committed();
    // Saving after every file means a resume skips each file already changed.
    updateApplyCursor();
    mCurrentCursor.increment(false);
  }

  //-------------------------------------

  void checkForHalt()
      throws DeploymentException {
    // A stop, signalled by status state 901, is checked before abort and wins when both hold;
    // handleError recognises either one by the exception message.
    if (mAgent.mStatus.getState() == 901) {
      throw new DeploymentException(STOP_EXCEPTION_MSG);
    }
    if (mAbort) {
      throw new DeploymentException(ABORT_EXCEPTION_MSG);
    }
  }

  //-------------------------------------

  private final boolean batchTransaction()
      throws TransactionDemarcationException, DeploymentException {
    // Example: with a batch size of 100, the 100th operation commits, flushes caches if
    // configured, and begins a new transaction with the count back at zero.
    if (++mOperationCount >= mTransactionBatchSize) {
      // If committed throws because of a halt, the transaction is not ended here; the caller's
      // finally block ends it as failed.
      committed();
      mTransaction.end();
      // Flush all repository caches, if configured.
      if (mFlushRepositoryCaches && mManifest != null) {
        mManifest.flushRepositoryCaches();
      }
      
      if (isLoggingDebug())
        logDebug("committed " + mOperationCount + " ops");
      mTransaction.begin(mTransactionManager);
      mOperationCount = 0;
      return true;
    } else {
      return false;
    }
  }

  //-------------------------------------

  void committed()
      throws DeploymentException {
    // Synchronized on the status so only the first caller marks the deployment committed and later
    // calls do nothing; a pending stop or abort throws instead of marking.
    synchronized (mAgent.mStatus) {
      if (!mAgent.mStatus.isDeploymentCommitted()) {
        // check state (abort/stop)
        checkForHalt();
        mAgent.mStatus.setDeploymentCommitted(true);
        mAgent.mStatus.setState(702);
      }
    }
  }

  //-------------------------------------

  void handleError(Throwable pThrowable) {
    // Clearing the flag makes every later apply step return early.
    mApplySuccess = false;                   // disable applying
    // A stop leaves the status unchanged and is not logged.
    if (pThrowable instanceof DeploymentException
        && pThrowable.getMessage() != null
        && pThrowable.getMessage().equals(
            STOP_EXCEPTION_MSG)) {
      // Exit on stop.
      return;
    }
    if (pThrowable instanceof DeploymentException
        && pThrowable.getMessage() != null
        && pThrowable.getMessage().equals(
            ABORT_EXCEPTION_MSG)) {
      // This is the abort exception... see if the deployment has been committed yet.
      if (mAgent.mStatus.isDeploymentCommitted()) {
        update(705, "AGENT_APPLY_ABORT", null, null);
      } else {
        update(704, "AGENT_APPLY_ABORT", null, null);
      }
      return;
    }
    // Other errors store the throwable on the status under a key that depends on the committed
    // flag, and are then logged.
    if (mAgent.mStatus.isDeploymentCommitted()) {
      update(705, "AGENT_ERR_APPLY_COMMITTED", null, pThrowable);
    } else {
      update(704, "AGENT_ERR_APPLY", null, pThrowable);
    }
    if (isLoggingError())
      logError(pThrowable);
  }

  //-------------------------------------

  void updateApplyCursor() {
    // The stream position is computed from the absolute index, and the status cursor, created on
    // first use, takes a copy. The status is then written so a restart can resume from this point.
    mCurrentCursor.computeStreamPosition();
    ApplyCursor statusCursor = StatusUtil.getApplyCursor(mAgent.mStatus);
    if (statusCursor == null) {
      statusCursor = new ApplyCursor();
      StatusUtil.setApplyCursor(mAgent.mStatus, statusCursor);
    }
    statusCursor.copyFrom(mCurrentCursor);
    StatusUtil.write(mAgent.mStatus);
    if (isLoggingDebug())
      logDebug("updateCursor() idx=" + statusCursor.getAbsoluteIndex());
  }

  //-------------------------------------

  private final void deleteAllAffectedAssets()
    throws DeploymentException, ManifestException {
    // Repositories the shadows cannot resolve are skipped and left untouched.
    List repositories = mManifest.getFullDeployRepositoryList();
    List toDelete = new ArrayList(repositories.size());
    // Collect the repositories that can be resolved.
    for (Iterator i = repositories.iterator(); i.hasNext();) {
      String repositoryName = (String) i.next();
      GSARepository r = mAgent.mShadows.resolveRepository(repositoryName);
      if (r != null) {
        toDelete.add(r);
      } else {
        if (isLoggingDebug())
          logDebug("skipping deleteAll for repository (either not responsible or non-switchable) : " + repositoryName);
      }
    }
    // Delete everything from all resolved repositories.
    if (toDelete.size() > 0) {
      checkForHalt();
      // The deployment is marked committed before any destructive delete, so a later failure is
      // reported in the after-commit state.
      committed(); // mark the deployment as committed
      if (mTransactionManager == null) {
        handleError(new DeploymentException("atg.deployment.common.Resources",
            "NO_TRANSACTION_MANAGER",
            null
        ));
        return;
      }
      try {
        // Every resolved repository is emptied within this one transaction.
        mTransaction.begin(mTransactionManager);
        deleteAllItems(toDelete);
      } catch (RepositoryException re) {
        handleError(re);
      } catch (TransactionDemarcationException tde) {
        handleError(tde);
      } finally {
        try {
          mTransaction.end();
        } catch (TransactionDemarcationException tde) {
          handleError(tde);
        }
      }
    }

    // Now do the same for any assets in the virtual file system(s)...
    List fileSystems = mManifest.getFullDeployVFSList();
    // Each resolvable VFS is emptied in turn, with a halt check before each one; a file error is
    // recorded and the loop moves to the next file system.
    for (Iterator i = fileSystems.iterator(); i.hasNext();) {
      checkForHalt();
      String name = (String) i.next();
      VirtualFileSystem fs = mAgent.mShadows.resolveVFS(name);
      if (fs == null) {
        if (isLoggingDebug())
          logDebug("skipping deleteAll for VFS (either not responsible or non-switchable) : " + name);
        continue;
      }
      committed(); // mark the deployment as committed
      try {
        deleteAllFiles(fs);
      } catch (IOException ioe) {
        handleError(ioe);
      }
    }
  }

  //-------------------------------------
  
  void deleteAllItems(List pRepositories)
      throws RepositoryException, DeploymentException {
    if (pRepositories == null) {
      throw new IllegalArgumentException();
    }
    int count = pRepositories.size();
    if (count == 0) {
      if (isLoggingDebug()) {
        logDebug("deleteAllItems() -> nothing to delete");
      }
      return;
    }

    ArrayList gsaList = new ArrayList(count);
    ArrayList otherList = new ArrayList(count);
    // Divide repositories.
    boolean forceManualDelete;
    // Without an agent, fall back to manual deletion.
    if (mAgent != null) {
      // A missing agent falls back to manual deletion, and an agent setting can force it too.
      forceManualDelete = mAgent.isManualDeleteAll();
    } else {
      forceManualDelete = true;
    }

    for (int i = 0; i < count; i++) {
      MutableRepository r = (MutableRepository) pRepositories.get(i);
      // GSA repositories go to the bulk delete unless manual deletion is forced; every other
      // repository is emptied item by item.
      if (!forceManualDelete && (r instanceof GSARepository)) {
        gsaList.add(r);
      } else {
        otherList.add(r);
      }
    }

    int gsaCount = gsaList.size();
    if (isLoggingDebug()) {
      List names = new ArrayList(gsaCount);
      for (int i = 0; i < gsaCount; i++) {
        GSARepository gsa = (GSARepository) gsaList.get(i);
        names.add(gsa.getAbsoluteName());
      }
      logDebug("GSA deleteAll: " + names);
    }
    // Bulk delete for the GSA repositories.
    if (gsaCount > 0)
      Utils.deleteAllItems(gsaList);

    // Manual delete for other repositories.
    int otherCount = otherList.size();
    for (int i = 0; i < otherCount; i++) {
      MutableRepository r = (MutableRepository) otherList.get(i);
      deleteAllItems(r);
    }
  }
  
  void deleteAllItems(MutableRepository pRepository)
      throws RepositoryException {
    if (isLoggingDebug()) {
      logDebug("deleteAll by querying: " + pRepository);
    }

    // Delete all items of every item descriptor
    String [] descNames = pRepository.getItemDescriptorNames();
    for (int i=0; i<descNames.length; i++) {
      String descriptorName = descNames[i];
      RepositoryItemDescriptor rid =
        pRepository.getItemDescriptor(descriptorName);
      RepositoryView view =rid.getRepositoryView();
      QueryBuilder qb = view.getQueryBuilder();
      // An unconstrained query returns every item of the descriptor; a null result means there are
      // none.
      Query allQuery = qb.createUnconstrainedQuery();
      RepositoryItem[] allItems = view.executeQuery(allQuery);
      if (allItems != null) {
        for (int j=0; j<allItems.length; j++) {
          RepositoryItem item = allItems[j];
          String id = item.getRepositoryId();
          
          // References to each item are removed before the item itself is removed by id and
          // descriptor name.
          RepositoryUtils.removeReferencesToItem(item);
          pRepository.removeItem(id, descriptorName);
        }
      }
    }
  }

  //------------------------------------- 

  void deleteAllFiles(VirtualFileSystem pFileSystem)
      throws IOException
  {
    if (isLoggingDebug()) {
      logDebug("deleteAllFiles(): " + pFileSystem);
    }
    // A path with no elements addresses the file system root; when the root is missing there is
    // nothing to delete.
    VirtualPath rootPath = new VirtualPath(new String[0], 0, 0);
    VirtualFile root = pFileSystem.getFile(rootPath);
    if (!root.exists()) {
      if (isLoggingDebug()) {
        logDebug("deleteAllFiles() -> root directory " + root + " does not exist");
      }
      return;
    }
    boolean success = true;
    String[] files = root.list();
    for (int i = 0; i < files.length; i++) {
      VirtualFile file = root.getChild(files[i]);
      boolean deleted = VirtualFileUtils.deleteAll(file);
      if (isLoggingDebug()) {
        logDebug("deleteAllFiles() -> deleted " + file + ": " + deleted);
      }
      // A false result alone is not an error: the root is listed again, and IOException is raised
      // only when children remain.
      success &= deleted;
    }
    if (!success) {
      String[] leftovers = root.list();
      if (leftovers != null && leftovers.length > 0) {
        throw new IOException(ResourceUtil.format(RConstants.FILES_NOT_DELETED, pFileSystem));
      }
    }
  }

  //-------------------------------------

  private void update()
  {
    synchronized (mAgent.mStatus) {
      // No status update is made while the status holds 901, the state checkForHalt treats as a
      // stop, so a stop is never overwritten.
      if (mAgent.mStatus.getState() != 901) {
        StatusUtil.update(mAgent.mStatus);
      }
    }
  }

  //-------------------------------------

  private void update(int pState)
  {
    synchronized (mAgent.mStatus) {
      if (mAgent.mStatus.getState() != 901) {
        StatusUtil.update(mAgent.mStatus, pState);
      }
    }
  }

  //-------------------------------------

  private void update(int pState, String pErrorMsgResourceKey, 
  		      Object[] pErrorMsgResourceArguments, 
  		      Throwable pException)
  {
    synchronized (mAgent.mStatus) {
      // Only a non-null message key, argument array and exception are set; otherwise earlier
      // values on the status stay in place.
      if (mAgent.mStatus.getState() != 901) {
        mAgent.mStatus.setState(pState);
        if (pErrorMsgResourceKey != null) {
          mAgent.mStatus.setErrorMsgResourceKey(pErrorMsgResourceKey);
        }
        if (pErrorMsgResourceArguments != null) {
          mAgent.mStatus.setErrorMsgResourceArguments(pErrorMsgResourceArguments);
        }
        if (pException != null) {
          mAgent.mStatus.setErrorCausedByException(pException);
        }
        StatusUtil.update(mAgent.mStatus);
      }
    }
  }

  //-------------------------------------

  private boolean isLoggingInfo() {
    // These helpers forward to the agent, so this thread logs under the agent's log settings.
    return mAgent.isLoggingInfo();
  }

  private void logInfo(String pMessage) {
    mAgent.logInfo(pMessage);
  }

  private void logInfo(Throwable pThrowable) {
    mAgent.logInfo(pThrowable);
  }

  private void logInfo(String pMessage, Throwable pThrowable) {
    mAgent.logInfo(pMessage, pThrowable);
  }

  private boolean isLoggingWarning() {
    return mAgent.isLoggingWarning();
  }

  private void logWarning(String pMessage) {
    mAgent.logWarning(pMessage);
  }

  private void logWarning(Throwable pThrowable) {
    mAgent.logWarning(pThrowable);
  }

  private void logWarning(String pMessage, Throwable pThrowable) {
    mAgent.logWarning(pMessage, pThrowable);
  }

  private boolean isLoggingError() {
    return mAgent.isLoggingError();
  }

  private void logError(String pMessage) {
    mAgent.logError(pMessage);
  }

  private void logError(Throwable pThrowable) {
    mAgent.logError(pThrowable);
  }

  private void logError(String pMessage, Throwable pThrowable) {
    mAgent.logError(pMessage, pThrowable);
  }

  /**
   * Debug detail flags also come from the agent; apply reads isDebugItemDetail and
   * isDebugRepository on each operation.
   */
  private boolean isLoggingDebug() { return mAgent.isLoggingDebug(); }
  private boolean isDebugItemDetail() { return mAgent.isDebugItemDetail(); }
  private boolean isDebugRepository() { return mAgent.isDebugRepository(); }

  private void logDebug(String pMessage) {
    mAgent.logDebug(pMessage);
  }

  private void logDebug(Throwable pThrowable) {
    mAgent.logDebug(pThrowable);
  }

  private void logDebug(String pMessage, Throwable pThrowable) {
    mAgent.logDebug(pMessage, pThrowable);
  }

}
