package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.os.StrictMode;

import com.cysadex.vm.common.Logger;

/**
 * This class is a persistent data store that provides mechanisms to control the 
 * flow of work requests to and from sync threads that run concurrently.
 * 
 * It provides mechanisms to 
 * - initialise/start the threads
 * - kill/remove the threads
 * - set/remove/trigger work requests to individual threads 
 *   (when a call to kick() or setPriorityMessage() is made)
 * - interrupt threads
 * - provide a communications channel between the threads (e.g. for exceptions/errors) 
 * 
 */
class WorkRequestManager
{
	/** Channel for logging */
	private Logger mLog = new Logger("WorkRequestManager");

	/** 
	 * Collection of flags for individual work requests.
	 * Requests and responses to the same work / area of the app 
	 * should use the same flags.
     * Flag can either be directed to the main work thread (small GETs), or 
     * to the message download thread (big GETs), or be system-wide 
	 */
	static final int KICK_SEND_COMMANDS = 1;
	static final int KICK_GET_INBOX = 2;
	static final int KICK_GET_BODIES = 4;
	static final int KICK_GET_TRASH = 8;
	static final int KICK_UPDATE_SETTINGS = 16384;
	static final int KICK_SEND_MAILBOX_COMMANDS = 16;
	static final int KICK_GET_CONTACTS = 32;
    static final int KICK_SEND_ICM = 64;
    static final int KICK_GET_ICM = 128;
	static final int KICK_MAKE_CTD_CALL = 256; // Start a new thread to make a call
	static final int KICK_NETWORK_CHANGED = 512;
    static final int KICK_WAKE_COMET = 1024; // Wake comet.
	static final int KICK_SEND_CONTACTS = 2048;
	static final int KICK_END_CTD_CALL = 4096; // Tell a CTD thread to shut down
	static final int KICK_CHANGE_PASSWORD = 8192;
	static final int KICK_REGISTER_DEVICE = 32768;
	
	/** collections of threads */
    final MailboxSyncThread mMainWorkThread;
    protected MailboxSyncThread mCometThread;
    final MailboxSyncThread mCTDMonitorThread;
    private final MailboxSyncThread mContactsSyncThread;
    private final MailboxSyncThread mMessageDownloadThread;
    
    /** The number of WorkItems in progress in each category */
    int[] mCategoriesInProgressCount = new int[WorkItem.NUM_CATEGORIES];
    
    /** parent object */
    private EngineContext mEngineContext;
    
    /** The time of the last contacts update */
    private long mLastContactsUpdateTime = 0;
    
    /** The contact correlator contains information about which number 
     * correspond to which contact names */
    private final ContactCorrelator mContactCorrelator;
    
    /** structure to hold information about the CTD call we are making */
    public final CTDCallData mCTDCallData;
    
    /** structure to hold data associated with the ChangePassword work
     * item */
    public final ChangePasswordData mChangePasswordData;

    /** The cached Class of Service options for this mailbox */
    private final CosOptions mCosOptions;
    
