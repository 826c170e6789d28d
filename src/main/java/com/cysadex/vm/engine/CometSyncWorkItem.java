package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;

import org.apache.http.NoHttpResponseException;
import org.json.JSONException;

/**
 * CometSyncWorkItem class handles all comet synchronous work items. Processing
 * for each type of work is implemented in the doWork method of the subclasses.
 * 
 * 
 */

abstract public class CometSyncWorkItem extends WorkItem {
    Logger sLog = new Logger("CometSyncWorkItem");

    /**
     * All construction arguments pass straight to WorkItem; this class adds no state beyond its
     * logger.
     */
    CometSyncWorkItem(EngineContext ctx, long id, String key, String msg, int flag,
            int defaultOnFail, WorkRequestManager workRequestManager) {
        super(ctx, id, key, msg, flag, defaultOnFail, workRequestManager);
    }

    /**
     * Removes this item's flag from the given flags and adds the flags returned
     * by doWork. Network failures trigger a resync; other failures add no
     * flags.
     */
    @Override
    protected int reallyRun(int ret) throws TryLaterException, InterruptedIOException,
            VVMBadCredentialsException, VVMSessionExpiredException, ResyncException {
        // Everything after the try block depends on every non-rethrowing catch assigning work, so
        // a new catch clause must set it too.
        int work;
        try {
            work = doWork(); // flags to add once this item has run
        } catch (IOException e) {
            // Rethrowing lets the IOException be sorted by subtype; the more specific types must
            // stay above the plain IOException clause or they would never be reached.
            try {
                throw e;
            } catch (SocketTimeoutException se) {
                throw new ResyncException();
            } catch (InterruptedIOException ie) {
                throw new ResyncException();
            } catch (NoHttpResponseException ne) {
                throw new ResyncException();
            } catch (IOException oe) {
                // A generic IO failure is logged and retried later, unlike timeouts, interruptions
                // and missing responses, which resync at once.
                logIOException(oe);
                throw new ResyncTryLaterException();
            }
        } catch (JSONException e) {
            processException(e);
            work = 0;
        } catch (VVMSessionExpiredException e) {
            // An expired session returns straight away, so the item's flag is left to
            // processException rather than being cleared below.
            return processException(e, ret);
        } catch (VVMServerErrorException e) {
            processException(e);
            work = 0;
        } catch (VVMException e) {
            processException(e);
            work = 0;
        }

        sLog.debug("Finished COMET work item, removing flag " + mFlag + ", adding " + work);

        // Clears only this item's bit and ORs in follow-up work; for example, ret 0b0110, mFlag
        // 0b0010 and work 0b1000 give 0b1100.
        return (ret & ~mFlag) | work;
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        // An empty set places comet work items in no category.
        return EnumSet.noneOf(WorkItemCategories.class);
    }
}
