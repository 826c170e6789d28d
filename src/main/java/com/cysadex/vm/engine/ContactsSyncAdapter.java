package com.cysadex.vm.engine;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.cysadex.vm.common.Logger;

/**
 * Synchronization adapter class for the contacts.
 *
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter 
{
    private static final Logger sLog = new Logger("ContactsSyncAdapter");
    
    /**
     * Sync extra key; when absent or false, the sync also downloads rather than only uploading
     * dirty contacts.
     */
    private static final String EXTRA_UPLOAD = "upload";
    
    private final ContactsSyncService mParentSyncService;
    
    /** Constructor. Construct a new instance of ContactsSyncAdapter.
     * 
     * @param context The context for which we're synchronizing
     * @param autoInitialize Passed on to AbstractThreadedSyncAdapter. See
     * android.content.ContentResolver.requestSync() for more information.
     * @param parentSyncService The parent service this instance is attached to
     */
    public ContactsSyncAdapter(Context context, boolean autoInitialize, 
            ContactsSyncService parentSyncService) 
    {
        super(context, autoInitialize);
        mParentSyncService = parentSyncService;
    }

    /**
     * Runs on the sync thread provided by AbstractThreadedSyncAdapter and hands the work to the
     * owning service, which may queue it until its binding completes.
     */
    @Override
    public void onPerformSync(
            Account account, 
            Bundle extras, 
            String authority,
            ContentProviderClient provider, 
            SyncResult syncResult)
    {
        /* If the upload extra is set, only upload dirty contacts.
         * Otherwise, this sync should also do a download. */
        boolean uploadChanges =
                (extras.containsKey(EXTRA_UPLOAD) && 
                        extras.getBoolean(EXTRA_UPLOAD));
        sLog.debug("onPerformSync for " + account +
                ", uploadChanges: " + uploadChanges);
        mParentSyncService.triggerContactsSync(account, uploadChanges);
    }
}