    /**
     * initialise the threads
     */
    WorkRequestManager(EngineContext context, ContentValues mailboxRow, String mailboxNumber)
    {
    	// getAsInteger returns an Integer, and unboxing a missing "_id" would throw.
    	int mailboxId = mailboxRow.getAsInteger("_id");
    	mLog = new Logger("WorkRequestManager " + mailboxId);
    	mEngineContext = context;
        
        mContactCorrelator = new ContactCorrelator();
        mCTDCallData = new CTDCallData();
        mChangePasswordData = new ChangePasswordData();
        mCosOptions = new CosOptions(mEngineContext, mailboxId);
        
        int initialFlags;

        // Initialise the main SyncThread flags
        if (mCosOptions.isVoicemailAllowed()) {
            mLog.debug("Initial creation of WorkRequestManager - VM allowed");

            // A fixed set of the main thread's own work bits, not KICK_* values. 19 equals 17 plus
            // bit 2, so voicemail adds only that bit.
            initialFlags = 19;
        } else {
            initialFlags = 17;
        }
        
        if (mCosOptions.isECMAllowed()) {
            mLog.debug("Initial creation of WorkRequestManager - ECM allowed");

            // Adds a further main-thread work bit when ECM is allowed.
            initialFlags |= 0x1000;
        }
        
        // Create the sync threads. We'll get these to start as soon as the caller gets around
        // to starting them.

        // Main work thread
        mMainWorkThread = context.createThread(context, mailboxRow, mailboxNumber, this, "", true, initialFlags);

        // Comet notification thread
        mLog.info("Creating COMET thread");
        // Built directly rather than through createThread, and it starts out with
        // KICK_NETWORK_CHANGED as its flag value.
        mCometThread = new MailboxSyncThread(context, mailboxRow, mailboxNumber, this, "Comet", false, KICK_NETWORK_CHANGED);

        // CTD thread
        mLog.info("Creating CTD thread");
        mCTDMonitorThread = context.createThread(context, mailboxRow, mailboxNumber, this, "CTD", false, 0);

        // Contacts sync thread
        mLog.info("Creating Contacts Sync thread");
        mContactsSyncThread = context.createThread(context, mailboxRow, mailboxNumber, this, "Contacts", false, 0);
        // Contacts sync runs at the lowest priority so it does not hold up mailbox work.
        mContactsSyncThread.setPriority(Thread.MIN_PRIORITY);
        
        // Message download thread
        mLog.info("Creating Message Download thread");
        mMessageDownloadThread = context.createThread(context, mailboxRow, mailboxNumber, this, "Download", false, 0);
    }
    
    /**
     * kill the threads
     */
    void kill()
    {
    	// Make sure all the threads are really killed.
    	
    	try
        {
    	    // The following policy says "permit everything" so that the 
    	    // exception below isn't reported multiple times
    		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    		
    		// Killing can throw InterruptedException. Any thread after the one that threw is then
    		// left as it is.
    		mMainWorkThread.kill();
    		
    		// Only the Comet thread is null-checked, because it is the only field here that is not
    		// final.
    		if (mCometThread != null)
    		{
    			mCometThread.kill();
    		}
            
            mCTDMonitorThread.kill();
            
            mContactsSyncThread.kill();
            
            mMessageDownloadThread.kill();
        }
    	catch (InterruptedException ie)
    	{
    	    // This thread was interrupted while killing one of the sync threads
    	    mLog.error("Interruped while killing sync thread");
    	}
    }
    
    /** Set a priority message / choose priority mode */
    void setPriorityMessage(long MessageId, boolean on) {
    	mMessageDownloadThread.setPriorityMessage(MessageId, on);
    }
    
    /**
     * called to get all the threads started when the user is logged in
     */
    void start()
    {
    	mMainWorkThread.start();
    	
    	if (mCometThread != null)
    	{
    		mCometThread.start();
    	}
    	
        mCTDMonitorThread.start();
        
        mContactsSyncThread.start();
        
        mMessageDownloadThread.start();
    }

    /**
     * called to interrupt all the threads when the user is going logged out
     */
    void interruptAllIO()
    {
    	mMainWorkThread.interruptAllIO();
    	
    	if (mCometThread != null)
    	{
    		mCometThread.interruptAllIO();
    	}
    	
        mCTDMonitorThread.interruptAllIO();
        
        mContactsSyncThread.interruptAllIO();
        
        mMessageDownloadThread.interruptAllIO();
    }
    
    CommPortalSession getSession()
    {
    	return(mMainWorkThread.mSession);
    }

