package com.cysadex.vm.engine;

import android.content.Intent;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;

import org.apache.http.NoHttpResponseException;
import org.json.JSONException;

/**
 * Base for one unit of sync work on a mailbox. Subclasses supply doWork() and their categories;
 * run() gates on mFlag, counts the item as in progress per category and maps exceptions to flags
 * or retry exceptions.
 */
public abstract class WorkItem {
	/**
	 * Possible Work Item categories that this work item can belong to.  Each
     * represents a display functionality on the phone
	 */
	public enum WorkItemCategories {
		CONTACTS,
		DIALER,
		MESSAGES,
		ECM,
		TRASH,
		SETTINGS;
		
		/**
		 * Counts live in the manager's array, indexed by ordinal, so reordering or inserting
		 * constants changes which slot each category uses.
		 */
		private int getInProgressCount(WorkRequestManager workRequestManager) {
			return workRequestManager.mCategoriesInProgressCount[this.ordinal()];
		}
		
		/**
		 * Never takes a count below zero, so an extra finish leaves it at 0 instead of -1.
		 */
		private void decreaseProgressCountByOne(WorkRequestManager workRequestManager) {
			if (workRequestManager.mCategoriesInProgressCount[this.ordinal()] > 0) {
				workRequestManager.mCategoriesInProgressCount[this.ordinal()] -= 1;
			}
		}
		
		private void increaseProgressCountByOne(WorkRequestManager workRequestManager) {
			workRequestManager.mCategoriesInProgressCount[this.ordinal()] += 1;
		}
	}
	
	/** debugging stream */
	private final Logger mLog;
    private static final Logger sLog = new Logger("WorkItem");
    private final EngineContext mContext;
    /** ID of mailbox this thread is operating on */
    private final long mMailboxId;
    /** number of mailbox this thread is operating on */
    private final String mMailboxNumber;
    
    /** name information */
    private final String mName;
    
    /** flag to indicate this task is enabled */
    protected final int mFlag;
    /** flag(s) automatically set when task cleared, typically used to make tasks sequential */
    private final int mNextFlags;
    
    /** The sticky intent. This is kept up to date by updateStickyIntent whenever we broadcast a change
     * to the current set of categories of WorkItems in progress. We store it so that a newly started 
     * activity can find out which categories of WorkItems are in progress for a given mailbox.
     */
    private static Intent sStickyIntent;
    
    /** Reference to the WorkRequestManager calling doWork **/ 
    private final WorkRequestManager mWorkRequestManager;
    
    /** The number of distinct categories that a WorkItem can belong to */
    public static final int NUM_CATEGORIES = WorkItemCategories.values().length;
    
    /** The set of categories this WorkItem currently belongs to */
    private EnumSet<WorkItemCategories> mCategories;
	
	/**
	 * Constructor - creates the work item.
	 * 
     * @param context parent service
     * @param mailboxId id of this task's mailbox
     * @param mailboxNumber number of this task's mailbox
	 * @param name the name of the work item
	 * @param flag flag to indicate task is enabled
	 * @param nextFlags mask of flag(s) automatically added when task finishes
     * @param workRequestManager The work request manager calling this work item's doWork() 
	 */
	WorkItem(EngineContext context, long mailboxId, String mailboxNumber, String name, int flag, int nextFlags,
			WorkRequestManager workRequestManager)
	{
		// Log tag is the name plus the mailbox number, e.g. "Inbox 1234".
		mLog = new Logger(new StringBuilder(name).append(" ").append(mailboxNumber).toString());
		mContext = context;
		mMailboxId = mailboxId;
		mMailboxNumber = mailboxNumber;
		mName = name;
		
		mFlag = flag;
		mNextFlags = nextFlags;
		
		mWorkRequestManager = workRequestManager;
		
		// Fixed once here. The abstract method runs before any subclass constructor body, so
		// subclass fields it reads are still defaults.
		mCategories = this.getWorkItemCategories();
	}
	
