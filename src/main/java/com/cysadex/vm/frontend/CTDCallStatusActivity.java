/*
 * Shows the live state of one CTD call for one mailbox and lets the user end the call or dismiss
 * the screen. onCreate reads the source, target and mailbox from the intent extras, works out the
 * names and numbers to show, draws the first state, and starts a 7 second check. Once the service
 * connection is delivered, onServiceConnected asks the CTD interface to start the call, or reports
 * status 1 when offline, and then listens for status broadcasts. Every status, whether from a
 * broadcast, the offline path, an existing call or the timeout, goes through updateStatus, which
 * redraws the views. Terminal statuses call fadeOutActivity, which stops listening, dims the
 * screen and finishes it two seconds later. The receiver field is shared by three teardown paths,
 * and each clears it so that only the first one unregisters it.
 */
package com.cysadex.vm.frontend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.CTDCallData;
import com.cysadex.vm.engine.CTDCallInterface;
import com.cysadex.vm.engine.ContactUtils;
import com.cysadex.vm.engine.LocalBinderInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.engine.Network;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An Activity which informs the user of the status of a CTD call.
 */
public class CTDCallStatusActivity extends LoggedInActivity
                                  implements ServiceConnection {

    private static final Logger sLog = new Logger("CTDCallStatusActivity");

    // Values extracted from the intent
    private String mCTDSourceNumber;
    /**
     * Shown as the name on the source-side states (statuses 2, 3, 4 and 15) and used in the status
     * 15 message.
     */
    private String mCTDSourceName;
    private String mCTDTargetNumber;
    /**
     * Optional target name from the caller; when absent, onCreate falls back to a contact lookup
     * by number.
     */
    private String mCTDTargetString;
    /**
     * Stays null when no lookup URI extra was passed, and fetchContactPhoto is then called with
     * null for the target-side states.
     */
    private Uri mCTDTargetLookupUri;
    /**
     * Resolved once in onCreate and never null afterwards, because the last fallback is a string
     * resource.
     */
    private String mTargetNameText;

    // Numbers from the passed-in intent to be displayed to the user
    private String mDisplaySourceNumber;
    /**
     * Display forms of both numbers are computed once and reused by every updateStatus branch that
     * shows a number.
     */
    private String mDisplayTargetNumber;

    // Whether we have received an update on the state of this call from the
    // service
    private boolean mReceivedUpdateFromService = false;

    // Whether the activity is fading out because the call has finished
    private boolean mFading;

    // Broadcast receiver to tell us of any CTD status updates from the service
    private BroadcastReceiver mCTDStatusChangedReceiver;

    /**
     * Set in onServiceConnected and nulled in onServiceDisconnected, so every caller checks it for
     * null before ending or cancelling.
     */
    CTDCallInterface mCTDCallInterface;

    // Views
    private TextView mStatusView;
    private TextView mNameView;
    private TextView mNumberView;
    private ImageView mContactImage;
    private Button mEndCallBtn;
    private Button mHideCallBtn;

    // Local instance of the call data on this account from the service
    private CTDCallData mCTDCallData = null;

    /**
     * Used for the target name lookup here and for the target photo in the target-side status
     * branches.
     */
    private ContactUtils mContactUtils;

    /**
     * Intent extras are read before setContentView, so the name fallback is settled before any
     * view shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFading = false;

        // Get parameters that have been passed in
        Bundle params = getIntent().getExtras();
        mCTDSourceNumber = params.getString(BrandedValues.getExtraCTDSourceNumber());
        mCTDSourceName = params.getString(BrandedValues.getExtraCTDSourceName());
        mCTDTargetNumber = params.getString(BrandedValues.getExtraCTDTargetNumber());
        mCTDTargetString = params.getString(BrandedValues.getExtraCTDTargetString());
        String lookupUri = params.getString(BrandedValues.getExtraContactLookupUri());
        // An empty or missing string leaves the URI null rather than parsing an empty value.
        if (!TextUtils.isEmpty(lookupUri)) {
            sLog.debug("we were passed a lookup Uri");
            mCTDTargetLookupUri = Uri.parse(lookupUri);
        }
        mDisplaySourceNumber = mActivityHelper.fetchNumberToDisplay(mCTDSourceNumber);
        mDisplayTargetNumber = mActivityHelper.fetchNumberToDisplay(mCTDTargetNumber);

        // The extra passed in specifies the mailbox we should use to make the
        // call.
        mMailboxId = params.getLong(BrandedValues.getExtraMailboxId());

        // Check who this call is to
        mTargetNameText = mCTDTargetString;
        mContactUtils = ContactUtils.getInstance(this);
        // Fallback order: name passed in the intent, then a contact found by the target number,
        // then the generic unknown-contact text.
        if (mTargetNameText == null) {
            sLog.debug("no provided contact name");
            mTargetNameText = mContactUtils.fetchDisplayStringFromNumber(mCTDTargetNumber);
        }
        if (mTargetNameText == null) {
            sLog.debug("Couldn't find any matching contact names");
            mTargetNameText = getString(R.string.unknown_contact);
        }

        // Create and populate content views
        setContentView(R.layout.ctd_call_status_activity);
        mStatusView = (TextView) findViewById(R.id.ctd_status);
        mNameView = (TextView) findViewById(R.id.ctd_name);
        mNumberView = (TextView) findViewById(R.id.ctd_number);
        mContactImage = (ImageView) findViewById(R.id.ctd_image);
        mEndCallBtn = (Button) findViewById(R.id.ctd_end_button);
        mHideCallBtn = (Button) findViewById(R.id.ctd_hide_button);

        // The first screen matches status 2 (ringing source), because the service calls the source
        // phone first.
        mStatusView.setText(getString(R.string.ctd_calling_source,
                                      getString(R.string.BRAND_NAME)));
        mNameView.setText(mCTDSourceName);
        mNumberView.setText(mDisplaySourceNumber);

        // Set up button functionality
        mEndCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sLog.user("End CTD call");
                // Only do something if we're not fading away as the CTD call
                // has already ended
                if (!mFading) {
                    sLog.debug("call not already ended");
                    // With no bound interface, no end request is sent, but the button is still
                    // disabled below so it cannot be pressed again.
                    if (mCTDCallInterface != null) {
                        sLog.debug("have CTDCall interface - end call");
                        mCTDCallInterface.endCTDCall(mMailboxId);
                    }
                    mEndCallBtn.setEnabled(false);
                    mEndCallBtn.setTextColor(
                                   getResources().getColor(R.color.ctd_disabled_end_btn));
                }
            }
        });

        mHideCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sLog.user("Hide CTD call");
                // Only closes the screen; the call itself is not ended, and onDestroy drops the
                // status receiver.
                CTDCallStatusActivity.this.finish();
            }
        });

        // Create a timer to mark the call as failed if we receive no status
        // update from the service
        TimerTask statusTimerTask = new TimerTask() {
            @Override
            public void run() {
                sLog.debug("update status after timer");
                CTDCallStatusActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sLog.debug("ensure status updated");
                        // Only the broadcast receiver sets this flag, so an already-in-progress
                        // result or the offline path does not count as an update.
                        if (!mReceivedUpdateFromService) {
                            // We've not received an update from the service, so
                            // present the call as having failed, and cancel the
                            // CTD call
                            sLog.info("update status to call failed");
                            // Status 13 goes to the branch that logs a failed call, shows the
                            // unknown-status text and fades the screen out.
                            updateStatus(mMailboxId, 13);
                            if (mCTDCallInterface != null) {
                                sLog.debug("have CTDCall interface - cancel call");
                                // The call is cancelled after the failure is shown, and only while
                                // the service is still bound.
                                mCTDCallInterface.cancelCTDCall(mMailboxId);
                            }
                        }
                    }
                });
            }
        };

        Timer updateStatusTimer = new Timer("updateStatusTimer");
        // One-shot check 7000 ms after creation, on its own Timer thread; the work is posted to
        // the UI thread because it touches views.
        updateStatusTimer.schedule(statusTimerTask, 7000L);
    }

    /**
     * Runs on the main thread once the bound service hands over its binder; the binder is cast to
     * LocalBinderInterface, so the bound service must return one.
     */
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        sLog.debug("Connected to MessageListService");

        // Get the interface to allow us to make and update CTD calls
        mCTDCallInterface = ((LocalBinderInterface) service).getCTDCallInterface();

        // Offline, no call is requested and status 1 produces the no-network screen, which starts
        // the fade.
        if (Network.getInstance(this).isConnected()) {
            sLog.debug("network connected");
            String sourceNum = mCTDSourceNumber;
            sLog.debug("udpated source number: "+sourceNum);
            String targetNum = mCTDTargetNumber;
            sLog.debug("udpated target number: "+targetNum);

            // Returns the mailbox's call data or null; a non-null result may describe a call that
            // was already running.
            mCTDCallData = mCTDCallInterface.makeCTDCall(mMailboxId,
                                                         sourceNum, targetNum);

            // The CTD call on this mailbox may already be in a call - if so,
            // just update the display
            if (mCTDCallData != null) {
                // Holds the data object's monitor so that inProgress and getStatus are read
                // together under that lock.
                synchronized (mCTDCallData) {
                    // For an existing call the screen jumps to that call's current status and a
                    // short toast warns that a call was already running.
                    if (mCTDCallData.inProgress()) {
                        sLog.debug("call already in progress");
                        updateStatus(mMailboxId, mCTDCallData.getStatus());
                        mActivityHelper.showToast(R.string.ctd_existing_call_warning,
                                                  Toast.LENGTH_SHORT,
                                                  200);
                    }
                }
            }
        } else {
            sLog.debug("can't make call as no network");
            // Marks mFading through fadeOutActivity, so the receiver below is never registered on
            // this path.
            updateStatus(mMailboxId, 1);
        }

        // Subscribe to broadcasts whenever this mailbox's CTD call has its
        // status updated.
        IntentFilter ctdFilter = new IntentFilter(
                MessageListService.getCTDStatusChangedAction(this));
        mCTDStatusChangedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // A missing status extra defaults to 0, which matches no case and takes the
                // default branch: unknown status, then fade.
                int status = intent.getIntExtra("ctdstatus", 0);
                // A missing account extra defaults to 0, so the update is shown only if this
                // screen's mailbox id is also 0.
                long mailboxId = intent.getLongExtra("ctdaccount", 0l);
                sLog.debug("CTD status for account "+mailboxId+" is now "+status);

                // Set before updateStatus so the 7 second check no longer reports failure, even
                // when the update is for another mailbox.
                mReceivedUpdateFromService = true;
                updateStatus(mailboxId, status);
            }
        };
        // The receiver is registered only once the service is bound, so updates cannot arrive
        // before mCTDCallInterface is set. It is unregistered either when the service disconnects
        // or when the activity fades out or is destroyed.
        if (mFading) {
            // Once fading has begun, for example after the offline status 1, no receiver is
            // registered, and the null field stops the teardown paths from unregistering one that
            // was never registered.
            mCTDStatusChangedReceiver = null;
        } else {
            registerReceiver(mCTDStatusChangedReceiver, ctdFilter);
        }
    }

    /**
     * Callers are the UI-thread timer runnable, onServiceConnected and the broadcast receiver, so
     * views are only touched on the main thread.
     */
    private void updateStatus(long mailboxId, int status) {
        sLog.debug("status update received: " + status);
        // Only change display if the update is for this account
        if (mailboxId == mMailboxId) {
            sLog.debug("update is for this account");
            switch (status) {
                // Statuses fall into two groups: 2 and 5 (ringing) and 8 (connected) only redraw,
                // and every other value, including unknown ones, also fades the screen out.
                case 1:
                    sLog.debug("CTD service is unavailable");
                    mStatusView.setText(getString(R.string.ctd_no_network));
                    mNameView.setText("");
                    mNumberView.setText("");
                    fadeOutActivity();
                    break;
                // Source-side states show the service's calling-you image with the source name and
                // number.
                case 2:
                    sLog.debug("CTD call is ringing source");
                    mStatusView.setText(
                            getString(R.string.ctd_calling_source,
                                      getString(R.string.BRAND_NAME)));
                    // Resets the image, since an earlier target-side state may have replaced it
                    // with the contact photo.
                    mContactImage.setImageResource(R.drawable.ctd_cp_service_calling_you);
                    mNameView.setText(mCTDSourceName);
                    mNumberView.setText(mDisplaySourceNumber);
                    break;
                // Terminal for the source side: the source did not answer.
                case 3:
                    sLog.debug("CTD call source hasn't answered");
                    mStatusView.setText(getString(R.string.ctd_source_no_answer));
                    mContactImage.setImageResource(R.drawable.ctd_cp_service_calling_you);
                    mNameView.setText(mCTDSourceName);
                    mNumberView.setText(mDisplaySourceNumber);
                    fadeOutActivity();
                    break;
                case 4:
                    sLog.debug("CTD call source phone busy");
                    mStatusView.setText(getString(R.string.ctd_source_busy));
                    mContactImage.setImageResource(R.drawable.ctd_cp_service_calling_you);
                    mNameView.setText(mCTDSourceName);
                    mNumberView.setText(mDisplaySourceNumber);
                    fadeOutActivity();
                    break;
                // Target-side states switch the screen to the target contact's photo, the resolved
                // name and the target number.
                case 5:
                    sLog.debug("CTD call is ringing target");
                    mStatusView.setText(getString(R.string.ctd_calling_target));
                    // The photo is looked up again on each target-side status rather than cached.
                    mContactImage.setImageDrawable(mContactUtils.fetchContactPhoto(mCTDTargetLookupUri));
                    mNameView.setText(mTargetNameText);
                    mNumberView.setText(mDisplayTargetNumber);
                    break;
                case 6:
                    sLog.debug("CTD call target hasn't answered");
                    mStatusView.setText(getString(R.string.ctd_target_no_answer));
                    mContactImage.setImageDrawable(mContactUtils.fetchContactPhoto(mCTDTargetLookupUri));
                    mNameView.setText(mTargetNameText);
                    mNumberView.setText(mDisplayTargetNumber);
                    fadeOutActivity();
                    break;
                // Statuses 6 and 7 keep the target details on screen while they fade, so the user
                // can see who could not be reached.
                case 7:
                    sLog.debug("CTD call target phone is busy");
                    mStatusView.setText(getString(R.string.ctd_target_busy));
                    mContactImage.setImageDrawable(mContactUtils.fetchContactPhoto(mCTDTargetLookupUri));
                    mNameView.setText(mTargetNameText);
                    mNumberView.setText(mDisplayTargetNumber);
                    fadeOutActivity();
                    break;
                case 8:
                    sLog.debug("CTD call is connected");
                    mStatusView.setText(getString(R.string.ctd_call_connected));
                    mContactImage.setImageDrawable(mContactUtils.fetchContactPhoto(mCTDTargetLookupUri));
                    mNameView.setText(mTargetNameText);
                    mNumberView.setText(mDisplayTargetNumber);
                    break;
                // Statuses 9 and 10 show the same ended text and leave the last name, number and
                // image in place.
                case 9:
                    sLog.debug("CTD call terminated by user");
                    mStatusView.setText(getString(R.string.ctd_call_ended));
                    fadeOutActivity();
                    break;
                case 10:
                    sLog.debug("CTD call was ended");
                    mStatusView.setText(getString(R.string.ctd_call_ended));
                    fadeOutActivity();
                    break;
                // Statuses 11, 12, 13 and the default branch all show the unknown-status text;
                // they differ only in log level and message.
                case 11:
                    sLog.error("Coding error occured during CTD call");
                    mStatusView.setText(R.string.ctd_unknown_status);
                    fadeOutActivity();
                    break;
                case 12:
                    sLog.debug("Unknown problem occured during CTD call");
                    mStatusView.setText(R.string.ctd_unknown_status);
                    fadeOutActivity();
                    break;
                case 13:
                    sLog.warn("CTD call failed");
                    mStatusView.setText(getString(R.string.ctd_unknown_status));
                    fadeOutActivity();
                    break;
                case 14:
                    // Status 14 shows the connected text but, unlike status 8, fades the screen
                    // out, so the call carries on without this screen.
                    sLog.debug("CTD call is autonomous");
                    mStatusView.setText(getString(R.string.ctd_call_connected));
                    fadeOutActivity();
                    break;
                case 15:
                    sLog.debug("CTD call source was invalid");
                    // The source name is passed as a format argument, so the message names the
                    // invalid source.
                    mStatusView.setText(getString(R.string.ctd_source_not_valid,
                                                  mCTDSourceName));
                    // Replaces the image with the non-cp contact picture instead of the service
                    // image used by the other source-side states.
                    mContactImage.setImageResource(R.drawable.non_cp_contact);
                    mNameView.setText(mCTDSourceName);
                    mNumberView.setText(mDisplaySourceNumber);
                    fadeOutActivity();
                    break;
                case 16:
                    sLog.debug("CTD call target was invalid");
                    mStatusView.setText(getString(R.string.ctd_target_not_valid));
                    mContactImage.setImageDrawable(mContactUtils.fetchContactPhoto(mCTDTargetLookupUri));
                    mNameView.setText(mTargetNameText);
                    mNumberView.setText(mDisplayTargetNumber);
                    fadeOutActivity();
                    break;
                // Any value outside 1 to 16, including the 0 default from a broadcast without a
                // status extra, ends up here.
                default:
                    sLog.error("Unexpected CTD call error");
                    mStatusView.setText(R.string.ctd_unknown_status);
                    fadeOutActivity();
                    break;
            }
        }
    }

    /**
     * Only the receiver is released here; a pending fade or status timer is not cancelled by this
     * method.
     */
    @Override
    public void onDestroy() {
        sLog.debug("CTDCallStatusACtivity destroyed");
        // The null check prevents a second unregister when fading or a service disconnect has
        // already released the receiver.
        if (mCTDStatusChangedReceiver != null) {
            unregisterReceiver(mCTDStatusChangedReceiver);
            mCTDStatusChangedReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        sLog.debug("Disconnected from MessageListService");
        // Clearing the interface makes the end button and the timeout skip their service calls
        // from now on.
        mCTDCallInterface = null;
        if (mCTDStatusChangedReceiver != null) {
            sLog.debug("quit listening for status updates");
            unregisterReceiver(mCTDStatusChangedReceiver);
            mCTDStatusChangedReceiver = null;
        }
    }

    /**
     * Fades out the activity.
     */
    private void fadeOutActivity() {
        // Unregister receiver for ctd updates
        if (mCTDStatusChangedReceiver != null) {
            // Stopping updates first means that a later broadcast cannot redraw the screen after a
            // terminal state.
            sLog.debug("stop listening for status updates");
            unregisterReceiver(mCTDStatusChangedReceiver);
            mCTDStatusChangedReceiver = null;
        }

        sLog.debug("fade out CTDCallStatusActivity");
        // The end button click handler checks this flag and ignores presses once the fade has
        // begun.
        mFading = true;
        // ImageView alpha runs from 0 to 255, so 75 leaves the image at about 29% opacity.
        mContactImage.setAlpha(75);
        mNameView.setTextColor(getResources().getColor(R.color.ctd_disabled_name_text));
        mNumberView.setTextColor(getResources().getColor(R.color.ctd_disabled_number_text));
        mEndCallBtn.setTextColor(getResources().getColor(R.color.ctd_disabled_end_btn));
        mEndCallBtn.setEnabled(false);
        mHideCallBtn.setTextColor(getResources().getColor(R.color.ctd_disabled_hide_btn));
        mHideCallBtn.setEnabled(false);

        // Both buttons are disabled above, so this timer is the only way the screen closes itself
        // after a terminal state.
        TimerTask fadeTimerTask = new TimerTask() {
            @Override
            public void run() {
                sLog.debug("finish the CTDCallStatusActivity after timer");
                CTDCallStatusActivity.this.finish();
            }
        };
        Timer fadeTimer = new Timer("fadeTimer");
        // A new Timer thread per fade closes the screen 2000 ms after the terminal status was
        // shown.
        fadeTimer.schedule(fadeTimerTask, 2000);
    }
}
