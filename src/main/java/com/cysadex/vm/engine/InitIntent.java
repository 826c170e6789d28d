package com.cysadex.vm.engine;

import android.content.Context;

/**
 * MailboxSticky which handles the initialisation of existing, un-newed
 * mailboxes.
 */
public class InitIntent extends MailboxSticky {

    private static InitIntent sInstance = null;

    /**
     * Make sure we only create one Intent.
     *
     * @return The Intent.
     */
    public static synchronized InitIntent get() {
        // The method is synchronized so concurrent callers can never create two instances.
        if (sInstance == null) {
            sInstance = new InitIntent();
        }
        return sInstance;
    }


    @Override
    protected String getAction(Context context) {
        // The sticky action comes from MessageListService, so it matches the action that service
        // uses for uninitialised mailboxes.
        return MessageListService.getUninitializedMailboxAction(context);
    }
}
