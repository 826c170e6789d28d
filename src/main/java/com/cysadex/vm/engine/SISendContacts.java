/*
 * Base for contact indications: fixes the Contacts datatype and makes subclasses expose the
 * contacts they send.
 */
package com.cysadex.vm.engine;

import java.util.ArrayList;

public abstract class SISendContacts extends ServiceIndicationToSend
{
    SISendContacts()
    {
        super(DatatypesToSend.CONTACTS);
    }

    public abstract ArrayList<CPContact> getContacts();
}