	/**
	 * tell the threads that they need to perform a task
	 * 
	 * @param setFlags flags to use
	 * @param changePasswordData object for holding details needed for the change
	 * password task
	 * @return structure holding data associated with a change password work request
	 */
	ChangePasswordData kick(int setFlags, ChangePasswordData changePasswordData)
	{
		// Set up a KICK_CHANGE_PASSWORD's data if this tasks's
		// work flag is set
		if (((setFlags & KICK_CHANGE_PASSWORD) != 0) && (changePasswordData != null)) {
            // The lock is held while the fields are copied, so a worker reading
            // mChangePasswordData sees one whole request.
            synchronized(mChangePasswordData) {
                mLog.debug("Setting mChangePasswordData");
                
                mChangePasswordData.setOldPassword(changePasswordData.getOldPassword());
                mChangePasswordData.setNewPassword(changePasswordData.getNewPassword());
                mChangePasswordData.setCallback(changePasswordData.getCallback());
            }
		}
		
		kick(setFlags);
		
		// Returns the shared instance, not the argument.
		return mChangePasswordData;
	}
	
	/**
	 * tell the threads that they need to perform a task
	 * 
	 * @param setFlags flags to use
     * @param callData the structure holding information about the CTD call (if applicable)
	 * @return call data
	 */
	CTDCallData kick(int setFlags, CTDCallData callData)
    {
	    // Set up a KICK_MAKE_CTD's data if this tasks's
	    // work flag is set
        if (((setFlags & KICK_MAKE_CTD_CALL) != 0) && (callData != null))
        {
            // check a CTD is not currently in progress first.  
            synchronized (mCTDCallData)
            {
                // Check and set happen under one lock, so two kicks at once cannot both start a
                // call.
                if (mCTDCallData.inProgress())
                {
                	mLog.debug("existing call in progress");
                	
                	// if a call is already in progress we don't want to kick off another
                	// thread to make a new one (much worse if we kill off the currently-running
                	// one by mistake) so ignore this command.
                	setFlags = (setFlags & ~KICK_MAKE_CTD_CALL);
                }
                else
                {
                	mLog.debug("no existing call in progress");
                	
                    mCTDCallData.setSourceNumber(callData.getSourceNumber());
                    mCTDCallData.setTargetNumber(callData.getTargetNumber());
                    mCTDCallData.setAbortCall(false);
                    // Clears state left over from the previous call.
                    mCTDCallData.setCallId(null);
                }
            }
        }

        // Call the other KICK function
		kick(setFlags);
		
		return mCTDCallData;

	}

	/**
	 * tell the threads that they need to perform a task
	 * 
	 * @param setFlags the tasks they have to perform
	 */
	void kick(int setFlags)
	{
		kick(setFlags, false);
	}

