package com.cysadex.vm.engine;

/**
 * Uses the delete datatype restricted to the Trash folder by the query.
 */
class SISendPermanentDelete extends SISendIdList
{
     /**
     * Class to create and send permanent delete indications to the server.
     */

    public SISendPermanentDelete()
    {
        super(DatatypesToSend.ALL_MESSAGES_TO_DELETE, "folder=Trash");
    }
}
