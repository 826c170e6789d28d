/*
 * Shows the short EULA and lets the user open the full TermsActivity for a result; whether the
 * full page is accepted or declined, this page finishes too. It keeps its own ServiceConnection
 * apart from the inherited one. On connect, that connection only stores the account interface,
 * which onResume then uses to refresh the persistent notification. Accept and decline reuse the
 * inherited accept and decline and change only the log text.
 */
package com.cysadex.vm.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.MessageListService;

/**
 * TermsShortActivity shows a minimal EULA, and gives the user the option to move to a
 * second stage EULA (the "long" EULA).  Accepting or declining the long EULA also
 * finishes this activity.
 *
 * This activity also binds to MessageListService, so that it can update the
 * persistent notification when resumed.
 *
 */
public class TermsShortActivity
    extends TermsActivity {
    /**
     * Shadows the parent's logger, so messages logged from this class carry this tag.
     */
    static final Logger sLog = new Logger("TermsShortActivity");

    /**
     * True only while mConnection is bound; cleared after unbinding so it happens once.
     */
    private boolean mShouldUnbind;
    private static final int REQUEST_SHOW_LONG_EULA = 0;

    /**
     * Unlike the inherited connection, connecting here does not call viewOrAddAccount, so binding
     * launches nothing. The binder is cast directly to MessageListService.LocalBinder, bypassing
     * sBinderFactory.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAccountInterface = ((MessageListService.LocalBinder)service).getAccountInterface();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The button text is HTML-formatted
        Button showDetailButton = (Button) findViewById(R.id.showDetailButton);
        String eula = getString(R.string.terms_app_view_eula);
        // The string resource holds HTML markup, which Html.fromHtml renders as styled text.
        showDetailButton.setText(Html.fromHtml(eula));

        // Binding is asynchronous, so an onResume that runs before onServiceConnected finds
        // mAccountInterface null and skips the update.
        mShouldUnbind = bindService(new Intent(this, MessageListService.class),
                mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAccountInterface != null) {
            mAccountInterface.updatePersistentNotification();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs the parent's private doUnbindService for the inherited connection;
        // this call releases mConnection separately.
        doUnbindService();
    }

    public void onShowDetail(View view) {
        Intent intent = new Intent(this, TermsActivity.class);
        // TermsActivity starts without this intent's extras, so accepting there takes the
        // bindService path (mailbox ID 0).
        startActivityForResult(intent, REQUEST_SHOW_LONG_EULA);
    }

    @Override
    public void onAccept(View view) {
        sLog.user("Accept pressed in short EULA");
        accept(view);
    }

    @Override
    public void onDecline(View view) {
        sLog.user("Decline pressed in short EULA");
        decline(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        sLog.debug("onActivityResult, requestCode " + requestCode + ", resultCode " + resultCode);

        if (requestCode == REQUEST_SHOW_LONG_EULA) {
            // RESULT_DECLINED is RESULT_FIRST_USER + 9 and RESULT_ACCEPTED is RESULT_FIRST_USER;
            // any other code, such as RESULT_CANCELED from Back, keeps this page open.
            if (resultCode == RESULT_DECLINED) {
                sLog.debug("Long EULA declined, finishing short EULA too");
                finish();
            } else if (resultCode == RESULT_ACCEPTED) {
                sLog.debug("Long EULA accepted, finishing short EULA too");
                finish();
            } else {
                sLog.debug("Unexpected result code: " + resultCode);
            }
        } else {
            sLog.debug("Unexpected result from request: " + requestCode);
        }
    }

    /**
     * This is a separate private method from the parent's one of the same name; it guards only
     * mConnection.
     */
    private void doUnbindService() {
        if (mShouldUnbind) {
            unbindService(mConnection);
            mShouldUnbind = false;
        }
    }

}