	/**
	 * tell the threads that they need to perform a task
	 * 
     * @param setFlags the tasks they have to perform
	 * @param clearFlags if true all the setflags bits are cleared rather than set
	 */
	void kick(int setFlags, boolean clearFlags)
	{
	    mLog.debug("kick");
	    // Worked out under the main thread's lock and used later by the CTD monitor block.
	    int ctdFlag;
		// Main work thread
		
		synchronized(mMainWorkThread)
	    {
	        int threadFlags = 0;
	        if ((setFlags & KICK_REGISTER_DEVICE) != 0) {
                // Set up a Device Registration work item if this tasks's
	            // work flag is set
	            mLog.debug("REGISTER_DEVICE_TOKEN work flag set");
	            threadFlags |= 0x40000;
	        }
	        
            if ((setFlags & KICK_UPDATE_SETTINGS) != 0) {
                // Queue up a CMD_LIST on this thread if this tasks's
                // work flag is set
                mLog.debug("UPDATE_SETTINGS work flag set");
                threadFlags |= 0x8;
            }
		    
	        if ((setFlags & KICK_SEND_COMMANDS) != 0) {
                // Queue up a CMD_LIST on this thread if this tasks's
	            // work flag is set
	            mLog.debug("SEND_MSG_LIST_CMDS work flag set");
	            threadFlags |= 0x1;
	        }

	        if ((setFlags & KICK_SEND_MAILBOX_COMMANDS) != 0) {
	            // Queue up a send mailbox commands and get list if this tasks's
	            // work flag is set
	            mLog.debug("SEND_MAILBOX_CMDS work flag set");
	            threadFlags |= 0x40;
	        }

            if ((setFlags & KICK_GET_INBOX) != 0) {
                // Queue up a GET_MBX_LIST on this thread if this tasks's
                // work flag is set
                mLog.debug("GET_INBOX work flag set");
                threadFlags |= 0x2;
            }

            if ((setFlags & KICK_GET_TRASH) != 0) {
                // Queue up a GET_MBX_LIST on this thread if this tasks's
                // work flag is set
                mLog.debug("GET_TRASH work flag set");
                threadFlags |= 0x100;
            }

            if ((setFlags & KICK_SEND_ICM) != 0) {
                // Queue up a commit transactions on this thread if this tasks's
                // work flag is set
                mLog.debug("SEND ICM work flag set");
                threadFlags |= 0x2000;
            }
		    
		    ctdFlag = (setFlags & KICK_MAKE_CTD_CALL);

            if (ctdFlag != 0) {
                // Queue up a CTD transaction this tasks's work flag is set
                mLog.debug("Set Make CTD call work item");
                threadFlags |= 0x8000;
            }
	        
            if ((setFlags & KICK_END_CTD_CALL) != 0) {
                // Tell a running CTD call thread to stop 
                mLog.debug("Set End CTD call work item");
                threadFlags |= 0x10000;
                // Ending wins over making: when both are requested in one kick, only the end is
                // queued.
                threadFlags &= ~0x8000;
            }
	    
	        if ((setFlags & KICK_GET_ICM) != 0) {
	            // Queue up a get transactions list on this thread if this tasks's
	            // work flag is set
	            mLog.debug("GET_ICM work flag set");
	            threadFlags |= 0x1000;
	        }
	        
	        if ((setFlags & KICK_CHANGE_PASSWORD) != 0) {
                // Queue up a Change Password transaction this tasks's
                // work flag is set
                mLog.debug("CHANGE_PASSWORD work flag set");
                threadFlags |= 0x20000;
            }
	        
	        // In clear mode the computed bits are removed instead of added. Bits that map to
	        // nothing are ignored.
	        if (clearFlags)
	        {
	            mLog.debug("remove flags " + threadFlags);
	        	mMainWorkThread.mWorkFlags &= ~threadFlags;
	        }
	        else
	        {
	            mLog.debug("set flags " + threadFlags);
	        	mMainWorkThread.mWorkFlags |= threadFlags;
	        }
	            
            mLog.debug("Kick: mWorkFlags now " + mMainWorkThread.mWorkFlags);
        	mMainWorkThread.notify();
	    }
	    
		// Message download thread
		
		synchronized(mMessageDownloadThread)
		{
		    // Big GETs
		    int threadFlags = 0;
		    
            if ((setFlags & KICK_GET_BODIES) != 0 ) {
                // Queue up a bodies GET on this thread if this tasks's
                // work flag is set
                mLog.debug("GET_BODIES work flag set");
                threadFlags |= 0x4;
            }
		    
            if (clearFlags)
            {
                mLog.debug("remove flags " + threadFlags);
                mMessageDownloadThread.mWorkFlags &= ~threadFlags;
            }
            else
            {
                mLog.debug("set flags " + threadFlags);
                mMessageDownloadThread.mWorkFlags |= threadFlags;
            }
		        
	        mLog.debug("Kick: mWorkFlags now " + mMessageDownloadThread.mWorkFlags);
            mMessageDownloadThread.notify();
		}
		
        // Contacts Sync thread
		
		synchronized(mContactsSyncThread)
        {
            int threadFlags = 0;
            
            if ((setFlags & KICK_GET_CONTACTS) != 0)
            {
                // Queue up a Contacts GET on this thread if this tasks's
                // work flag is set
                mLog.debug("GET_CONTACTS work flag set");
                threadFlags |= 0x400;
            }
            
            if ((setFlags & KICK_SEND_CONTACTS) != 0)
            {
                mLog.debug("SEND_CONTACTS work flag set");
                threadFlags |= 0x800;
                
                // A send replaces a pending get in the same kick.
                threadFlags &= ~0x400;
            }
            
            if (clearFlags)
            {
                mLog.debug("remove flags " + threadFlags);
                mContactsSyncThread.mWorkFlags &= ~threadFlags;
            }
            else
            {
                mLog.debug("set flags " + threadFlags);
                mContactsSyncThread.mWorkFlags |= threadFlags;
            }
            
            mLog.debug("Kick: mWorkFlags now " + mContactsSyncThread.mWorkFlags);
            mContactsSyncThread.notify();
        }
		
	    // CTD monitor thread
	    
	    synchronized(mCTDMonitorThread)
        {
	        // Even in clear mode this only ever sets the bit, and the monitor is always notified.
	        if (ctdFlag != 0)
	        {
	            // Queue up a Monitor CTD call thread if one of the above
	            // tasks triggered it
	            mLog.debug("Monitor CTD call work item set");
	            mCTDMonitorThread.mWorkFlags |= 0x4000;
	        }

	        mLog.debug("Kick: mWorkFlags now " + mCTDMonitorThread.mWorkFlags);
	        mCTDMonitorThread.notify();
        }
	    
	    // Only wake up threads on the network indication if one of the sync
	    // triggers were hit.
	    if ((setFlags & (KICK_NETWORK_CHANGED | KICK_WAKE_COMET)) != 0) {
            mLog.debug("specifically wake threads");
            
            // The Comet thread may not exist
            if (mCometThread == null) {
                mLog.debug("No COMET thread, ignore kick");
            } else {
                synchronized(mCometThread) {
                    mCometThread.mWorkFlags |= 0x200;
                    mCometThread.notify();
                }
            }
            
            synchronized(mCTDMonitorThread) {
                mCTDMonitorThread.notify();
            }
        }

        // Only a network change also wakes the contacts and download threads, with no new flags.
        if ((setFlags & KICK_NETWORK_CHANGED) != 0) {
            mLog.debug("wake threads");

            synchronized(mContactsSyncThread) {
                mContactsSyncThread.notify();
            }
            
            synchronized(mMessageDownloadThread) {
                mMessageDownloadThread.notify();
            }
        }
	}
	
