// Stand-in for the application server host: transaction boundaries over a JTA transaction manager.
package atg.dtm;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * Begins a transaction when none is active and ends the one it began.
 */
public class TransactionDemarcation
{
  TransactionManager mTransactionManager;
  boolean mBegun;

  /** Starts a transaction unless one is already active on this thread. */
  public void begin(TransactionManager pTransactionManager) throws TransactionDemarcationException {
    mTransactionManager = pTransactionManager;
    try {
      mBegun = pTransactionManager.getStatus() == Status.STATUS_NO_TRANSACTION;
      if (mBegun)
        pTransactionManager.begin();
    }
    catch (Exception e) {
      throw new TransactionDemarcationException("cannot begin a transaction", e);
    }
  }

  /** Commits the transaction begun here. */
  public int end() throws TransactionDemarcationException {
    return end(false);
  }

  /** Commits, or with pRollback rolls back, the transaction begun here. */
  public int end(boolean pRollback) throws TransactionDemarcationException {
    if (!mBegun)
      return 0;
    mBegun = false;
    try {
      if (pRollback)
        mTransactionManager.rollback();
      else
        mTransactionManager.commit();
    }
    catch (Exception e) {
      throw new TransactionDemarcationException("cannot end the transaction", e);
    }
    return 0;
  }
}
