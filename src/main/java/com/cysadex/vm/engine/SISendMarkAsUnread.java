package com.cysadex.vm.engine;

/**
 * Sends the queued message IDs to the mark-as-unread datatype.
 */
class SISendMarkAsUnread extends SISendIdList
{
     /**
     * Class to create and send mark as unread indications to the server.
     */

    public SISendMarkAsUnread()
    {
        super(DatatypesToSend.ALL_MESSAGES_TO_MARK_AS_UNREAD);
    }
}
