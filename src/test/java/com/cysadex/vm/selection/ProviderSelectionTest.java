/*
 * Checks the provider selection screen reached on first launch: the provider list served by the
 * stub server, its text filter, what choosing a provider stores, and what happens when the server
 * is gone before the choice. selection() launches the app, waits for the screen and then for the
 * list to fill, so every test starts from a loaded list. shown() reads the names the filtered
 * adapter holds at that moment.
 */
package com.cysadex.vm.selection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.frontend.ServiceProviderSelectionActivity;
import com.cysadex.vm.frontend.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import starthost.Host;
import starthost.HostRunner;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the CDAP provider list, its filter, and a chosen provider's branding. */
@RunWith(HostRunner.class)
public class ProviderSelectionTest extends AppFlow
{
    /** Taps the icon and waits for the provider list to arrive; returns the selection screen. */
    private Activity selection()
    {
        // Host.launch starts the app as from its icon; until waits up to 10 s for the selection
        // screen to follow.
        Activity a = until(Host.launch().get(), ServiceProviderSelectionActivity.class, 10000);
        ListView list = a.findViewById(R.id.SelectionListView);
        // The adapter can be null or empty until the list arrives, so both are polled.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        return a;
    }

    private static List<String> shown(Activity a)
    {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.SelectionListView)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Each item's toString is taken as its shown name.
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    @Test
    public void typingAndChoosingAProviderStoresItsBranding() throws Exception
    {
        Activity a = selection();
        // shown() is read straight after typing, so the filter must already have applied when type
        // returns.
        type(a, R.id.SelectionEditText, "lake");
        assertEquals(Arrays.asList("Lakeside Communications"), shown(a));
        tapItem((ListView) a.findViewById(R.id.SelectionListView), 0);
        until(a, TermsActivity.class, 10000);

        // The chosen provider's id is stored under the branded key in the app's private
        // preferences.
        assertEquals("sp-lakeside", mApp.getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE)
                .getString(BrandedValues.getPreferencesServiceProviderID(), null));
        BrandingUtils branding = BrandingUtils.getInstance(mApp);
        assertEquals("Lakeside Communications", branding.getServiceProviderName());
        // The provider's host points at the stub server's local port, so the calls that follow go
        // to the stub.
        assertEquals("127.0.0.1:" + StubServer.PORT, branding.getCommPortalHost());
        assertEquals("cp", branding.getCommPortalCustomization());
        assertNotNull(branding.getServiceProviderLogo(a.getWindowManager()));
        String eula = branding.getCDAPUtils().getCdapEulaFilepath();
        assertTrue(new String(Files.readAllBytes(Paths.get(eula.substring("file://".length()))), "UTF-8")
                .contains("Lakeside Communications licence"));
    }

    @Test
    public void filterMatchesPrefixesIgnoringCaseAndShowsAHiddenProviderOnlyByItsFullName()
    {
        Activity a = selection();
        // With no filter, the two listed providers; the trial provider is absent until its full
        // name is typed.
        assertEquals(Arrays.asList("Harbour Telecom", "Lakeside Communications"), shown(a));
        type(a, R.id.SelectionEditText, "HARB");
        assertEquals(Arrays.asList("Harbour Telecom"), shown(a));
        // A word from the middle of a name matches nothing: only prefixes count.
        type(a, R.id.SelectionEditText, "Telecom");
        assertEquals(Arrays.asList(), shown(a));
        // A prefix of the hidden provider's name shows nothing, while its full name in lower case
        // with surrounding spaces shows it, so the typed text is trimmed and compared ignoring
        // case.
        type(a, R.id.SelectionEditText, "trial");
        assertEquals(Arrays.asList(), shown(a));
        type(a, R.id.SelectionEditText, " trial network ");
        assertEquals(Arrays.asList("Trial Network"), shown(a));
    }

    @Test
    public void brandingFromAServerThatIsDownEndsTheScreenWithAConnectionError()
    {
        Activity a = selection();
        // The network is up but the CDAP server is gone by the time a provider is chosen.
        mServer.stop();
        tapItem((ListView) a.findViewById(R.id.SelectionListView), 0);
        // The wait ends once the latest dialog is no longer the progress dialog, that is when the
        // error dialog has replaced it.
        assertTrue(Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
        // The server is restarted on the same port so the field again holds a running server.
        mServer = StubServer.start(StubServer.PORT);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.error_cdap_server_connection), shadowOf(dialog).getMessage().toString());
        // A failed choice stores no host.
        assertNull(BrandingUtils.getInstance(mApp).getCommPortalHost());
        // The error dialog's neutral button ends the screen without starting another activity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.pump(100);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
