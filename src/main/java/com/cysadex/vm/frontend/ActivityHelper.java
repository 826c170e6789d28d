package com.cysadex.vm.frontend;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PatternMatcher;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.MyPhone;
import com.cysadex.vm.common.MyPhones;
import com.cysadex.vm.common.NumbersAdapter;
import com.cysadex.vm.common.ReplyListAdapter;
import com.cysadex.vm.common.TimeUtils;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.ContactName;
import com.cysadex.vm.engine.ContactUtils;
import com.cysadex.vm.engine.Errors;
import com.cysadex.vm.engine.FullIntent;
import com.cysadex.vm.engine.InitIntent;
import com.cysadex.vm.engine.MailboxSticky;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.engine.PasswordIntent;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.AccountNeedsPasswordException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Helper providing common methods for Activities. It also provides lifecycle methods which must be
 * called from the matching lifecycle methods of the Activity:
 *
 * - onCreate - this should be called as the very first action in onCreate for that Activity, so
 * that the helper registers for the intents it listens to.
 *
 * - onDestroy - this unbinds from the service and unregisters the receivers.
 */

public class ActivityHelper implements ServiceConnection {

  private static final Logger sLog = new Logger("ActivityHelper");

  private final Activity mActivity;
  private final SharedPreferences mSettings;
  private final CommPortalPhoneNumberUtil mCPPhoneNumberUtil;
  private final UpdateCursorCallback mUpdateCursorCallback;
  private final int mFolder;
  private final NotifyingActivity mNotifyingActivity;
  private final Uri mMessagesChangedUri;

  private BroadcastReceiver mNotificationReceiver;
  private BroadcastReceiver mAccountRemovedReceiver;
  private static IntentFilter sFilter;

  private boolean mBound;
  private Activity mServiceActivity;
  private AccountManagementInterface mAccountManagement;
  private final ContactUtils mContactUtils;
  private long mMailboxId;

  private Errors mCommunicationStoppingError = null;

  // Receiver for changed database intents for mailbox contents
  private Receiver mMessagesChangedReceiver;
  // Receiver for changed database intents for contacts
  private Receiver mContactsChangedReceiver;
  private final ContactNameLookup mContactNameLookup = new ContactNameLookup();

  // Packages which claim to handle the SMS and EMAIL intents that we send, but which are filtered
  // out of the lists of applications offered to the user.
  private static final HashSet<String> sFalsePackageNames = new HashSet<String>();
  static {
    sFalsePackageNames.add("com.android.fallback");
    sFalsePackageNames.add("com.android.bluetooth");
  }

  private static final long EULA_DELAY_TIME = 3600000;

  /**
   * The filter is built once and cached statically, so the actions and URI from the first context
   * are reused for every helper afterwards.
   */
  private static IntentFilter getFilter(Context context) {
    if (sFilter == null) {
      sFilter = new IntentFilter();
      sFilter.addAction(MessageListService.getPasswordRequiredAction(context));
      sFilter.addAction(MessageListService.getErrorAction(context));
      sFilter.addAction(MessageListService.getFullMailboxAction(context));
      sFilter.addAction(MessageListService.getUninitializedMailboxAction(context));

      // Adding a data scheme and authority means only broadcasts whose data URI matches the
      // content URI are received. Intents without data do not match.
      sFilter.addDataAuthority(MessageListService.getContentURI(context).getAuthority(), null);
      sFilter.addDataScheme(MessageListService.getContentURI(context).getScheme());
    }
    return sFilter;
  }

  /**
   * Constructor.
   */
  public ActivityHelper(Activity activity, int folder, UpdateCursorCallback updateCursorCallback,
    NotifyingActivity notifyingActivity) {
    BrandedValues.initializeBranding(activity);
    mActivity = activity;
    mSettings = activity.getSharedPreferences(BrandedValues.getPreferencesName(),
      Context.MODE_PRIVATE);
    mCPPhoneNumberUtil = new CommPortalPhoneNumberUtil(activity);
    mContactUtils = ContactUtils.getInstance(mActivity);
    mFolder = folder;
    mUpdateCursorCallback = updateCursorCallback;
    mNotifyingActivity = notifyingActivity;
    // Folder 2 is the trash, anything else uses the inbox
    mMessagesChangedUri = mFolder == 2 ?
      MessageListService.getTrashContentURI(mActivity) :
      MessageListService.getInboxContentURI(mActivity);
    sLog.debug("Message changed URI is " + mMessagesChangedUri);
  }

  public ActivityHelper(Activity activity) {
    this(activity, 1, null, null);
  }

  public ActivityHelper(Activity activity, int folder, UpdateCursorCallback updateCursorCallback) {
    this(activity, folder, updateCursorCallback, null);
  }

