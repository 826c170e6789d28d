/*
 * Collects ContentProviderOperations for the contacts provider and applies them in one applyBatch
 * call. Callers add operations, may check size, and then call execute. execute sends the whole
 * list to ContactsContract.AUTHORITY and then empties it, so the same object can gather the next
 * batch.
 */
package com.cysadex.vm.engine;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.cysadex.vm.common.Logger;

import java.util.ArrayList;

/*
 * Collects Content Provider Operations on the contacts provider so that they can be
 * applied together in a single batch.
 */
public class BatchOperation
{
  private static final Logger sLog = new Logger("BatchOperation");

  /********************************************************************************/
  /*  Private data                                                                */
  /********************************************************************************/


  private final ContentResolver mResolver;
  /**
   * Protected so subclasses can read or change the queued operations directly.
   */
  protected ArrayList<ContentProviderOperation> mOperations;


  /********************************************************************************/
  /*  Interface to subclasses                                                     */
  /********************************************************************************/


  public BatchOperation(ContentResolver resolver)
  {
    mResolver = resolver;
    mOperations = new ArrayList<>();
  }


  public int size()
  {
    sLog.debug("contact batch operation size: " + mOperations.size());
    return mOperations.size();
  }

  public void add(ContentProviderOperation cpo)
  {
    mOperations.add(cpo);
  }

  public void execute()
  {
    sLog.debug("execute");

    // An empty batch returns early, with no provider call and no success log.
    if (mOperations.size() == 0)
    {
      return;
    }

    final String logData = "updating contact data";
    sLog.info(logData);
    try
    {
      mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
      sLog.info(logData + " succeeded");
    }
    catch (OperationApplicationException e)
    {
      // Batch failures are only logged; no exception reaches the caller.
      sLog.error("storing contact data failed" + e);
    }
    catch (RemoteException e)
    {
      sLog.error("storing contact data failed "+ e);
    }
    // Cleared after both success and failure, so operations from a failed batch are not retried on
    // the next execute.
    mOperations.clear();
  }

}
