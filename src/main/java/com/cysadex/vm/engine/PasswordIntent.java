package com.cysadex.vm.engine;

import android.content.Context;
import android.content.Intent;

import com.cysadex.vm.common.Logger;

/**
 * Class to allow the setting of an Intent that is automatically
 * matched with a request to provide the new password for a mailbox.
 * <p>
 * This Intent can be sent to prompt the UI to request that the user
 * enter the new password for a mailbox.
 * <p>
 */
public class PasswordIntent extends MailboxSticky
{
    private static final Logger sLog = new Logger("PasswordIntent");

    private static PasswordIntent sInstance;

    /**
     * Lazily created singleton; synchronized so concurrent callers share one instance.
     */
    public static synchronized PasswordIntent get()
    {
        if (sInstance == null) {
            sInstance = new PasswordIntent();
        }

        return sInstance;
    }

    
    public void update(Context c, long st_id, String mailboxNumber)
    {
        // Holding sStickies makes the check and the rebroadcast one atomic step against other
        // sticky updates.
        synchronized(sStickies) {
            Mailbox mailbox = triggered(c, st_id);
            // The broadcast is sent only when none is set for this st_id or it names a different
            // mailbox number, so repeated calls do not rebroadcast.
            if((mailbox != null) && mailbox.mailboxNumber.equals(mailboxNumber)) {
                sLog.debug("Intent up to date: " + mailbox);
            } else {
                Intent blank = build(c, st_id, mailboxNumber);
                sLog.info("Updating intent: " + blank);
                sStickies.sendBroadcast(c, getFilter(c, st_id), blank);
            }
        }
    }

    @Override     protected String getAction(Context c) { return MessageListService.getPasswordRequiredAction(c); }
}
