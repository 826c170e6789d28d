/*
 * Logs in through the shared app flow and follows the tours shown after the first login from start
 * to end. The introduction screen is checked first: its contacts and ECM summaries are visible,
 * its voicemail text is set, its general summary is gone and its skip button is labelled for
 * skipping. Next leads to the ECM tour and then to the CTD tour, where the next button is gone and
 * the skip button carries the end-of-tour label. Tapping that label must open the main tab screen
 * and record all three tours as displayed.
 */
package com.cysadex.vm.tutorial;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.AppFlow;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.frontend.MainTabActivity;
import com.cysadex.vm.frontend.TutorialCTDActivity;
import com.cysadex.vm.frontend.TutorialECMActivity;
import com.cysadex.vm.frontend.TutorialIntroductionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import starthost.Host;
import starthost.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the tours shown after the first login, followed with next to the end. */
@RunWith(HostRunner.class)
public class TutorialTest extends AppFlow
{
    /**
     * The view must be a TextView: a missing id ends in a NullPointerException and any other view
     * type in a ClassCastException.
     */
    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theToursFollowOneAnotherAndTheLastOpensTheMailbox()
    {
        Activity login = toLogin();
        logIn(login, NUMBER, PASSWORD);
        Activity intro = until(login, TutorialIntroductionActivity.class, 20000);
        // The main looper is idled and polled for up to 10 seconds until the contacts summary
        // turns visible, so the checks below run only after the screen has filled in.
        assertTrue(Host.waitFor(() -> intro.findViewById(R.id.tutorial_introduction_contacts_summary).getVisibility()
                == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.tutorial_introduction_ecm_summary).getVisibility());
        assertEquals(intro.getString(R.string.tutorial_introduction_voicemail_stt),
                text(intro, R.id.tutorial_introduction_voicemail_text));
        assertEquals(View.GONE, intro.findViewById(R.id.tutorial_introduction_summary).getVisibility());
        assertEquals(intro.getString(R.string.ui_skip_tour), text(intro, R.id.skip_tour_button));

        click(intro, R.id.next_button);
        Activity ecm = until(intro, TutorialECMActivity.class, 10000);
        click(ecm, R.id.next_button);
        Activity ctd = until(ecm, TutorialCTDActivity.class, 10000);
        assertEquals(ctd.getString(R.string.ui_tutorial_ctd_title), text(ctd, R.id.tutorial_ctd_title_view));
        assertEquals(View.GONE, ctd.findViewById(R.id.next_button).getVisibility());
        Button end = ctd.findViewById(R.id.skip_tour_button);
        assertEquals(ctd.getString(R.string.tutorial_end_tour_button), end.getText().toString());

        clickText(ctd, end.getText().toString());
        until(ctd, MainTabActivity.class, 10000);
        // The tours are stored in the order shown, joined by commas; the null default means the
        // key was never written.
        assertEquals("INTRO,ECM,CTD", mApp.getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE)
                .getString(BrandedValues.getPreferencesTutorialsDisplayed(), null));
        assertTrue(intro.isFinishing() && ecm.isFinishing() && ctd.isFinishing());
    }
}
