/*
 * Logs in the first time through the provider, terms, login and tour screens, then launches the
 * app again and checks it opens the mailbox tabs directly, for the same mailbox id.
 */
package com.cysadex.vm;

import android.app.Activity;

import com.cysadex.vm.frontend.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertEquals;

/** Job 1: the first start routes through provider, terms and login; the next start goes straight in. */
@RunWith(HostRunner.class)
public class FirstStartTest extends AppFlow
{
    @Test
    public void firstStartRoutesToLoginThenLaterStartsOpenTheMailbox()
    {
        MainTabActivity tabs = loggedIn();

        // until stops only at the tabs, so a relaunch that showed the login screen again would
        // wait there and fail after 10 s.
        Activity again = until(Host.launch().get(), MainTabActivity.class, 10000);
        assertEquals(tabs.getIntent().getExtras().getLong(com.cysadex.vm.common.BrandedValues.getExtraMailboxId()),
                again.getIntent().getExtras().getLong(com.cysadex.vm.common.BrandedValues.getExtraMailboxId()));
    }
}
