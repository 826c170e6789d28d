package com.cysadex.vm.engine;

import android.accounts.Account;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.cysadex.vm.common.Logger;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Synchronization service class.
 *
 */
public class ContactsSyncService extends Service 
implements ServiceConnection 
{
    private static final Logger sLog = new Logger("ContactsSyncService");
    
    /**
     * Guards creation of the single static adapter shared by every instance of this service.
     */
    private static final Object sSyncAdapterLock =  new Object();

    private static ContactsSyncAdapter sSyncAdapter = null;
    
    /** Stores the accounts waiting to be synced. */
    private HashMap<Account, Boolean> mAccountToSync = 
            new HashMap<Account, Boolean>();
    
    private volatile ContactsInterface mContactsInterface;
    
    /** True if we bound to the Message List Service */
    private boolean mBound = false;
    
    /** Constructor. */
    public ContactsSyncService() 
    {
        super();
    }
    
    @Override
    public void onCreate()
    {
        sLog.debug("onCreate");   	
        
        super.onCreate();
        
        /* Instantiate the sync adapter. */
        synchronized (sSyncAdapterLock) 
        {
            // Only the first onCreate builds the adapter, so it stays tied to the service instance
            // that created it.
            if (sSyncAdapter == null)
            {
                sSyncAdapter = new ContactsSyncAdapter(
                        getApplicationContext(), 
                        true,
                        this);
            }
        }
        
        /* Bind the message service - needed to actually do the sync. */
        mBound = bindService(new Intent(this, MessageListService.class), 
                this, BIND_AUTO_CREATE);
    }
    
    /** 
     * Call the triggerContactsSync method on the contactsSync object, or
     * store the parameters to resynch after the message service binding
     * completes.
     *  
     * @param account The account to sync contacts for
     * @param uploadChanges True if only the local changes to the database
     *                      should be uploaded.
     */
    protected void triggerContactsSync(Account account, boolean uploadChanges)
    {
        sLog.debug("triggerContactsSync for account " + account.name);
        
        synchronized (mAccountToSync)
        {
            ContactsInterface contactsInterface = mContactsInterface;
            if (contactsInterface != null)
            {
                contactsInterface.triggerContactsSync(account, uploadChanges);
            }
            else
            {
                // Queued per account; a repeated request before connection overwrites the earlier
                // upload flag, so only the latest is run.
                mAccountToSync.put(account, uploadChanges);
            }
        }
    }
    
    /**
     * Overridden onServiceConnected method. Triggers any contact syncs that
     * were requested before the binding completed.
     * 
     * @param className       Component to connect to the application
     * @param service         Interface to communicate with the service 
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {   
        sLog.info("Connected to MessageListService");
        // The cast requires the binder to be MessageListService's local binder, meaning the
        // service runs in the same process.
        MessageListService.LocalBinder binder = (MessageListService.LocalBinder)service;
        ContactsInterface contactsInterface = binder.getContactsInterface();
        
        synchronized (mAccountToSync)
        {
            mContactsInterface = contactsInterface;
        
            /* Run any syncs requested before we were connected. */
            for (Iterator<Account> iterator = mAccountToSync.keySet().iterator();
                    iterator.hasNext();)
            {
                Account account = iterator.next();
                contactsInterface.triggerContactsSync(account, mAccountToSync.
                        get(account));
                // Removing each entry as it is run means a later reconnection does not replay syncs
                // that already ran.
                iterator.remove();
            }
        }
    }
    
    /**
     * Receives the onServiceDisconnected callback.
     * 
     * @param className       Component to connect to the application
     */
    @Override
    public void onServiceDisconnected(ComponentName className) 
    {
        sLog.info("Disconnected from MessageListService");
        // Later requests are queued again until the next onServiceConnected.
        mContactsInterface = null;
    }
    
    @Override
    public void onDestroy()
    {
        sLog.debug("onDestroy");
        
        /* Ensure we are not retained. */
        sSyncAdapter = null;
        super.onDestroy();
        
        /* Unbind from the Message List Service. */
        if (mBound)
        {
        	sLog.debug("unbinding service");
            unbindService(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        sLog.debug("onBind called for intent " + intent);
        /* Check the action of the request: if it is for a Sync Adapter, 
         * return that; if it is for testing binder, return that; if it is for
         * anything else, return null.  */
        IBinder ret = null;
        String action = intent.getAction();
        if ("android.content.SyncAdapter".equals(action))
        {
        	sLog.debug("sync adapter bind");
            // Relies on onCreate having already built the static adapter; it is null after
            // onDestroy.
            ret = sSyncAdapter.getSyncAdapterBinder();
        }
        else if ("com.cysadex.cp.unbrandedpackage.test".equals(action))
        {
            // Test-only binder exposing this service instance; any other action gets null.
            ret = mTestBinder;
        }
        return ret;
    }
    
    /** The test binder. We use this to peek at the contents of the sync service
     * for UT purposes. 
     * 
     */
    private final TestBinder mTestBinder = new TestBinder();
    
    /**
     * A binder class for the Contacts Sync Service to enable testing. 
     *
     */
    public class TestBinder extends Binder 
    {
        public ContactsSyncService getContactsSyncService()
        {
            return ContactsSyncService.this;
        }
    }
}
