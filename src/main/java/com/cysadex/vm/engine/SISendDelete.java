package com.cysadex.vm.engine;

/**
 * Sends the queued message IDs to the delete datatype.
 */
class SISendDelete extends SISendIdList
{
     /**
     * Class to create and send delete indications to the server.
     */

    public SISendDelete()
    {
        super(DatatypesToSend.ALL_MESSAGES_TO_DELETE);
    }
}