  /**
   * Method which must be called as first action in Activity's onCreate().
   * @param mailboxId The mailbox id we're displaying
   */
  public void onCreate(long mailboxId) {
    mMailboxId = mailboxId;
    sLog.debug("Created for mailbox " + mMailboxId);
    // Register a BroadcastReceiver for intents from the Engine
    mNotificationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        sLog.debug("Notification?");
        showNotification();
      }
    };

    // Registration happens before the first showNotification and before binding, so broadcasts
    // sent in between are not missed.
    mActivity.registerReceiver(mNotificationReceiver, ActivityHelper.getFilter(mActivity));

    // Make sure that notification area is hidden/displayed at start of activity lifecycle
    showNotification();

    // Bind to the service, this will call the onServiceConnected method later.
    // If an activity is embedded in another, e.g. getParent() gives non-null,
    // the service is bound to the parent.
    mServiceActivity = mActivity.getParent();
    if (mServiceActivity == null) {
      mServiceActivity = mActivity;
    }

    mBound = mServiceActivity.bindService(new Intent(mActivity, MessageListService.class), this,
      Context.BIND_AUTO_CREATE);
  }

  /**
   * Call this to logout the current activity
   */
  private void logOutActivity() {
    // Don't go to accounts if we're already finishing.
    if (!mActivity.isFinishing()) {
      sLog.verbose("Activity not finishing, go to accounts");
      Intent newIntent = new Intent(mActivity, AccountsActivity.class);
      // Bring an existing accounts activity to the front
      newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      mActivity.startActivity(newIntent);
    }
    mActivity.finish();
  }

  /**
   * Shows any notification as needed, includes things like password fail
   */
  public void showNotification() {
    sLog.debug("showNotification");

    View notificationPanel = mActivity.findViewById(R.id.notification_error_message);

    if (notificationPanel == null)
      // Nothing to notify to the user
      return;

    boolean notificationShown = false;
    String message = null;
    String link = null;
    int iconId = 0;

    // First see if we need to induce a password/pin
    MailboxSticky.Mailbox sticky = PasswordIntent.get().triggered(mActivity, mMailboxId);

    /*
     * If appropriate, handle AccountException (which also causes the user to be logged out).
     */
    if (sticky != null) {
      sLog.debug("Mailbox " + mMailboxId + " requires a PIN/password");

      // With no service bound, password caching cannot be checked, so the user is sent back to the
      // main screen instead.
      if (mAccountManagement == null) {
        // Not bound to the service, so return to the main screen.
        launchMain();
      } else {
        try {
          boolean allowPasswordCaching =
              mAccountManagement.isPasswordCachingAllowed(
                mMailboxId);
          // The logout-and-ask flow runs only when caching is allowed. Otherwise nothing is shown
          // for this sticky and the error checks continue.
          if (allowPasswordCaching) {
            // Only show notification to the user when appropriate.
            sLog.info("Logging user out for activity: " + mActivity);
            new AccountNeedsPasswordException(sticky).handle(mActivity, this);
          } else {
            sLog.info("Do not show notification to enter PIN/password");
          }
        } catch (AccountException ex) {
          sLog.warn("Handle AccountException " + ex);
          ex.handle(mActivity, this);
        }
      }
    }

    // Look for further errors or notifications
    sLog.verbose("Looking for any general errors");
    Errors error = getAnyErrors();
    if (error != null) {
      String genericMessage = mActivity.getString(error.getResId());
      String statusPageMsg;
      Object[] args;
      String brandUrl = BrandingUtils.getInstance(mActivity).getStatusUrl();

      // Network errors are still stored in mCommunicationStoppingError below even though no
      // message is shown, so user actions are still refused.
      if (error.getResId() == R.string.ERROR_NETWORK_ERROR) {
        // Don't display any message for network errors.
        sLog.debug("Not network, don't show an error");

      } else if (error.getResId() == R.string.ERROR_UPGRADE_REQUIRED) {
        // If the app is out of date, tell the user and log them out.
        sLog.warn("Application out of date, kick user out of app");
        handleApplicationOutOfDate();
      } else {
        // The status link is used only when branding provides a status URL and the error is a
        // server error or server busy. In that case the generic message is shown unformatted.
        if (brandUrl != null &&
            (error.getResId() == R.string.ERROR_SERVER_ERROR ||
            error.getResId() == R.string.ERROR_SERVER_BUSY)) {
          sLog.debug("Error connecting to server - show details link");
          // Give the user a link to the status page
          statusPageMsg = mActivity.getString(R.string.details);
          link = formHTMLLink(mActivity, brandUrl, statusPageMsg);
        } else {
          // In the message template, {0} is the mailbox number and {1} is the brand name.
          args =
              new Object[] { error.getMailboxNumber(), mActivity.getString(R.string.BRAND_NAME) };
          MessageFormat pf = new MessageFormat(genericMessage);
          genericMessage = pf.format(args);
        }
        notificationShown = true;
        message = genericMessage;
      }

      // Save the error so that we can refuse to perform user requested actions if they will also
      // fail with an error.
      mCommunicationStoppingError = error;
    } else {
      sLog.debug("Clearing stored error");
      mCommunicationStoppingError = null;
    }

    // The checks run in priority order: general errors, then full or nearly full mailbox, then
    // uninitialised mailbox, then the activity's own notification. Only the first match is shown.
    if (!notificationShown) {
      sLog.debug("No general errors, password fine, is mailbox full?");
      FullIntent nbIntent = FullIntent.get();
      FullIntent.FullMailboxes nbSticky =
          (FullIntent.FullMailboxes) nbIntent.triggered(mActivity, mMailboxId);
      if (nbSticky != null) {
        sLog.debug("There are some full / nearly full mailboxes");
        // Now see if the current mailbox is full...
        if (nbSticky.getFullMailboxes().contains(mMailboxId)) {
          sLog.debug("This mailbox is full");
          message = mActivity.getString(R.string.nb_full);
          notificationShown = true;
        } else if (nbSticky.getNearlyFullMailboxes().contains(mMailboxId)) {
          sLog.debug("This mailbox is nearly full");
          message = mActivity.getString(R.string.nb_nearly_full);
          notificationShown = true;
        }
      }
    }

    if (!notificationShown) {
      sLog.debug("No errors - see if mailbox is uninitialised");
      InitIntent initIntent = InitIntent.get();
      if (initIntent.triggered(mActivity, mMailboxId) != null) {
        sLog.debug("Mailbox has not been initialised");
        message = mActivity.getString(R.string.nb_not_init);
        notificationShown = true;
      }
    }

    // Finally, see if activity has anything to say, only if not showing our error message...
    if (!notificationShown && mNotifyingActivity != null) {
      sLog.debug("No errors - see if Activity has something to say");
      NotificationInfo activityNotification = mNotifyingActivity.getNotification();
      // The activity's NotificationInfo must be non-null. Its icon is used only on this path; the
      // earlier paths always leave iconId at 0.
      notificationShown = activityNotification.mShowNotification;
      message = activityNotification.mMessage;
      iconId = activityNotification.mIconId;
    }

    // Set View as appropriate
    notificationPanel.setVisibility(notificationShown ? View.VISIBLE : View.GONE);

    // The panel visibility is set even while finishing, but the text views are filled only for an
    // activity that is still live.
    if (notificationShown && !mActivity.isFinishing()) {
      sLog.debug("We have an error message to display.");
      TextView notificationText = (TextView) mActivity.findViewById(R.id.notification_text);
      notificationText.setText(message);
      if (iconId != 0) {
        sLog.debug("show notification icon");
        notificationText.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        notificationText.setCompoundDrawablePadding(10);
      } else {
        sLog.debug("hide notification icon");
        notificationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      }
      if (link != null) {
        sLog.debug("There is a link in the text");
        TextView linkText = (TextView) mActivity.findViewById(R.id.notification_link);
        linkText.setText(Html.fromHtml(link));
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
      } else {
        sLog.debug("There is no link, make sure it is gone");
        // Only the no-link path changes the link view's visibility; the link path sets its text
        // but does not make it visible.
        mActivity.findViewById(R.id.notification_link).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Inform the user that the app is out of date, then start adding an account and finish this
   * activity.
   */
  private void handleApplicationOutOfDate() {
    sLog.debug("handleApplicationOutOfDate");

    // Callback run by the AccountManager once adding the account has completed.
    final AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
      // The callback waits on the AccountManager future; cancel, authentication or IO failure just
      // logs and the user stays logged out.
      public void run(AccountManagerFuture<Bundle> arg0) {
        try {
          sLog.debug("Waiting for result from AccountManager...");
          arg0.getResult();
          sLog.debug("AccountManager has returned!");
          // Log the user back into the application only if they have an account configured.
          ContentValues currentMailbox = mAccountManagement.getCurrentMailbox();
          if (currentMailbox != null) {
            ActivityHelper.launchMailboxOrTutorials(currentMailbox.getAsLong(BaseColumns._ID),
              mAccountManagement, null, mActivity);
          }
        } catch (OperationCanceledException e) {
          sLog.info("User cancelled login, exiting");
        } catch (AuthenticatorException e) {
          sLog.info("Failed to login, exiting");
        } catch (IOException e) {
          sLog.info("IOException, exiting");
        }
      };
    };

    // When the OK button is pressed, start adding an account and finish this activity.
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        sLog.user("User acknowledged that they need to upgrade the app");
        AccountManager.get(mActivity).addAccount(
          BrandedValues.getAccountType(), BrandedValues.getAccountType(),
          null, null, mActivity, callback, null);
        // The activity finishes right after starting the add-account flow, so the callback runs
        // with a finishing activity as its context.
        mActivity.finish();
      }
    };

    // Display a message informing the user that the client is out of date and needs to be updated.
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setMessage(R.string.ERROR_UPGRADE_REQUIRED);
    builder.setTitle(R.string.notification_error_title);
    builder.setIcon(R.drawable.alert_dialog_icon);
    // The dialog cannot be dismissed with back; the user must press OK, which always leads to the
    // add-account flow.
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.global_OK, clickListener);
    builder.show();
  }

  /**
   * Looks to see if there are any errors to report on to the user - e.g. Account is messed up in
   * some way in some mailbox. If the account has broken this mailbox as well then it will be
   * returned in preference to any others.
   *
   * @return An Errors object with mailbox number and error class, null if there is no error
   */
  private Errors getAnyErrors() {
    sLog.debug("Looking for errors to display");
    // Look to see if any mailboxes have errors
    Errors error = Errors.getAnySignificance(mActivity, mMailboxId);
    // A mailbox error of any significance wins, and non-mailbox errors are consulted only when
    // there is none.
    if (error == null) {
      sLog.debug("No errors of any significance");
      error = Errors.getNonMailbox(mActivity);
    }
    if (error != null) {
      sLog.debug("No significant errors or non mailbox errors");
      try {
        // Ignore errors without a displayable string
        mActivity.getString(error.getResId());
      } catch (Exception e) {
        error = null;
      }
    }
    return error;
  }

  /**
   * Method which must be called as first action in Activity's onDestroy().
   */
  public void onDestroy() {
    sLog.debug("onDestroy");
    // The service is unbound on the same activity that bound it, which is the parent when this
    // activity is embedded.
    if (mBound) {
      sLog.debug("Unbinding service");
      mServiceActivity.unbindService(this);
      // unbindService does not call onServiceDisconnected, so it is invoked here so the Activity
      // sees the disconnect. The name passed is null.
      onServiceDisconnected(null); // Call explicitly to clean up.
    }

    if (mNotificationReceiver != null) {
      mActivity.unregisterReceiver(mNotificationReceiver);
    }

    if (mAccountRemovedReceiver != null) {
      mActivity.unregisterReceiver(mAccountRemovedReceiver);
    }

    if (mMessagesChangedReceiver != null) {
      mActivity.unregisterReceiver(mMessagesChangedReceiver);
    }

    if (mContactsChangedReceiver != null) {
      mActivity.unregisterReceiver(mContactsChangedReceiver);
    }
  }

  /**
   * Call the appropriate Call action, either launching Click To Dial or the native dialer.
   *
   * @param messageCursor Database cursor
   */
  public void handleCallPressed(Cursor messageCursor) {

    String dialNumber = messageCursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
    Uri targetLookupUri = mContactUtils.fetchLookupUriFromNumber(dialNumber);

    handleCallPressed(dialNumber, null, targetLookupUri);
  }

  public static boolean isCTDAvailable(AccountManagementInterface am, long mailboxId,
                                       Activity parentActivity) {
    ContentValues mailboxDBValues = am.getMailboxData(mailboxId);
    boolean ctdAvailable = false;

    /* Initially set the value from the database. */
    Integer ctdDBValue = 0;
    if (mailboxDBValues != null) {
      sLog.debug("values not null");
      ctdDBValue = mailboxDBValues.getAsInteger("ctd_use_ctd");
      sLog.debug("DB value for use CTD is " + ctdDBValue);
    }

    /* Compute the definitive value from the database value and the CoS setting. */
    try {
      // Allow CTD to be used if it is allowed in the COS and the value stored in the
      // database is 1
      ctdAvailable = am.isPhoneRemoteAllowed(mailboxId) && ctdDBValue != null && ctdDBValue == 1;
    } catch (AccountException e) {
      sLog.warn("Account error");
      // A throwaway helper is built only so the exception handler has one to act on. It is never
      // bound or registered.
      e.handle(parentActivity, new ActivityHelper(parentActivity));
    }
    return ctdAvailable;
  }

  /**
   * Method to launch either Click to Dial or the native dialer.
   *
   * If the targetLookupUri parameter is non-null, it will be passed on to the "call from"
   * activity.
   *
   * @param dialNumber number to call
   * @param displayString text to display for the call target
   * @param targetLookupUri contact lookup uri, can be null
   */
  public void handleCallPressed(String dialNumber, String displayString, Uri targetLookupUri) {

    // If the user has enabled Click To Dial, give them the source selection dialog.
    if (isCTDAvailable(mAccountManagement, mMailboxId, mActivity)) {
      // Look up the contact if no Uri was given.
      if (targetLookupUri == null) {
        sLog.debug("fetching target lookup uri from number");
        targetLookupUri = mContactUtils.fetchLookupUriFromNumber(dialNumber);
      }
      sLog.debug("Making call with CTD");
      makeCTDCall(dialNumber, displayString, targetLookupUri);
    } else {
      // If the user has not enabled Click To Dial, hand the number over to the native dialer
      // application.
      sLog.debug("Making call with native dialer");
      Intent intent = new Intent("android.intent.action.CALL");
      intent.setData(Uri.parse("tel:" + dialNumber));
      startExternalActivity(intent);
    }
  }

  /**
   * Creates a new contact
   */
  public void handleNewContactPressed() {
    handleAddToContactPressed(null, -1, null);
  }

  /**
   * Adds a dialled number to an existing contact or creates a new contact
   *
   * @param messageCursor cursor pointing at row in MessageColumns table
   */
  public void handleAddToContactPressed(Cursor messageCursor) {
    handleAddToContactPressed(messageCursor.getString(DBUtils.MC_COL_DIAL_NUMBER),
      messageCursor.getInt(DBUtils.MC_COL_TYPE),
      messageCursor.getString(DBUtils.MC_COL_CP_CONTACT_NAME));
  }

  /**
   * Adds a dialled number to an existing contact or creates a new contact
   *
   * @param number dial number
   * @param type message type (fax or not)
   * @param cpContactName name for contact or null
   */
  public void handleAddToContactPressed(String number, int type, String cpContactName) {
    sLog.debug("handleAddToContactPressed");

    ContentValues mailboxDBValues = mAccountManagement.getMailboxData(mMailboxId);
    // The default of 1000 applies only when there is no mailbox data. When data exists, the CoS
    // value is taken as is.
    int maxNumContacts = 1000;
    String mailboxNumber = null;
    if (mailboxDBValues != null) {
      maxNumContacts = mailboxDBValues
        .getAsInteger("cos_max_num_contacts");
      sLog.debug("got max num contacts: " + maxNumContacts);
      mailboxNumber = mailboxDBValues.getAsString("number");
    }

    // If the user has too many contacts, refuse to create another one and tell them how many
    // contacts they can have.
    int numContacts = mContactUtils.countCPContacts(mailboxNumber);

    // The limit is inclusive; at exactly the maximum, no further contact can be added.
    if (numContacts >= maxNumContacts) {
      sLog.debug("too many contacts already");
      // give the user a toast telling them that there are already too many contacts
      showToast(mActivity.getString(R.string.contacts_already_at_maximum,
        mActivity.getString(R.string.BRAND_NAME), new Integer(getMaxNumContacts())), 0, 0);
    } else {
      sLog.debug("room for more contacts");

      // if CP contacts integration is turned on, use Contact Edit activity
      try {
        if (mAccountManagement.isContactsIntegrationAllowed(mMailboxId)) {
          sLog.debug("Using ContactEditActivity to create new contact");
          Intent intent = new Intent(mActivity, ContactEditActivity.class);
          // add number to intent if not null
          if (number != null) {
            sLog.verbose("Adding number to intent: ", number);
            intent.putExtra(BrandedValues.getExtraContactNumber(), number);
          }

          intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
          // If the message was a fax (type 2) then indicate that the number is a fax
          if (type == 2) {
            sLog.debug("Message is fax, adding number type as a fax");
            intent
              .putExtra(BrandedValues.getExtraContactNumberType(), 4);
          }

          if (cpContactName != null) {
            sLog.debug("Name found: " + cpContactName);
            // The name is split at the first space only. For example, "Ann Marie Smith" gives the
            // given name "Ann" and the family name "Marie Smith".
            if(cpContactName.contains(" ")){
              String firstName = cpContactName.split(" ", 2)[0];
              String lastName = cpContactName.split(" ", 2)[1];
              intent.putExtra(BrandedValues.getExtraContactGivenName(), firstName);
              intent.putExtra(BrandedValues.getExtraContactFamilyName(), lastName);
            } else {
              intent.putExtra(BrandedValues.getExtraContactGivenName(), cpContactName);
            }
          }
          mActivity.startActivity(intent);
        } else {
          // If we are not using CP contacts integration then use the native contact application
          // to add the contact to their own phone.
          sLog.debug("Use native contact application to add contact");
          Intent intent = new Intent();
          // With a number, the native app is asked to insert or edit so the number can go onto an
          // existing contact. Without one, a plain insert is used.
          if (number != null) {
            sLog.verbose("Adding number to  external intent: ", number);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(Contacts.CONTENT_ITEM_TYPE);
          } else {
            sLog.verbose("No number therefore must be adding a new contact");
            intent.setAction(Intent.ACTION_INSERT);
            intent.setType(Contacts.CONTENT_TYPE);
          }
          startExternalActivity(intent);
        }
      } catch (AccountException ex) {
        sLog.warn("Account error");
        ex.handle(mActivity, this);
      }
    }
  }

  /**
   *
   * @return maximum number of contacts for this mailbox
   */

  public int getMaxNumContacts() {
    sLog.debug("getMaxNumContacts");
    int maxNumContacts = 1000;

    ContentValues mailboxDBValues = mAccountManagement.getMailboxData(mMailboxId);

    if (mailboxDBValues != null) {
      maxNumContacts = mailboxDBValues
        .getAsInteger("cos_max_num_contacts");
      sLog.debug("max num contacts: " + maxNumContacts );
    }

    return maxNumContacts;
  }

  /**
   * Create a menu showing applications which can be used to reply to this message.
   *
   * @see ReplyListAdapter
   */
  public void createReplyMenu(Cursor messageCursor) {
    String title = mActivity.getString(R.string.details_popup_menu_reply_via);

    // initialize null values, populate them if we have corresponding applications
    String number = messageCursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
    List<ResolveInfo> emailApps = null;
    List<ResolveInfo> smsApps = null;

    // Get the list of applications on the phone, used to get lists of applications
    PackageManager pm = mActivity.getPackageManager();

    Intent replyIntent;

    String replyEmailSubject;

    replyIntent = new Intent(Intent.ACTION_SEND);
    replyEmailSubject = getReplyEmailSubject(messageCursor);

    ArrayList<ContactName> contactNames = mContactUtils.fetchNamesFromNumber(number);
    HashMap<String, String> emails = new HashMap<String, String>();
    HashMap<String, String> smsDisplayNumbers = new HashMap<String, String>();
    String lookupKey;
    Uri lookupUri;
    // Only the first matching contact supplies the email addresses and SMS numbers. Without a
    // match, the raw number is offered, keyed by its display form.
    if (contactNames.size() > 0) {
      sLog.debug("Got some contact names for reply menu");
      lookupKey = contactNames.get(0).getContactLookupKey();
      lookupUri =
        Contacts.getLookupUri(contactNames.get(0).getContactId(), lookupKey);
      emails = mContactUtils.getEmailAddressesToDisplay(lookupUri);
      smsDisplayNumbers = mContactUtils.getPhoneNumbersToDisplay(lookupUri);
    } else {
      sLog.debug("No contacts for reply menu - just use number");
      smsDisplayNumbers.put(fetchNumberToDisplay(number), number);
    }

    // With no email addresses, no email applications are offered, so only SMS apps can appear.
    if ((emails == null) || (emails.size() == 0)) {
      emailApps = Collections.emptyList();
    } else {
      emailApps = getEmailApplications(
        replyIntent, replyEmailSubject, emails.values().toArray(new String[emails.size()]), pm);
    }

    // reply SMS to the message's number
    Intent replySmsIntent = new Intent(Intent.ACTION_SENDTO);
    smsApps = getSmsApplications(number, pm, replySmsIntent);

    // Merge all of the email and sms apps allowing the user to choose any.
    List<ResolveInfo> pkgApps = new ArrayList<ResolveInfo>();
    pkgApps.addAll(emailApps);
    pkgApps.addAll(smsApps);

    chooseApplication(title, replyIntent, emailApps, emails,
                      replySmsIntent, smsDisplayNumbers, pkgApps, null);
  }

  /**
   * Start the only application available, or let the user choose one from a dialog.
   *
   * @param title dialog title
   * @param replyIntent intent used for e-mail applications
   * @param emailApps e-mail applications, or null
   * @param emails display strings mapped to e-mail addresses, or null
   * @param smsIntent intent used for SMS applications
   * @param smsDisplayNumbers display numbers mapped to numbers, or null
   * @param pkgApps all applications to choose from
   * @param activityToFinish activity to finish once an application is chosen, or null
   */
  public void chooseApplication(String title, Intent replyIntent, List<ResolveInfo> emailApps,
      HashMap<String, String> emails, Intent smsIntent, HashMap<String, String> smsDisplayNumbers,
      List<ResolveInfo> pkgApps, final Activity activityToFinish) {
    sLog.debug("chooseApplication");

    int numApps = pkgApps != null ? pkgApps.size() : 0;

    // With exactly one app, it starts immediately with no dialog. With zero apps, an empty chooser
    // is still shown.
    if (numApps == 1) {
      // If there is only one possibility, just send the reply.
      sLog.debug("single App to use");
      pickAndStartActivity(0, replyIntent, smsIntent, emailApps, emails, smsDisplayNumbers, pkgApps);
      if (activityToFinish != null) {
        activityToFinish.finish();
        sLog.info("Finishing activity ", activityToFinish, " on single activity");
      }
    } else {
      // Otherwise offer the choice
      sLog.debug("several Apps to use");
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      setDialogTitle(builder, title);

      ListAdapter adapter = new ReplyListAdapter(pkgApps, mActivity);

      builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          sLog.user("clicked on application chooser item: " + item);
          // The index from the dialog is the position in pkgApps, which is why the adapter is
          // built from the same list.
          pickAndStartActivity(item, replyIntent, smsIntent, emailApps, emails, smsDisplayNumbers,
            pkgApps);
          clearDialog();
          if (activityToFinish != null) {
            activityToFinish.finish();
            sLog.info("Finishing activity ", activityToFinish, " on manual selection");
          }
        }
      });

      showDialog(builder);
    }
  }

  /**
   * Initiate a CTD call using the "My Phones" source selection mechanisms.
   * @param targetNumber call target as entered by user
   * @param targetDisplayString text to display for the call target
   * @param targetLookupUri lookup Uri for target in user's contact list, or null.
   */
  private void makeCTDCall(String targetNumber, String targetDisplayString, Uri targetLookupUri) {
    sLog.debug("makeCTDCall");
    ContentValues mailboxDBValues = mAccountManagement.getMailboxData(mMailboxId);
    String officePhoneNumber = mAccountManagement.getCurrentMailbox().getAsString("number");

    MyPhone phone = MyPhones.getCTDSource(mailboxDBValues, officePhoneNumber, mActivity);

    // A stored source is used only when it has a non-empty number. Otherwise the user is asked to
    // pick one.
    if (phone != null && phone.getNumber() != null && phone.getNumber().length() > 0) {
      sLog.debug("got a sourcenumber");
      makeFullySpecifiedCTDCall(mActivity, phone.getNumber(), phone.getName(), targetNumber,
        targetDisplayString, targetLookupUri);
    } else {
      sLog.debug("no stored source to use");
      getSourceAndMakeCTDCall(targetNumber, targetDisplayString, targetLookupUri);
    }
  }

  /**
   * Gets the available My Phones, lets the user pick a source and handles any cancel or user
   * request to add a new phone.
   *
   * @param targetNumber call target as entered by user
   * @param targetDisplayString text to display for the call target
   * @param targetLookupUri lookup Uri for target in user's contact list, or null.
   * @return the dialog shown
   */
  private AlertDialog getSourceAndMakeCTDCall(String targetNumber, String targetDisplayString,
      Uri targetLookupUri) {
    sLog.debug("getSourceAndMakeCTDCall");
    AlertDialog alert = null;

    AlertDialog.Builder selectSourceAlertBuilder = new AlertDialog.Builder(mActivity);
    setDialogTitle(selectSourceAlertBuilder,
        mActivity.getString(R.string.settings_ctd_call_from_title));

    selectSourceAlertBuilder.setNegativeButton(mActivity.getString(R.string.global_Cancel),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
          sLog.user("User cancelled select CTD source");
          dialog.cancel();
        }
      });

    ContentValues mailboxDBValues = mAccountManagement.getMailboxData(mMailboxId);
    // This assumes mailbox data exists; unlike the other lookups, there is no null check here.
    String sourceNumbers = mailboxDBValues
      .getAsString("ctd_source_numbers");
    final ArrayList<MyPhone> myPhones =
      MyPhones.getPhonesArray(sourceNumbers, mAccountManagement.getCurrentMailbox().getAsString(
        "number"), mActivity);

    // The "add new phone" entry is offered only while fewer than 5 phones are configured. It is
    // marked as not real so the click handler can tell it apart.
    if (myPhones.size() < 5) {
      sLog.debug("less than 5 phones configured");
      String displayValue = mActivity.getString(R.string.ctd_add_new_phone);
      myPhones.add(new MyPhone(displayValue, "", false));
    }

    // Display the source phones in a dialog listing. If the user selects a phone number then
    // make the CTD call. If the user selects the "Add phone number" option then launch the
    // MyPhones editing activity.
    selectSourceAlertBuilder.setAdapter(new SelectSourceListAdapter(mActivity, myPhones),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          sLog.debug("clicked on My Phone entry " + arg1);
          MyPhone myPhone = myPhones.get(arg1);

          // Real entries place the call; the synthetic entry opens My Phones in add mode instead.
          if (myPhone.isPhoneReal()) {
            // User selected a pre-populated instance of MyPhone, this must contain a real phone
            // number.
            sLog.user("user chose a CTD source number: " + myPhone);
            makeFullySpecifiedCTDCall(mActivity, myPhone.getNumber(), myPhone.getName(),
              targetNumber, targetDisplayString, targetLookupUri);
          } else {
            // User selected a MyPhone instance which is empty, this is the "Add New Phone" item so
            // launch the My Phones activity.
            sLog.user("user chose to add a new phone");
            Intent myPhonesIntent = new Intent(mActivity, MyPhonesActivity.class);
            myPhonesIntent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
            myPhonesIntent.putExtra(BrandedValues.getExtraAddMyPhone(), true);
            mActivity.startActivity(myPhonesIntent);
          }
          clearDialog();
        }

      }
      );

    SharedPreferences preferences =
      mActivity.getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE);
    // The hint shows only while the preference is unset or true and the source list is unedited.
    if (preferences.getBoolean(BrandedValues.getPreferencesShowMyPhonesHint(), true) &&
        MyPhones.isSourceUnedited(sourceNumbers)) {
      sLog.debug("show my phones setting hint");
      showToast(R.string.my_phones_settings_hint, 0, 250);
    }

    // Only show the hint once.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(BrandedValues.getPreferencesShowMyPhonesHint(), false);
    editor.commit();
    alert = showDialog(selectSourceAlertBuilder);

    return alert;
  }

  /**
   * Look if we have a SMS application to get an SMS reply to this mobile number
   *
   * @param number outgoing mobile number
   * @param pm a packageManager we already got
   * @param replySmsIntent the activity
   * @return a list of sms supported arguments.
   */
  public List<ResolveInfo> getSmsApplications(String number, PackageManager pm, Intent replySmsIntent) {
    // The number goes into an sms: URI. An empty string, as in forwarding, gives a bare "sms:" so
    // the user picks the recipient.
    replySmsIntent.setData(Uri.parse("sms:" + number));
    List<ResolveInfo> activityList = pm.queryIntentActivities(replySmsIntent, 0);

    // filter out some "fake" packages that act as Activity-Intent interceptors
    return removeFalseApplications(activityList, sFalsePackageNames);
  }

  /**
   * Look if we have an EMAIL application to get an EMAIL reply to an EMAIL address
   *
   * @param replyIntent an pre constructed intent, we need just to add EXTRAS to it
   * @param replyEmailSubject subject of the e-mail
   * @param emails and array of e-mail addresses
   * @param pm a packageManager we already got
   */
  public List<ResolveInfo> getEmailApplications(Intent replyIntent, String replyEmailSubject, String[] emails, PackageManager pm) {
    sLog.debug("getEmailApplications");
    List<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>();

    // A null array skips the query entirely and yields an empty list. An empty array still runs
    // the query.
    if (emails != null) {
      // Query with an unlikely MIME type, then restore the intent's type and action.
      replyIntent.setType("text/x-vendor-unlikely-mime-type");
      // The addresses and subject stay on the intent after the query, so the app later started
      // from it receives them.
      replyIntent.putExtra(Intent.EXTRA_EMAIL, emails);
      replyIntent.putExtra(Intent.EXTRA_SUBJECT, replyEmailSubject);
      String oldAction = replyIntent.getAction();

      // Make sure we catch any "SEND" candidates for the "real" intent type.
      replyIntent.setAction(Intent.ACTION_SEND);
      sLog.debug("email intent: " + replyIntent);
      pkgAppsList.addAll( pm.queryIntentActivities(replyIntent, 0) );

      replyIntent.setType("text/plain");
      replyIntent.setAction(oldAction);
    }

    sLog.debug("number of email Apps: " + pkgAppsList.size());

    // filter out some "fake" packages that act as Activity-Intent interceptors
    return removeFalseApplications(pkgAppsList, sFalsePackageNames);
  }

  /**
   * Filter out a list of applications whose package name is in the given set.
   *
   * @param input input list of ResolveInfo
   * @param set the reference Set
   * @return filtered list of input ResolveInfo entries
   */
  private List<ResolveInfo> removeFalseApplications(List<ResolveInfo> input, HashSet<String> set) {
    List<ResolveInfo> filteredInput = new ArrayList<ResolveInfo>();
    for (ResolveInfo info : input) {
      sLog.debug("app: " + info.activityInfo.packageName + ":" + info.activityInfo.name);
      // Matching is by package name only, so every activity in a listed package is dropped.
      if (!set.contains(info.activityInfo.packageName)) {
        // app not in the set of fake packages...
        filteredInput.add(info);
      }
    }
    return filteredInput;
  }

  /**
   * Work out if any reply methods are available for this activity
   *
   * @param number number of the other party
   * @param activity calling activity
   * @return true if there are any methods, else false
   */
  public boolean isReplyMechanismAvailable(String number, Activity activity) {
    // look for email candidates using the contact for the number
    HashMap<String, String> emails = new HashMap<String, String>();

    ContactUtils contactUtils = ContactUtils.getInstance(activity);
    ArrayList<ContactName> contactNames = contactUtils.fetchNamesFromNumber(number);

    // Email addresses come only from the first contact that matches the number.
    if (contactNames.size() > 0) {
      sLog.debug("Retrieving associated email addresses");
      ContactName primaryName = contactNames.get(0);
      Long contactId = primaryName.getContactId();
      String key = primaryName.getContactLookupKey();
      Uri uri = Contacts.getLookupUri(
              contactId, key);
      emails = mContactUtils.getEmailAddressesToDisplay(uri);
    }

    // look for sms candidates
    ActivityHelper helper = new ActivityHelper(activity);
    PackageManager pm = activity.getPackageManager();
    Intent replySmsIntent = new Intent(Intent.ACTION_SENDTO);
    List<ResolveInfo> smsApps = helper.getSmsApplications(number, pm, replySmsIntent);

    boolean replyMechanismAvailable = smsApps.size() > 0 || emails.size() > 0;

    return replyMechanismAvailable;
  }

  /**
   * Create a menu showing applications which can be used to forward this message.
   *
   * @param uris Uris of the attachments
   * @param voicemailTranscript the text of the voicemail
   * @param messageCursor a cursor pointing on the right values
   * @param canForwardWithAttachment shows whether or not we are allowed to forward the message with
   *          attachment or not
   * @see ReplyListAdapter
   */
  public void createForwardMenu(Uri[] uris, String voicemailTranscript,
      Cursor messageCursor, boolean canForwardWithAttachment) {
    sLog.debug("createForwardMenu");

    // Check that we have something we can forward.
    // If we can't forward the attachment then we can still forward the transcript if it is
    // present.
    if (!canForwardWithAttachment && voicemailTranscript == null) {
      sLog.error("Attempting to forward a message with no transcript and caching disabled");
      showErrorMessage(mActivity.getString(R.string.details_forward_no_app_title),
        mActivity.getString(R.string.details_forward_no_app_message));
      return;
    }

    String title = mActivity.getString(R.string.details_popup_menu_forward_via);
    String displayString = mContactNameLookup.getContactForMsg(mActivity, messageCursor);

    // Get the list of applications on the phone, used to get lists of applications
    PackageManager pm = mActivity.getPackageManager();
    // Intent to see which email applications can forward this email
    Intent forwardIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    // Work out the subject of the email
    String emailSubject = getForwardEmailSubject(messageCursor, displayString);
    if (canForwardWithAttachment) {
      // uris is read only when attachments are allowed, so it may be null otherwise.
      ArrayList<Uri> fileURIs = new ArrayList<Uri>(Arrays.asList(uris));
      forwardIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileURIs);
    }

    if (voicemailTranscript != null) {
      // Add the transcript into the email.
      sLog.debug("add transcript");
      forwardIntent.putExtra(Intent.EXTRA_TEXT, voicemailTranscript);
    }
    // Find the email applications which are compatible with this action
    List<ResolveInfo> emailApps = getEmailApplications(forwardIntent, emailSubject, new String[] {}, pm);

    // Intent to see which sms applications can forward this email
    Intent forwardSmsIntent = new Intent(Intent.ACTION_SENDTO);
    List<ResolveInfo> smsApps = null;

    // SMS forwarding is offered only with a transcript, which goes into the sms_body extra.
    if (voicemailTranscript == null) {
      smsApps = Collections.emptyList();
    } else {
      sLog.debug("Adding transcript to the SMS intent");

      // If we have a transcript then we will want to forward it in an SMS
      forwardSmsIntent.putExtra("sms_body", voicemailTranscript);
      smsApps = getSmsApplications("", pm, forwardSmsIntent);
    }

    // Merge all of the options together.
    List<ResolveInfo> pkgApps = new ArrayList<ResolveInfo>();
    pkgApps.addAll(emailApps);
    pkgApps.addAll(smsApps);

    // Check if there are any possible ways to send the messages
    if (pkgApps.size() == 0) {
      showErrorMessage(mActivity.getString(R.string.details_forward_no_app_title),
        mActivity.getString(R.string.details_forward_no_app_message));
    } else {
      // No address or number maps are passed, so the pick-an-address dialogs are skipped when
      // forwarding.
      chooseApplication(title, forwardIntent, emailApps, null,
          forwardSmsIntent, null, pkgApps, null);
    }
  }

  /**
   * Start the chosen application, first letting the user pick an address or number if there are
   * several.
   *
   * @param item index of the chosen application in pkgApps
   * @param replyIntent intent used for e-mail applications
   * @param smsIntent intent used for SMS applications
   * @param emailApps e-mail applications, or null
   * @param emails display strings mapped to e-mail addresses, or null
   * @param smsDisplayNumbers display numbers mapped to numbers, or null
   * @param pkgApps the list of all apps
   */
  private void pickAndStartActivity(int item, Intent replyIntent, Intent smsIntent, List<ResolveInfo> emailApps,
    final HashMap<String, String> emails, final HashMap<String, String> smsDisplayNumbers,
    final List<ResolveInfo> pkgApps) {

    ResolveInfo chosenApp = pkgApps.get(item);

    boolean isEmail;
    // An app that handles both email and SMS is treated as email whenever it appears in emailApps.
    if (emailApps == null) {
      isEmail = false;
    } else {
      isEmail = emailApps.contains(chosenApp);
    }

    sLog.debug("email application chosen: " + isEmail);
    // email app? then use the emailIntent, otherwise the SMS one..
    Intent intent = isEmail ? replyIntent : smsIntent;

    // This is the name of the package that contain the Activity we will actually start.
    String appPackageName = chosenApp.activityInfo.packageName;
    // This is the name of the Activity (class in application) that could do the voicemail email or
    // sms reply.
    String appActivityName = chosenApp.activityInfo.name;

    sLog.user("Starting application with name " + appActivityName);

    // The explicit component ensures the chosen app handles the intent, rather than a system
    // chooser.
    intent.setComponent(new ComponentName(appPackageName, appActivityName));

    // A second chooser appears only when there is more than one address or number. With exactly
    // one, the intent is started as is; email relies on the addresses already set in the query.
    if (isEmail && emails != null && emails.size() > 1) {
      // Get the list of email addresses so that we can use one of them
      final String[] emailArray = emails.keySet().toArray(new String[emails.size()]);

      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle(R.string.details_popup_menu_send_to);
      builder.setItems(emailArray, new DialogInterface.OnClickListener() {
        public void onClick(@SuppressWarnings("unused") DialogInterface dialog, int which) {
          String emailAddress = emails.get(emailArray[which]);
          sLog.user("User selected e-mail: " + emailAddress);
          replyIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
          startExternalActivity(replyIntent);
        }
      });
      builder.show();
    } else if (!isEmail && smsDisplayNumbers != null && smsDisplayNumbers.size() > 1) {
      // Pop up a dialog which allows the user to choose the sms number to send to
      final String[] displayNumbersArray = smsDisplayNumbers.keySet().toArray(
          new String[smsDisplayNumbers.size()]);

      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle(R.string.details_popup_menu_send_to);

      ListAdapter adapter = new NumbersAdapter(displayNumbersArray, mActivity);

      builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        public void onClick(@SuppressWarnings("unused") DialogInterface dialog, int which) {
          String number = smsDisplayNumbers.get(displayNumbersArray[which]);
          sLog.user("User selected number: " + number);
          smsIntent.setData(Uri.parse("sms:" + number));
          startExternalActivity(smsIntent);
        }
      });
      builder.show();
    } else {
      // There is only one possible way to go, just launch the activity.
      startExternalActivity(intent);
    }
  }

  /**
   * Work out the title to use on the forwarded email
   *
   * @param messageCursor cursor pointing to the message we are forwarding
   * @return the title for the forwarded email
   */
  private String getForwardEmailSubject(Cursor messageCursor, String displayString) {
    sLog.debug("getForwardEmailSubject");
    String forwardSubject = null;

    int type = messageCursor.getInt(DBUtils.MC_COL_TYPE);
    // Message types 0, 4, 2 and 3 select voicemail, video, fax and reminder subjects. Any other
    // type gives a null subject.
    if (type == 0) {
      sLog.debug("voicemail");
      // This is a voicemail
      forwardSubject = MessageFormat.format(mActivity
          .getString(R.string.voicemail_forward_email_subject), displayString);
    } else if (type == 4) {
      sLog.debug("video");
      // This is a video
      forwardSubject = MessageFormat.format(mActivity
          .getString(R.string.videomail_forward_email_subject), displayString);
    } else if (type == 2) {
      sLog.debug("fax");
      // This is a fax
      forwardSubject = MessageFormat.format(mActivity
          .getString(R.string.fax_forward_email_subject), displayString);
    } else if (type == 3) {
      sLog.debug("reminder");
      // Reminder subjects use the message date with its day, not the contact display string.
      forwardSubject = MessageFormat.format(mActivity
          .getString(R.string.missed_reminder_forward_email_subject), new TimeUtils(mActivity)
          .dateFromLongWithDay(messageCursor.getLong(DBUtils.MC_COL_DATE)));
    }
    sLog.debug("Forward subject set to be " + forwardSubject);
    return forwardSubject;
  }

  /**
   * Work out the title to use on the email reply to the voicemail
   *
   * @param messageCursor cursor pointing to the message we are replying to
   * @return the title for the reply email
   */
  private String getReplyEmailSubject(Cursor messageCursor) {
    sLog.debug("getReplyEmailSubject");
    String forwardSubject = null;

    // Reply subjects exist only for types 0, 4 and 2. Other types return null.
    int type = messageCursor.getInt(DBUtils.MC_COL_TYPE);
    if (type == 0) {
      sLog.debug("voicemail");
      // This is a voicemail
      forwardSubject = mActivity.getString(R.string.voicemail_reply_email_subject);
    } else if (type == 4) {
      sLog.debug("video");
      // This is a videomail
      forwardSubject = mActivity.getString(R.string.videomail_reply_email_subject);
    } else if (type == 2) {
      sLog.debug("fax");
      // This is a fax
      forwardSubject = mActivity.getString(R.string.fax_reply_email_subject);
    }
    return forwardSubject;
  }

  /**
   * Return to the inbox using a tab activity
   *
   * @param activityClass The class of the activity we are returning to
   */
  public void returnToInbox(Class<? extends Activity> activityClass, long mailboxId) {
    // Finishing first and then starting with REORDER_TO_FRONT reuses an existing instance instead
    // of stacking another.
    mActivity.finish();
    Intent intent = new Intent(mActivity, activityClass);
    intent.putExtra(BrandedValues.getExtraMailboxId(), mailboxId);
    intent.putExtra(BrandedValues.getExtraTabToOpen(), MainTabActivity.TabEnum.INBOX.getTag());
    // Bring an existing instance of the activity to the front rather than adding another.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    mActivity.startActivity(intent);
  }

  /**
   * Launch an external activity without finishing this one.
   *
   * @param intent
   */
  public void startExternalActivity(Intent intent) {
    mActivity.startActivity(intent);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    sLog.debug("Service connected");
    // The binder is cast to the local binder, so this connection only works with the in-process
    // MessageListService.
    mAccountManagement = ((MessageListService.LocalBinder) service).getAccountInterface();
    // Receivers are registered only after the service connects, because the account-removed filter
    // depends on mMailboxId, which is set in onCreate before binding.
    registerReceivers();
    // Call the onServiceConnected method on the Activity as well
    ((ServiceConnection) mActivity).onServiceConnected(name, service);
  }

  private void registerReceivers() {
    // Listen for an account being deleted, or being changed so it is no longer
    // supported by this app, if this occurs then stop using the application.
    mAccountRemovedReceiver = new BroadcastReceiver() {
      boolean accountAllowed = true;

      @Override
      public void onReceive(Context arg0, Intent intent) {
        String action = intent.getAction();

        if (MessageListService.getCoSChangedAction(mActivity).equals(action)) {
          // Remember whether the account is still supported after the cos change.
          sLog.debug("Cos changed for account, is" + " no longer allowed");
          // The extra defaults to true, so a CoS-changed broadcast without it leaves the account
          // treated as allowed. The broadcast may be for any mailbox, so only this one's logs out.
          accountAllowed = intent.getBooleanExtra(
            BrandedValues.getExtraAccountSupported(), true);
          if (!accountAllowed
              && intent.getLongExtra(BrandedValues.getExtraMailboxId(), -1) == mMailboxId) {
            sLog.debug("Logging out mActivity");
            logOutActivity();
          }
        } else {
          sLog.debug("Logging out mActivity");
          logOutActivity();
        }
      }
    };
    // (1) Listen for delete actions on this mailbox
    IntentFilter filter = new IntentFilter(BrandedValues.getActionAccountRemoved());

    filter.addDataAuthority(MessageListService.getContentURI(mActivity).getAuthority(), null);
    filter.addDataScheme(MessageListService.getContentURI(mActivity).getScheme());
    // A literal path match on the content URI with this mailbox id appended limits the removal
    // broadcast to this one mailbox.
    filter.addDataPath(ContentUris.withAppendedId(
      MessageListService.getContentURI(mActivity), mMailboxId).getPath(),
      PatternMatcher.PATTERN_LITERAL);

    mActivity.registerReceiver(mAccountRemovedReceiver, filter);

    // (2) Listen for changes to the COS of this mailbox
    IntentFilter cosFilter = new IntentFilter(MessageListService.getCoSChangedAction(mActivity));
    // The same receiver is registered under a second filter, so one unregisterReceiver call in
    // onDestroy removes both registrations.
    mActivity.registerReceiver(mAccountRemovedReceiver, cosFilter);

    // Listen for intent resulting from changes to the MessageList table which will inform this
    // activity that the contents of the table have changed.
    if (mUpdateCursorCallback != null) {
      // Listen for the messages that signal the whole list has changed
      mMessagesChangedReceiver = new Receiver();

      IntentFilter listFilter = new IntentFilter(MessageListService.getMessagesChangedAction(mActivity));
      // The path includes both the folder URI (trash or inbox) and the mailbox id, so only changes
      // to this folder of this mailbox trigger an update.
      Uri receiverUri = ContentUris.withAppendedId(mMessagesChangedUri, mMailboxId);
      listFilter.addDataScheme(receiverUri.getScheme());
      listFilter.addDataAuthority(receiverUri.getHost(), null);
      listFilter.addDataPath(receiverUri.getPath(), PatternMatcher.PATTERN_LITERAL);

      mActivity.registerReceiver(mMessagesChangedReceiver, listFilter);

      // Listen for the messages that signal that contacts have been changed/added/deleted.

      mContactsChangedReceiver = new Receiver();

      IntentFilter cFilter = new IntentFilter(MessageListService.getContactsChangedAction(mActivity));

      mActivity.registerReceiver(mContactsChangedReceiver, cFilter);
    }
  }

  class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent intent) {
      // We're informed here that the list of messages or the contacts have changed.
      boolean syncDone = intent.getBooleanExtra("syncdone",
        false);

      sLog.info("Message list changed, sync done " + syncDone);
      if (mUpdateCursorCallback != null) {
        // Fire off the callback to let this activity update the cursor if
        // needed.
        if (!mActivity.isFinishing()) {
          sLog.debug("Update callback");
          mUpdateCursorCallback.onUpdate(syncDone);
        }
      }
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    sLog.debug("Service disconnected");
    ((ServiceConnection) mActivity).onServiceDisconnected(name);
  }

  protected void clearDialog() {
    // Does nothing by default; subclasses may override.
  }

  protected void setDialogTitle(AlertDialog.Builder builder, String title) {
    builder.setTitle(title);
  }

  protected AlertDialog showDialog(AlertDialog.Builder builder) {
    return builder.show();
  }

  /**
   * Send an e-mail to the given address
   *
   * @param emailAddress address to e-mail to
   */
  public void sendEmail(String emailAddress) {
    sLog.debug("Send email to " + emailAddress);

    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("text/plain");

    List<ResolveInfo> emailApps = getEmailApplications(emailIntent, null, new String[] { emailAddress },
        mActivity.getPackageManager());

    if (emailApps.size() == 0) {
      sLog.debug("No email applications");
      // Give the user a dialog that says there is no email client
      showErrorMessage(mActivity.getString(R.string.no_client_title),
        mActivity.getString(R.string.no_email_client_message));
    } else {
      HashMap<String, String> emailDisplayToEmail = new HashMap<String, String>();
      emailDisplayToEmail.put(emailAddress, emailAddress);

      chooseApplication(mActivity.getString(R.string.send_email), emailIntent, emailApps,
        emailDisplayToEmail, null, null, emailApps, null);
    }
  }

  /**
   * Send an SMS to the given number
   *
   * @param number The number that we are sending an SMS to
   */
  public void sendSms(String number) {
    sLog.debug("Send SMS to " + number);

    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);

    List<ResolveInfo> smsApps = getSmsApplications(number, mActivity.getPackageManager(), smsIntent);

    if (smsApps.size() == 0) {
      sLog.debug("No SMS applications");
      showErrorMessage(mActivity.getString(R.string.no_client_title),
        mActivity.getString(R.string.no_sms_client_message));
    } else {
      HashMap<String, String> smsDisplayToNumber = new HashMap<String, String>();
      smsDisplayToNumber.put(fetchNumberToDisplay(number), number);
      chooseApplication(mActivity.getString(R.string.send_sms), null, null, null, smsIntent,
        smsDisplayToNumber, smsApps, null);
    }
  }

  /**
   * Show the provided error message in a dialog box.
   *
   * @param dialogTitle Dialog title
   * @param dialogMessage Dialog message
   */
  private void showErrorMessage(String dialogTitle, String dialogMessage) {
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    setDialogTitle(builder, dialogTitle);
    builder.setMessage(dialogMessage);
    builder.setPositiveButton(R.string.global_OK, null);
    showDialog(builder);
  }

  /**
   * Helper method to be used when we have already worked out which source and which target number
   * we want for the Click To Dial call.
   *
   * <p>Fires off an Intent to launch the CTDCallStatusActivity.
   * @param context Parent activity
   * @param sourceNumber  Phone number to use as source
   * @param sourceName    Optional name for source
   * @param targetNumber  Number to place call to
   * @param targetDisplayString Optional text to display for the target
   * @param targetLookupUri lookup Uri for target in user's contact list, or null
   */
  private void makeFullySpecifiedCTDCall(Context context, String sourceNumber, String sourceName,
      String targetNumber, String targetDisplayString, Uri targetLookupUri) {

    sLog.info("Firing Intent to launch CTDCallStatusActivity");
    Intent intent = new Intent(context, CTDCallStatusActivity.class);
    intent.putExtra(BrandedValues.getExtraCTDTargetNumber(), targetNumber);
    intent.putExtra(BrandedValues.getExtraCTDTargetString(), targetDisplayString);
    intent.putExtra(BrandedValues.getExtraCTDSourceNumber(), sourceNumber);
    intent.putExtra(BrandedValues.getExtraCTDSourceName(), sourceName);
    intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);

    if (targetLookupUri != null) {
      sLog.debug("Put target lookup Uri on Intent");
      intent.putExtra(BrandedValues.getExtraContactLookupUri(), targetLookupUri.toString());
    }

    context.startActivity(intent);

    // The click to dial screen is now displayed, so we now don't need the hint anymore.
    SharedPreferences preferences =
      mActivity.getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(BrandedValues.getPreferencesShowMyPhonesHint(), false);
    editor.commit();
  }

  public void setPageTitle(String newTitle) {
    sLog.debug("setPageTitle");
    Activity parent = mActivity.getParent();
    if (parent == null) {
      parent = mActivity;
    }
    // The title is looked up on the parent when this activity is embedded. The ActionBar is always
    // set, and it must exist or this throws.
    TextView titleView = (TextView) parent.findViewById(R.id.fake_title_bar_text);
    // Set the text on the ActionBar
    parent.getActionBar().setTitle(newTitle);
    if (titleView != null) {
      sLog.debug("set title from ID to " + newTitle);
      titleView.setText(newTitle);
    } else {
      sLog.debug("set title to " + newTitle);
      mActivity.setTitle(newTitle);
    }
  }

  /**
   * Helper to prompt the user for confirmation when deleting a CommPortal contact.
   *
   * @param contactLookupUri lookup Uri of the contact to delete
   * @param mailboxNumber The E164 of the last mailbox shown to the user.
   * @param finishAfter if true, finish the activity if the contact is deleted
   */
  public void deleteContact(final Uri contactLookupUri, final String mailboxNumber, final boolean finishAfter) {
    sLog.debug("deleteContact");
    // Display dialog to user to confirm action
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle(R.string.contacts_delete_contact);
    builder.setMessage(R.string.contacts_confirm_delete);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        sLog.user("Dismissing delete contact dialog via back button");
      }
    });
    builder.setNegativeButton(R.string.global_Cancel, new DialogInterface.OnClickListener() {
      public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
          @SuppressWarnings("unused") int id) {
        // Nothing to do here.
        sLog.user("User cancelled deletion of contact: " + contactLookupUri);
      }
    });
    builder.setPositiveButton(R.string.global_OK, new DialogInterface.OnClickListener() {
      public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
          @SuppressWarnings("unused") int id) {
        sLog.user("User confirmed delete: " + contactLookupUri);
        mContactUtils.deleteContact(contactLookupUri, mailboxNumber);
        if (finishAfter) {
          sLog.verbose("Finishing activity after deletion");
          mActivity.finish();
        }
      }
    });
    builder.show();
  }

  /**
   * Method to set the title of a page to either the application name or name for the current
   * mailbox plus "viewed unread message count".
   *
   * @param singleAccountTitle - Title to use if there is only one account in the app.
   * @param multiAccountTitle - Title to use appended with account name if there is more than
   *        one account in the app.
   * @param mailboxId - Mailbox to use when deciding the title.
   * @param addViewedUnreadPostfix - is the "viewed unread message count" postfix required on
   *        the title.
   */
  public void setPerAccountTitle(int singleAccountTitle, int multiAccountTitle, long mailboxId,
    boolean addViewedUnreadPostfix) {
    sLog.debug("Trying to set title");
    // Set default title to avoid possible NP exceptions.
    String newTitle = mActivity.getResources().getString(singleAccountTitle);
    // Without a bound service, only the single-account title is used, with no alias and no unread
    // count.
    if (mAccountManagement != null) {
        if (mAccountManagement.countMailboxes() > 1) {
          sLog.debug("Use account specific title");
          // With more than one account the title also contains the local name for the mailbox.
          String localAlias = mAccountManagement.getMailboxAlias(mailboxId);
          newTitle = mActivity.getResources().getString(multiAccountTitle, localAlias);
        }

        if (addViewedUnreadPostfix) {
          // Append the unread message count.
          int viewedUnreadCount = mAccountManagement.getMailboxUnreadCount(mailboxId);
          // The plural is chosen and filled from the same count. For example, 3 selects the plural
          // form containing "3".
          newTitle += " " + mActivity.getResources().getQuantityString(
            R.plurals.accounts_new_message, viewedUnreadCount, viewedUnreadCount);
        }
    }
    setPageTitle(newTitle);
  }

  /**
   * Launch the accounts screen, returning to the given tab if the user needs to open the account
   * management screen.
   *
   * @param tab Tab to go back to.
   */
  public void launchAccounts(String tab) {
    sLog.info("Launching accounts screen");
    // Nothing happens when already finishing, so the accounts screen is not launched twice.
    if (!mActivity.isFinishing()) {
      Intent intent = new Intent(mActivity, AccountsActivity.class);
      // Clear activities above the accounts screen.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra(BrandedValues.getExtraTabToOpen(), tab);
      intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
      mActivity.startActivity(intent);
      mActivity.finish();
    }
  }

  /**
   * Launch the MainActivity and finish this one.
   */
  public void launchMain() {
    if (!mActivity.isFinishing()) {
      Intent main = new Intent(mActivity, MainActivity.class);
      main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      sLog.info("Launching main activity");
      mActivity.startActivity(main);
      mActivity.finish();
    }
  }

  /**
   * Handle view contact pressed by showing the details of the first contact with the number.
   * @param number number of the contact
   */
  public void handleViewContactPressed(String number) {
    ArrayList<ContactName> contactNames = mContactUtils.fetchNamesFromNumber(number);
    // This requires at least one contact for the number; an empty result throws here.
    ContactName name = contactNames.get(0); // only view contact details of first contact
    String lookupKey = name.getContactLookupKey();
    Uri lookupUri = Contacts.getLookupUri(name.getContactId(), lookupKey);

    startContactDetailsActivity(lookupUri);
  }

  /**
   * Start the appropriate activity for browsing to a contact. Note that this may then
   * go on to launch further activities.
   *
   * @param contactLookupUri The Uri of the contact within the Android contacts database
   */
  public void startContactDetailsActivity(Uri contactLookupUri) {
    try {
      // The in-app details screen is used only when the contacts tab is allowed. Otherwise the
      // native viewer opens the same lookup URI.
      if (mAccountManagement.isContactsTabAllowed(mMailboxId)) {
        sLog.debug("Firing Intent to ContactDetailsActivity");
        Intent intent = new Intent(mActivity, ContactDetailsActivity.class);
        intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
        intent.putExtra(BrandedValues.getExtraContactLookupUri(), contactLookupUri.toString());

        mActivity.startActivity(intent);
      } else {
        sLog.debug("Viewing native contact");
        viewNativeContact(contactLookupUri);
      }
    } catch (AccountException ex) {
      sLog.warn("Account error");
      ex.handle(mActivity, this);
    }
  }

  /**
   * Start a contact edit activity to edit a CommPortal integration contact. Only valid if CP
   * contacts integration is supported.
   *
   * @param contactLookupUri The Uri of the contact within the Android contacts database
   */
  public void startContactEditActivity(Uri contactLookupUri) {
    sLog.debug("Firing Intent to ContactEditActivity");
    Intent intent = new Intent(mActivity, ContactEditActivity.class);
    intent.putExtra(BrandedValues.getExtraContactLookupUri(), contactLookupUri.toString());
    intent.putExtra(BrandedValues.getExtraMailboxId(), mMailboxId);
    mActivity.startActivity(intent);
  }

  /**
   * Start the native contact viewer for a given contact
   *
   * @param contactLookupUri
   */
  public void viewNativeContact(Uri contactLookupUri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(contactLookupUri);
    sLog.debug("Starting native contact viewer: " + contactLookupUri);
    // Launch the activity without finishing this one.
    startExternalActivity(intent);
  }

  /**
   * Display the user with an interactive EULA if they have not agreed to it, it is required, and
   * we have not had any resumptions of an EULA display activity within the last EULA_DELAY_TIME.
   *
   * Return true if we are actually displaying an EULA, and false if not.
   */
  public boolean maybeDisplayEula(String tab, long mailboxId) {
    // A missing preference reads as 0, so on first use the delay has already expired and the
    // remaining checks decide.
    long lastResumptionTime =
            mSettings.getLong(BrandedValues.getPreferencesLastEulaResumptionTime(), 0);
    boolean userHasAgreedToEula =
            mSettings.getBoolean(BrandedValues.getPreferencesKeyAgreedEULA(), false);
    boolean displayingEula = false;
    BrandingUtils.CDAPUtils cdapUtils = BrandingUtils.getInstance(mActivity).getCDAPUtils();

    // The EULA is shown only when all three hold: more than an hour (3600000 ms) has passed since
    // the last recorded resumption, the user has not agreed, and branding requires it. For
    // example, with a resumption stored at time T, the EULA cannot appear again before T +
    // 3600000.
    if (((lastResumptionTime + EULA_DELAY_TIME) < (new Date()).getTime()) &&
      !userHasAgreedToEula &&
      cdapUtils.isCdapEulaRequired()) {
      sLog.info("Display new EULA to user");
      displayingEula = true;
      Intent dailyActivity = new Intent(mActivity, TermsActivity.class);
      dailyActivity.putExtra(BrandedValues.getExtraTabToOpen(), tab);
      // A mailbox id of 0 is treated as "none" and is not passed on.
      if (mailboxId != 0) {
        dailyActivity.putExtra(BrandedValues.getExtraMailboxId(), mailboxId);
      }
      mActivity.startActivity(dailyActivity);
      mActivity.finish();
    } else {
      sLog.debug("Resumed an EULA display activity - set next possible time to display EULA to " +
        "be one hour in the future.");
      // Any call that does not show the EULA restarts the one-hour window, so a user who keeps
      // resuming within the hour never gets the EULA until they pause for a full hour.
      SharedPreferences.Editor e = mSettings.edit();
      e.putLong(BrandedValues.getPreferencesLastEulaResumptionTime(),
        (new Date()).getTime());
      e.commit();
    }

    return displayingEula;
  }

  /**
   * Shows toast with given message. Default values are used, see android.widget.Toast
   *
   * @param messageId id of resource string to display
   */
  protected void showToast(int messageId) {
    sLog.debug("showToast");
    showToast(messageId, 0, 0);
  }

  /**
   * Shows toast with given message at offset from normal position.
   *
   * @param messageId id of resource string to display
   * @param xOffset X offset from default toast position.
   * @param yOffset Y offset from default toast position.
   */
  protected void showToast(int messageId, int xOffset, int yOffset) {
    String message = mActivity.getString(messageId);
    sLog.debug("showToast: " + message);
    // The toast uses the application context, so it can outlive the activity. The Gravity.CENTER
    // offsets are measured from the centre of the screen.
    Toast toast = Toast.makeText(mActivity.getApplicationContext(), messageId, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, xOffset, yOffset);
    toast.show();
  }

  /**
   * Like a normal toast, but the message is formed from a template string
   *
   * @param messageTemplateId id of resource template string to display
   * @param replacementId id of resource string to insert into the template
   * @param xOffset X offset from default toast position.
   * @param yOffset Y offset from default toast position.
   */
  protected void showToast(int messageTemplateId, int replacementId, int xOffset, int yOffset) {
    String replacement = mActivity.getString(replacementId);
    String message = mActivity.getString(messageTemplateId, replacement);
    sLog.debug("showToast from template: " + message);
    showToast(message, xOffset, yOffset);
  }

  /**
   * Like a normal toast, but the message is provided as a literal string.
   *
   * @param message string to display
   * @param xOffset X offset from default toast position.
   * @param yOffset Y offset from default toast position.
   */
  protected void showToast(String message, int xOffset, int yOffset) {
    sLog.debug("showToast from string: " + message);
    Toast toast = Toast.makeText(mActivity.getApplicationContext(), message, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, xOffset, yOffset);
    toast.show();
  }

  /**
   * Check that the user can only perform actions they were previously able to, and show them a
   * hint if they can not.
   *
   * @param actionId Id of a string resource which describes the action attemped
   *
   * @return True if the the action can be completed.
   */
  public boolean checkActionCanComplete(int actionId) {
    Activity parent = mActivity.getParent();
    boolean canComplete = false;

    // Embedded activities defer to the parent, which must be a MainTabActivity, and ignore their
    // own stored error.
    if (parent != null) {
      // If we are the embedded activities, delegate to the parent so that we do not need to
      // duplicate the logic.
      sLog.debug("Allow parent to handle the request");
      canComplete = ((MainTabActivity) parent).canUserCompleteAction(actionId);
    } else if (mCommunicationStoppingError != null) {
      sLog.user("Can not complete action requested by user: "
          + mCommunicationStoppingError.getErrClass());
      // The toast text is the action template filled with the stored error's message.
      showToast(actionId, mCommunicationStoppingError.getResId(), 0, 0);
    } else {
      sLog.debug("No errors, allow action to procede");
      canComplete = true;
    }

    return canComplete;
  }

  /**
   * Fetch the number to display for the given number
   *
   * @param number input number
   * @return The formatted number for display
   */
  public String fetchNumberToDisplay(String number) {
    return mCPPhoneNumberUtil.fetchNumberToDisplay(number);
  }

  /**
   * Fetch the number to edit for the given number - this should strip any standard formatting
   *
   * @param number input number
   * @return The number for editing and storing
   */
  public String fetchNumberToEditAndStore(String number) {
    return mCPPhoneNumberUtil.fetchNumberToEditAndStore(number);
  }

  /**
   * Static method for launching an appropriate tutorial or the MainTabActivity.
   * @param mailboxId The mailbox to launch tutorials for.
   * @param am An AccountInterface. Should be bound already.
   * @param tab The tab to initially display
   * @param activity An activity to launch the next activity from.
   */
  static public void launchMailboxOrTutorials(long mailboxId,
    AccountManagementInterface am, String tab, Activity activity) {
    sLog.debug("launchMailboxOrTutorials");
    // The current mailbox is set before tutorials are evaluated, since their checks can depend on
    // it.
    am.setCurrentMailbox(mailboxId);
    SharedPreferences settings =
       activity.getSharedPreferences(BrandedValues.getPreferencesName(), Context.MODE_PRIVATE);
    ArrayList<String> tutorialsToDisplay = formTutorialsList(am, mailboxId, settings, true);
    // Display the MainTabActivity if either there are no tutorials to show, or displaying
    // tutorials at app startup is not allowed by branding.
    if ((tutorialsToDisplay.size() == 0) || !activity.getResources()
      .getBoolean(R.bool.BRAND_ALLOW_TUTORIALS_AT_STARTUP)) {
      sLog.debug("No tutorials to display - launch MainTabActivity");
      Intent newIntent = new Intent(activity, MainTabActivity.class);
      newIntent.putExtra(BrandedValues.getExtraTabToOpen(), tab);
      newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      newIntent.putExtra(BrandedValues.getExtraMailboxId(), mailboxId);
      activity.startActivity(newIntent);
    } else {
      sLog.debug("Launch tutorials");
      launchTutorial(tutorialsToDisplay, activity, mailboxId, true);
    }
    // Broadcast that the user has logged in.
    Intent loginIntent = new Intent(MessageListService.getLoggedInAction(activity));
    activity.sendBroadcast(loginIntent);
  }

  /**
   * Starts the next tutorial in the list. Static method so that it can be called from the tutorials
   * themselves.
   * @param tutorialsToDisplay A list of tutorials to be displayed. The first tutorial in the list
   *        will be the next one shown.
   * @param activity The activity to launch the tutorial from.
   * @param mailboxId The mailboxId to use.
   * @param appLaunch Whether this is part of app initialization.
   */
  static void launchTutorial(ArrayList<String> tutorialsToDisplay, Activity activity,
    long mailboxId, boolean appLaunch) {
    sLog.debug("Display tutorials: " + tutorialsToDisplay);
    // We always launch the first tutorial from the provided list, and give that activity all of the
    // rest.
    Intent tutorial = new Intent(activity, TutorialActivity.TutorialEnum
      .valueOf(tutorialsToDisplay.get(0)).getTutorialClass());
    ArrayList<String> tutNext = new ArrayList<String>(tutorialsToDisplay);
    // The copy keeps the caller's list unchanged.
    tutNext.remove(0);
    sLog.debug("Display remaining tutorials " + tutNext);
    tutorial.putExtra(BrandedValues.getExtraTutorialsToDisplay(), tutNext);

    // Pass down info about what sort of tutorial this is.
    tutorial.putExtra(BrandedValues.getExtraIsFirstTutorial(), true);
    tutorial.putExtra(BrandedValues.getExtraIsAppInitialization(), appLaunch);
    tutorial.putExtra(BrandedValues.getExtraMailboxId(), mailboxId);
    activity.startActivity(tutorial);
  }

  /**
   * Determines the set of tutorials to display
   * @param am Account controller interface.
   * @param mailboxId The current mailbox
   * @param settings The shared prefs, we need this to see what has been done already.
   * @param appLaunch Whether this is part of app initialization.
   * @return The ArrayList of Strings, first string is the next tutorial to display.
   */
  static ArrayList<String> formTutorialsList(AccountManagementInterface am,
    long mailboxId, SharedPreferences settings, boolean appLaunch) {

    ArrayList<String> tutorialsToDisplay = new ArrayList<String>();
    // Tutorials come out in enum declaration order. One that throws AccountException is left out
    // instead of aborting the list.
    for (TutorialActivity.TutorialEnum tutorial : TutorialActivity.TutorialEnum.values()) {
      String tutorialName = tutorial.name();
        try {
          if (tutorial.showToUser(am, mailboxId, settings, appLaunch)) {
            sLog.debug("Tutorial " + tutorialName + " to be shown");
            tutorialsToDisplay.add(tutorialName);
          } else {
            sLog.debug("Tutorial " + tutorialName + " should not be shown");
          }
        } catch (AccountException ex) {
          sLog.warn("Exception getting information from AccountInterface about whether to "
            + "display tutorial " + tutorialName);
        }
    }

    return tutorialsToDisplay;
  }

  /**
   * Create a dialog to edit a user alias
   *
   * @see EditAliasListener
   */
  static public Dialog editAlias(final Activity activity, final EditAliasListener listener,
    final long mailboxId, AccountManagementInterface am) {

    sLog.info("Enter editAlias: " + mailboxId);

    String currentAlias;
    ContentValues mailboxDBValues = am.getMailboxData(mailboxId);
    if (mailboxDBValues != null) {
      currentAlias =
        mailboxDBValues.getAsString("alias");
    } else {
      // In the case of there being no account data, set the alias to be blank.
      currentAlias = "";
    }

    final List<String> existingAliases = am.getMailboxAliases();

    // Remove the current alias from the list before comparison
    // This allows the user to update the alias with different case sensitivity without triggering
    // the duplicate alias logic
    existingAliases.remove(currentAlias);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setTitle(R.string.settings_alias_title);
    LayoutInflater inflater =
      (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.alias_edit, null);
    final EditText inputAlias = (EditText) layout.findViewById(R.id.alias_edit_text);
    builder.setView(layout);

    // Set current alias to be displayed in the text area
    inputAlias.setText(currentAlias.trim());

    // Set the selection point to be the end of the current alias
    inputAlias.setSelection(inputAlias.getText().length());

    Dialog.OnClickListener onOK = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        sLog.user("OK pressed");
        // The OK button does not check for duplicates itself. It relies on the text watcher having
        // disabled it for empty or duplicate input.
        String enteredAlias = inputAlias.getText().toString().trim();
        listener.onEditAliasOK(mailboxId, enteredAlias);
        dialog.dismiss();
      }
    };
    builder.setPositiveButton(R.string.global_OK, onOK);

    builder.setNegativeButton(R.string.global_Cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int item) {
        sLog.user("Cancel pressed");
        listener.onEditAliasCancel(mailboxId);
        dialog.cancel();
      }
    });

    final AlertDialog dialog = builder.create();

    // If the user clicks on the text view then we must make the soft keyboard visible
    inputAlias.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {
          sLog.debug("Setting soft keyboard to be visible");
          dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });

    // We must handle the done click through the onKey listener
    inputAlias.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean enterHandled = false;
        if (keyCode == KeyEvent.KEYCODE_ENTER && inputAlias.isFocused()) {
          // Enter with empty or duplicate text returns false, so the key event passes on to the
          // field.
          if (inputAlias.getText().length() != 0)
          {
            sLog.user("Done pressed on keyboard");
            String enteredAlias = inputAlias.getText().toString().trim();
            if (existingAliases.contains(enteredAlias)) {
              sLog.debug("Duplicate alias so ignore user pressing Done");
            } else {
              listener.onEditAliasOK(mailboxId, enteredAlias);
              dialog.dismiss();
              // By handling it here it will not add a newline to the text.
              enterHandled = true;
            }
          }
        }

        return enterHandled;
      }
    });

    inputAlias.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        sLog.debug("Alias changed");
        String enteredAlias = editable.toString().trim();
        // The dialog is shown before any text change fires, so the positive button exists here.
        // Before the first edit, the button starts enabled even for an empty alias.
        Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
        if (enteredAlias.length() == 0) {
          sLog.debug("Alias is empty");
          inputAlias.setError(null);
          b.setEnabled(false);
        } else if (existingAliases.contains(enteredAlias)) {
          sLog.debug("Alias is duplicate");
          String errorString = activity.getString(R.string.error_duplicate_alias);
          // Set the error text colour manually.
          int errorColour = activity.getResources().getColor(R.color.menu_text_color);
          ForegroundColorSpan fgcspan = new ForegroundColorSpan(errorColour);
          SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorString);
          ssbuilder.setSpan(fgcspan, 0, errorString.length(), 0);

          inputAlias.setError(ssbuilder);
          b.setEnabled(false);
        } else {
          sLog.debug("Alias is good");
          inputAlias.setError(null);
          b.setEnabled(true);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
    dialog.show();

    return dialog;
  }

  /**
   * Sets up a EditText for numeric password input - for use in Pin and lock password views
   *
   * @param text
   */
  public static void configureNumericPassword(EditText text) {
    sLog.debug("configureNumericPassword");
    text.setKeyListener(new DigitsKeyListener());
    text.setTransformationMethod(new PasswordTransformationMethod());

    sLog.info("SDK: " + Build.VERSION.SDK_INT + " Manufacturer: "
      + Build.MANUFACTURER);
    // SDK 10 and below use a phone keypad with no full-screen extract UI. Later HTC devices use
    // the plain phone type, and other devices add the number-password variation.
    if (Build.VERSION.SDK_INT <= 10) {
      // Disable full screen mode to avoid showing a huge on screen keyboard
      sLog.info("Disabling full screen edit mode");
      text.setRawInputType(InputType.TYPE_CLASS_PHONE);
      text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    } else {
      if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
        // HTC devices use phone type for numeric password
        sLog.info("Using phone input type");
        text.setRawInputType(InputType.TYPE_CLASS_PHONE);
      } else {
        sLog.info("Using number password input type");
        text.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      }
    }
  }

  /**
   * Convenience method to form a link to launch a browser with the given url
   *
   * @param context
   * @param url
   * @param linkText - text to display as the link in the panel
   * @return the form HTML link as a string
   */
  public static String formHTMLLink(Context context, String url, String linkText) {
    // Masking with 0x00ffffff drops the alpha byte so only the RGB part goes into the HTML colour.
    // For example, 0xFF3366CC becomes "3366cc" and is sent as "#3366cc".
    String fullColorString = Integer
        .toHexString(context.getResources().getColor(R.color.changeable) & 0x00ffffff);
    String colorString = "#" + fullColorString;
    StringBuilder response = new StringBuilder();
    // The url and link text are inserted verbatim, so any markup they contain becomes part of the
    // HTML passed to Html.fromHtml.
    response.append("<font color=\"").append(colorString).append("\"><a href=\"").append(url)
        .append("\">").append(linkText).append("</a></font>");
    sLog.debug("Formed link for url " + url + ": " + response.toString());
    return response.toString();
  }

  /**
   * Show or hide the loading spinner of this activity, if it has one.
   *
   * @param show true to show the spinner, false to remove it
   */
  public void showOrHideSpinner(boolean show) {
    ProgressBar progressSpinner = (ProgressBar) mActivity.findViewById(R.id.loading_progress);
    if (progressSpinner != null) {
      if (show) {
        sLog.info("Showing spinner");
        progressSpinner.setVisibility(View.VISIBLE);
      } else {
        sLog.info("Hiding spinner");
        progressSpinner.setVisibility(View.GONE);
      }
    }
  }
}