	abstract int doWork() throws IOException, JSONException, VVMException;
	
  /**
   * Set the current list of categories that this WorkItem belongs to. Different instances of the same subclass 
   * of WorkItem may belong to different lists of categories depending on the parameters they were constructed with.
   */
	abstract EnumSet<WorkItemCategories> getWorkItemCategories();
	
	/**
	 * This runs the work item, processing all the exceptions that can occur
	 *
     * @param flags the flags to run with
	 * @return new flags
	 * @throws VVMAccountBlockedException 
	 * @throws VVMBadCredentialsException 
	 * @throws VVMSessionExpiredException 
	 * @throws InterruptedIOException 
	 * @throws TryLaterException
	 * @throws ResyncException 
	 */
	int run(int flags) throws VVMAccountBlockedException, VVMBadCredentialsException, VVMSessionExpiredException,
	    TryLaterException, InterruptedIOException, ResyncException
	{
		// Thread.interrupted() clears the interrupt status as it checks, so the interrupt reaches
		// callers only through this exception.
		if (Thread.interrupted())
		{
			mLog.info("Thread was interrupted");
			throw new InterruptedIOException();
		}

		// Runs only when this item's own bit is in flags. Otherwise flags come back unchanged,
		// with mNextFlags not added either.
		if ((mFlag & flags) != 0)
		{
			mLog.debug("Run");
		
			try
			{
				flags = reallyRun(flags);
			}
			catch (VVMRequestIncompleteException e)
			{
				// The item is treated as done, but the flags carried by the exception are merged
				// so that work gets queued again.
				int run_again_flags = e.getSyncFlags();
				
				mLog.warn("Request failed but continuing with the loop with flags : " + run_again_flags);
				
				// Send the run work item again at a later point.
                flags |= run_again_flags;
			}
			mLog.debug("Adding preconfigured next flags " + mNextFlags);
			// Added after any run that did not throw, including the incomplete case. This is what
			// chains items one after another.
			flags |= mNextFlags;
		}
		
		return(flags);
	}
	
    /**
     * Returns the updated flag set. It clears mFlag and ORs in doWork's result, and turns each
     * failure into a retry exception, a rethrow or a flag change.
     */
    protected int reallyRun(int flags)
        throws TryLaterException, InterruptedIOException, VVMBadCredentialsException, 
                VVMAccountBlockedException, VVMSessionExpiredException, ResyncException,
                VVMRequestIncompleteException
    {
        int newflags = 0;
        
        try
        {
            newflags = trackandDoWork();
        }
        catch (FileNotFoundException fe)
        {
            mLog.exception("File IO exception", fe);
            Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, R.string.ERROR_FILE_IO, mName, fe);
            
            // FileNotFoundException extends IOException, so it has to be caught before the general
            // IOException clause.
            throw new TryLaterException();
        }
        catch (SocketTimeoutException e)
        {
            mLog.error("Socket timeout");
            Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, R.string.ERROR_NETWORK_ERROR, mName, e);
            
