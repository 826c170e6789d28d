/*
 * Configuration indication that adds nothing to its parent except the fixed identity
 * Msph_Public_Global_Configuration.
 */
package com.cysadex.vm.engine;

import android.content.ContentValues;

class SIConfigurationMsphPublic extends SIConfiguration
{
    SIConfigurationMsphPublic(EngineContext c, long st_id, String mailboxNumber, ContentValues initialValues)
    {
        super("Msph_Public_Global_Configuration", c, st_id, mailboxNumber, initialValues);
    }
}
