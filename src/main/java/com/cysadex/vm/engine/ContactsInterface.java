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
     * @param mailboxId The mailbox whose contacts are refreshed
     * @param force Whether to refresh even if the contacts are recent
     */
    public void refreshContactList(long mailboxId, boolean force);
}