	public CosOptions getStoredCosOptions() {
	    mLog.debug("getStoredCoSOptions");
	    return mCosOptions;
	}
	
	public void storeLastContactsUpdateTime() {
	    mLog.debug("storeLastContactsUpdateTime");
	    mLastContactsUpdateTime = mEngineContext.currentTimeMillis();
	}
	
	public long getLastContactsUpdateTime() {
	    mLog.debug("getLastContactsUpdateTime");
	    return mLastContactsUpdateTime;
	}
	
	public ContactCorrelator getContactCorrelator()
    {
        return mContactCorrelator;
    }
	
	
	public final long getMailboxID() {
	    // Depends on the main thread, which the constructor always creates.
	    return mMainWorkThread.getMailboxID();
	}
	
	public final String getMailboxNumber() {
	    return mMainWorkThread.getMailboxNumber();
	}
	
	/**
     * reset the 'last_mailbox_sync' and 'last_trash_sync' columns in the DB for a mailbox
     * to 0 to force the application to update its data
     * @param mailboxId the ID of the mailbox we want to reset
     */
	public void resetSyncTime(long mailboxId, DBAdapter mDbHelper)
    {
        mLog.info("Reset last mailbox sync time for mbx " + mailboxId);

        // Setting both sync times to 0 forces a full refresh on the next sync.
        ContentValues args = new ContentValues(2);
        args.put("last_mailbox_sync", 0);
        args.put("last_trash_sync", 0);
        
        mDbHelper.setMailboxData(mailboxId, args);
    }
}
