package com.cysadex.vm.common;

import com.cysadex.vm.engine.DBDefinition;

/**
 * Definitions shared by the settings screens and the engine.
 */
public class SettingsDefinitions
{
    /**
     * The choices for when to notify of new messages: the mailbox's notify_when value (the index,
     * DBDefinition.Mailboxes.NOTIFY_*) and the key persisted for it (NOTIFY_KEY_*).
     */
    public enum NotifyWhen
    {
        NEVER(DBDefinition.Mailboxes.NOTIFY_NEVER, DBDefinition.Mailboxes.NOTIFY_KEY_NEVER),
        ON_MESSAGE(DBDefinition.Mailboxes.NOTIFY_ON_MESSAGE, DBDefinition.Mailboxes.NOTIFY_KEY_ON_MESSAGE),
        ON_TRANSCRIPTION(DBDefinition.Mailboxes.NOTIFY_ON_TRANSCRIPTION,
                         DBDefinition.Mailboxes.NOTIFY_KEY_ON_TRANSCRIPTION),
        /**
         * Each mIndex must be distinct: notifyWhenForIndex returns the first match.
         */
        ON_BOTH(DBDefinition.Mailboxes.NOTIFY_ON_BOTH, DBDefinition.Mailboxes.NOTIFY_KEY_ON_BOTH);

        private final int mIndex;
        private final String mKey;

        NotifyWhen(int index, String key)
        {
            mIndex = index;
            mKey = key;
        }

        public String getKey()
        {
            return mKey;
        }

        /**
         * The choice for a notify_when index. Without transcription there is no transcript to
         * wait for, so the transcript choices become notifying on the message itself. An unknown
         * index never notifies, as in DBAdapter's notification query.
         */
        public static NotifyWhen notifyWhenForIndex(int index, boolean sttAllowed)
        {
            // This is a linear search over four values. An index that none of them holds falls
            // through to NEVER.
            for (NotifyWhen notifyWhen : values())
            {
                if (notifyWhen.mIndex == index)
                {
                    // For example, index NOTIFY_ON_BOTH with sttAllowed false gives ON_MESSAGE,
                    // not ON_BOTH.
                    if (!sttAllowed && (notifyWhen == ON_TRANSCRIPTION || notifyWhen == ON_BOTH))
                    {
                        return ON_MESSAGE;
                    }
                    return notifyWhen;
                }
            }
            return NEVER;
        }
    }
}
