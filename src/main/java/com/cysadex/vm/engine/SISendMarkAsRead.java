package com.cysadex.vm.engine;

/**
 * Sends the queued message IDs to the mark-as-read datatype.
 */
class SISendMarkAsRead extends SISendIdList
{
     /**
     * Class to create and send mark as read indications to the server.
     */

    public SISendMarkAsRead()
    {
        super(DatatypesToSend.ALL_MESSAGES_TO_MARK_AS_READ);
    }
}
