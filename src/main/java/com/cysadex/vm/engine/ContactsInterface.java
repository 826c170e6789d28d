package com.cysadex.vm.engine;

import android.accounts.Account;

/**
 * Interface between the service and the contacts sync adapter.
 *
 */
public interface ContactsInterface
{
    /**
     * Method called at sync time to do the synchronisation.
     * 
     * @param account The account to synchronise contacts with
     * @param uploadChanges True if only new changes to the database should be
     *                      uploaded.
     */
    public void triggerContactsSync(Account account, 
            boolean uploadChanges);

    /**
     * Call the refreshContactList asynchronous call if the contact
     * sync manager is currently initialised.
     * 
     * @param contactID The raw contact id that has changed
     * @param contactHasChanges Whether the contact has changes
     */
    public void refreshContactList(long contactID, boolean contactHasChanges);
}