            throw new TryLaterException();
        }
        catch (InterruptedIOException e)
        {
            mLog.exception("interrupted IO", e);
            throw(e);
        }
        catch (NoHttpResponseException e)
        {
            // Treat a missing HTTP response as an interrupted COMET request
            mLog.debug("COMET interrupted ? NoHttpResponseException");
            // This handler also sits ahead of the IOException clause.
            throw new InterruptedIOException();
        }
        catch (IOException e)
        {
            logIOException(e);
            throw new TryLaterException();
        }
        catch (JSONException e)
        {
            // processException always throws, so this path never reaches the flag update below.
            processException(e);
        }
        catch (VVMAccountBlockedException e)
        {
            mLog.warn("Account blocked");
            throw(e);
        }
        catch (VVMBadCredentialsException e)
        {
            mLog.warn("PIN/password/Token no good");
            throw(e);
        }
        catch (VVMLoginRetryExceededException e)
        {
            mLog.warn("Login retry limit exceeded");
            Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, e.getMsgId(), mName, e);

            throw new VVMBadCredentialsException();
        }
        catch (VVMRequestIncompleteException e)
        {
            throw (e);
        }
        catch (VVMSessionExpiredException e)
        {
            // Can return early with flags that still include mFlag, so this item stays queued and
            // runs again.
            return processException(e, flags);
        }
        catch (VVMCacheFullException e)
        {
            mLog.info("Cache full");
            // Download of bodies stops; mFlag is still cleared below and newflags stays 0.
            flags &= ~WorkRequestManager.KICK_GET_BODIES;
        }
        catch (VVMServerErrorException e)
        {
            // The more specific VVMException subclasses have to be caught before this generic one
            // so their own handling applies.
            processException(e);
        }
        catch (VVMException e)
        {
            processException(e);
        }
        
        mLog.debug("Finished work item, removing flag " + mFlag + ", adding " + newflags);
        
        // Example: flags=0b0110, mFlag=0b0010, newflags=0b1000 gives 0b1100.
        flags = (flags & ~mFlag) | newflags;
        
        return(flags);
    }
    
    /**
     * Handle a change to the set of categories of WorkItems in progress, 
     * by lowering or raising the counts of WorkItems in each of the
     * categories that this WorkItem is in by one and then calling
     * updateStickyIntent()
     */
    private int trackandDoWork() throws IOException, JSONException, VVMException {
        // The number of categories that the work item is starting a new
        // category of work in
        updateCategoryCountAndBroadcast(true);
        
        try {
            // The decrement sits in finally, so the count goes back down even when doWork throws.
            // Otherwise a category would show as busy forever.
            return doWork();
        } finally {
            // The number of categories that the work item has finished
            // doing an original category of work in
            updateCategoryCountAndBroadcast(false);
        }
    }

    /**
     * isStarting true adds one to each category this item is in, false takes one away. Afterwards
     * it rebuilds the busy/idle snapshot and broadcasts it.
     */
    private void updateCategoryCountAndBroadcast(boolean isStarting) {
        Intent newIntent;
        
        // We want to synchronize these operations across the WorkItem
        // and across the WorkRequestManager because two WorkItems can concurrently
        // increase or decrease the count of WorkItems of a given 
        // category
        // e.g. WorkItem A finishes and decrements the number of 
        // Trash/ECM items in progress to 1
        // WorkItem B starts and increases the number of ECM items
        // in progress to 2
        // Both decrements must happen before the increment (or vice-versa),
        // or the count of WorkItems in progress will get messed up  
        synchronized(mWorkRequestManager.mCategoriesInProgressCount) {
            // Add or subtract 1 in each of the categories that the WorkItem is in
            for (WorkItemCategories wic : mCategories) {
                // All categories change under a single lock, so a snapshot never shows half of an
                // update.
                if (isStarting) {
                    mLog.debug("Starting WorkItem in " + wic + " - increase category counts");
                    wic.increaseProgressCountByOne(mWorkRequestManager);
                } else {
                    mLog.debug("Finishing WorkItem in " + wic + "- decrease category counts");
                    wic.decreaseProgressCountByOne(mWorkRequestManager);
                }
            }
            
            // Re-create the array of booleans denoting whether a given category of work is in progress
            // and update the sticky intent for this changed information
            Boolean[] categoriesDoingWork = new Boolean[NUM_CATEGORIES];
            
            for(WorkItemCategories wic : WorkItemCategories.values()) {
                // A category counts as busy while any item in it is running.
                if (wic.getInProgressCount(mWorkRequestManager) == 0) {
                    mLog.debug("Not doing work in category " + wic);
                    categoriesDoingWork[wic.ordinal()] = false;
                } else {
                    mLog.debug("Doing work in category " + wic);
                    categoriesDoingWork[wic.ordinal()] = true;
                }
            }
            
            // Create an intent containing the updated information
            // on whether or not various functionalities are currently doing work
            newIntent = formDoingWorkIntent(categoriesDoingWork);
        }
        
        // Update the sticky intent with the intent that contains
        // the information about which functionalities are currently doing work 
        WorkItem.updateStickyIntent(mContext, newIntent);
    }
    
    /**
     * Update the intent we use to tell listeners which functionalities on our app are currently doing work, broadcast this
     * new intent and update the sticky intent
     */
     public synchronized static void updateStickyIntent(EngineContext context, Intent intent) {
        // Store the new sticky intent, then send it to everyone who's listening for it
        sLog.info("Send categoriesIntent: " + intent);
        // Replaced even while broadcasts from other threads are racing, so the latest caller wins,
        // not necessarily the latest counts.
        sStickyIntent = intent;
        
        context.sendBroadcast(intent);
    }

    /**
     * Retrieve the most recent intent that was broadcast and used to update the sticky intent -
     * the one containing information on which functionalities of the components of the app are currently doing work
     */
    public synchronized static Intent getStickyIntent() {
        return sStickyIntent;
    }
    
    /**
     * Return an intent containing information about which functionalities are doing work
     */
    private Intent formDoingWorkIntent(Boolean[] categoriesDoingWork) {
        // The booleans are listed by ordinal, so readers depend on the enum order.
        String workingCategories = Utils.convertArrayToCommaDelimitedString(categoriesDoingWork);
        // We're only interested in using this in-process, so there's no need to send our intent to a particular
        // broadcast listener or to constrain it with any category.
        Intent homeIntent = new Intent();
        homeIntent.setAction(MessageListService.getDoingWorkAction(mContext));
        homeIntent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
        homeIntent.putExtra(BrandedValues.getExtraWorkItemCategories(), workingCategories);
        
        return homeIntent;
    }

    protected void logIOException(IOException e)
    {
        mLog.exception("IO exception", e);
        
        // This also clears the interrupt status. No error is raised when the IO failed because of
        // an interrupt.
        if (!Thread.interrupted())
        {
            Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, R.string.ERROR_NETWORK_ERROR, mName, e);
        }
    }

    protected void processException(JSONException je) throws TryLaterException
    {
        mLog.exception("JSON exception", je);
        Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, R.string.ERROR_SERVER_ERROR, mName, je);
        // The session is dropped because the response could not be parsed.
        throw new KillSessionTryLaterException();
    }
    
    protected int processException(VVMSessionExpiredException je, int flags) throws VVMSessionExpiredException, KillSessionTryLaterException, KillSessionRetryNowException
    {
        // This exception can mean either that the connection is dead, or that
        // the server didn't accept the data we sent. With no new flags, kill
        // the session and retry; otherwise respin with the supplied flags.
        
        mLog.info("Handling session expired exception");
        
        // Zero flags is taken to mean a dead connection. Any other value means respin.
        int newflags = je.getSyncFlags();
        
        if (newflags == 0)
        {
            // Dead connection - kill it and retry
            mLog.info("Session expiry exception and no new flags, killing session");
            throw new KillSessionRetryNowException();
        }
        else
        {
            // The server rejected the data - respin with the new flags
            mLog.info("Session expiry exception says to respin with new flags");
            // mFlag stays set in the returned value, so the item runs again with the extra work
            // added.
            return(flags | newflags);
        }
    }
    
    protected void processException(VVMException je) throws TryLaterException
    {
        mLog.exception("Generic VVM exception", je);
        Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, je.getMsgId(), mName, je);
        throw new TryLaterException();
    }
    
    protected void processException(VVMServerErrorException je) throws TryLaterException
    {
        // This is subtly different to the generic VVM error handler above
        // we don't know whether there will be a good session on the other end
        // of the connection at this stage, so kill it and try again
        mLog.exception("Server error exception", je);
        Errors.raise(mContext, 0, mMailboxId, mMailboxNumber, je.getMsgId(), mName, je);
        throw new KillSessionTryLaterException();
    }
}
