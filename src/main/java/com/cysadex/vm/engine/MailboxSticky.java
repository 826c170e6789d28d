package com.cysadex.vm.engine;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;

import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;

public abstract class MailboxSticky
{
    private static final Logger sLog = new Logger("MailboxSticky");

    /**
     * The ID and number that a sticky intent carries, read back from the intent's URI and extra.
     */
    public static class Mailbox
    {
        Mailbox(long mailboxId, String mailboxNumber)
        {
            super();
            this.mailboxId = mailboxId;
            this.mailboxNumber = mailboxNumber;
        }

        public final long   mailboxId;
        public final String mailboxNumber;

        @Override
        public String toString()
        {
            return "Mailbox [mailboxId=" + mailboxId + ", mailboxNumber=" + mailboxNumber + "]";
        }
    }

    protected static final Stickies sStickies = new Stickies();

    /** The intent filter for this class. */
    IntentFilter                    mFilter;

    /*
     * Builds an intent for broadcast with the given mailbox ID (to allow all UIs to identify
     * and ignore intents for mailboxes other than their own)
     */
    protected Intent build(Context ctx, long mailboxId)
    {
        // Branding is set up first because the content URI below depends on it.
        BrandedValues.initializeBranding(ctx);

        /*
         * As you might expect, this provides the "data" for the Uri. What you
         * might not expect is that it matters for intent filter matching, but
         * it does!
         */
        Uri u = ContentUris.withAppendedId(
                MessageListService.getContentURI(ctx), mailboxId);

        return new Intent(getAction(ctx), u);
    }

    /* Builds an intent for broadcast (add the mailbox number as an extra) */
    protected Intent build(Context ctx, long mailboxId, String mailboxNumber)
    {
        Intent ret = build(ctx, mailboxId);

        ret.putExtra("mailboxnumber", mailboxNumber);

        return ret;
    }

    /*
     * Send a sticky for the given mailbox
     */
    public void send(Context ctx, long mailboxId, String mailboxNumber)
    {
        Intent i = build(ctx, mailboxId, mailboxNumber);
        sLog.info("Sending intent: " + i);
        // The filter holds the mailbox's exact path, so a later clear for the same mailbox finds
        // and removes this sticky.
        sStickies.sendBroadcast(ctx, getFilter(ctx, mailboxId), i);
    }

    /*
     * Clear a sticky for the given mailbox ID
     */
    public void clear(Context ctx, long mailboxId)
    {
        Intent i = build(ctx, mailboxId);
        sLog.info("Clearing intent: " + i);
        sStickies.remove(ctx, getFilter(ctx, mailboxId));
        // The clearing intent has no mailbox number extra, so receivers can tell it from a send.
        ctx.sendBroadcast(i);
    }

    /* Match on action, scheme and authority. */
    protected IntentFilter getFilter(Context ctx)
    {
        // The filter is built once and cached; the context of the first call decides its action,
        // scheme and authority.
        if (mFilter == null)
        {
            mFilter = new IntentFilter(getAction(ctx));
            mFilter.addDataScheme(
                    MessageListService.getContentURI(ctx).getScheme());
            mFilter.addDataAuthority(
                    MessageListService.getContentURI(ctx).getAuthority(), null);
        }
        return mFilter;
    }

    /*
     * Now match a particular mailbox_id
     */
    protected IntentFilter getFilter(Context ctx, long mailboxId)
    {
        // The cached filter is copied before the path is added, so the shared match-any-mailbox
        // filter is not narrowed.
        IntentFilter filter = new IntentFilter(getFilter(ctx));
        filter.addDataPath(
                ContentUris.withAppendedId(MessageListService.getContentURI(ctx),
                        mailboxId).getPath(),
                PatternMatcher.PATTERN_LITERAL);

        return filter;
    }

    /* Return the Mailbox if it has been triggered. */
    public Mailbox triggered(Context ctx)
    {
        // Matches a sticky for any mailbox, so with several triggered the result is whichever
        // Stickies.has returns.
        return triggered(ctx, getFilter(ctx));
    }

    /* Return the Mailbox if it has been triggered. */
    protected Mailbox triggered(Context ctx, IntentFilter filter)
    {
        Intent i = sStickies.has(ctx, filter);

        if (i != null)
        {
            /* Reconstitute the id and number from the intent */
            return new Mailbox(
                    ContentUris.parseId(i.getData()),
                    i.getStringExtra(
                            "mailboxnumber"));
        }
        else
        {
            return null;
        }
    }

    /* Return the Mailbox if it has been triggered. */
    public Mailbox triggered(Context ctx, long mailboxId)
    {
        return triggered(ctx, getFilter(ctx, mailboxId));
    }

    /*
     * Give the action of the derived class
     */
    protected abstract String getAction(Context ctx);
}
