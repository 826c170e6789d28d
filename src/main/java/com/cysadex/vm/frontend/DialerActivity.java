/*
 * A phone-dialer screen: each keypad press appends that key's string to the typed number, which is
 * redrawn and decides whether Call, Add and Delete are enabled. Call and Add pass the number to
 * mActivityHelper. The "calling from" line is filled through the account interface, which arrives
 * in onServiceConnected. updateSourceNumber runs on resume and again on connect, and it does
 * nothing while the interface is null. The typed number survives configuration changes by being
 * returned from onRetainNonConfigurationInstance and read back in onCreate.
 */
package com.cysadex.vm.frontend;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.MyPhone;
import com.cysadex.vm.common.MyPhones;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.LocalBinderInterface;

public class DialerActivity extends LoggedInActivity implements ServiceConnection
{
  private View mCallBtn;
  private View mDeleteBtn;
  private View mAddBtn;
  // keypad buttons
  private View mHashBtn;
  private View mStarBtn;
  private View m0Btn;
  private View m1Btn;
  private View m2Btn;
  private View m3Btn;
  private View m4Btn;
  private View m5Btn;
  private View m6Btn;
  private View m7Btn;
  private View m8Btn;
  private View m9Btn;

  private static final Logger sLog = new Logger("DialerActivity");
  /**
   * The full typed number; it starts empty, is never null, and only its last 15 characters are
   * ever displayed.
   */
  private String mTargetNumber      = "";
  private TextView mTargetTextView  = null;
  private TextView mSourceTextView  = null;

  /**
   * Null until onServiceConnected and again after onServiceDisconnected; updateSourceNumber skips
   * all of its work while it is null.
   */
  private AccountManagementInterface mAccountInterface = null;
  /**
   * Filled in onCreate before any setupButton call, because setupButton scales label text from
   * heightPixels.
   */
  private DisplayMetrics mDisplayMetrics;

  /**
   * Holder for the typed number, returned from onRetainNonConfigurationInstance and read back in
   * onCreate, so a rotation keeps what the user typed.
   */
  private static class DialerConfig
  {
    private DialerConfig(String targetNumber)
    {
      mTargetNumber = targetNumber;
    }

    public String mTargetNumber;
  }

  /*
   * This listener is notified when the user selects a keypad, and updates the
   * CtD contact details window accordingly.
   */
  private class NumberOnClickListener implements View.OnClickListener
  {
    /**
     * num is the text of the button's number resource, and onClick appends it verbatim.
     */
    private NumberOnClickListener(View b, String num)
    {
      mNumber = num;
      mButton = b;
    }

    @Override
    public void onClick(View view)
    {
      sLog.user("Press " + mNumber + " button");
      // Appends the whole string, so a key resource holding several characters appends all of
      // them.
      mTargetNumber += mNumber;
      updateTargetNumberAndButtons();
      mButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      mDeleteBtn.setPressed(false);
    }

    private final String mNumber;
    private final View mButton;
  }

  @Override
  protected void onCreate(Bundle icicle)
  {
    setContentView(R.layout.dialer_activity);
    super.onCreate(icicle);

    mTargetTextView = (TextView)findViewById(R.id.dialer_target_number);
    mSourceTextView = (TextView)findViewById(R.id.dialer_source_number);

    // find and record the keyboard buttons
    m1Btn = findViewById(R.id.ctd_1);
    m2Btn = findViewById(R.id.ctd_2);
    m3Btn = findViewById(R.id.ctd_3);
    m4Btn = findViewById(R.id.ctd_4);
    m5Btn = findViewById(R.id.ctd_5);
    m6Btn = findViewById(R.id.ctd_6);
    m7Btn = findViewById(R.id.ctd_7);
    m8Btn = findViewById(R.id.ctd_8);
    m9Btn = findViewById(R.id.ctd_9);
    mStarBtn = findViewById(R.id.ctd_star);
    m0Btn = findViewById(R.id.ctd_0);
    mHashBtn = findViewById(R.id.ctd_hash);
    mAddBtn = findViewById(R.id.ctd_add);
    mCallBtn = findViewById(R.id.ctd_call);
    mDeleteBtn = findViewById(R.id.ctd_delete);

    // Must run before the setupButton calls below, otherwise the text sizes would be computed from
    // empty metrics.
    mDisplayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

    // set the key labels for the buttons
    setupButton(m1Btn, R.string.dialer_1_button_number,
                       R.string.dialer_1_button_text);
    setupButton(m2Btn, R.string.dialer_2_button_number,
                       R.string.dialer_2_button_text);
    setupButton(m3Btn, R.string.dialer_3_button_number,
                       R.string.dialer_3_button_text);
    setupButton(m4Btn, R.string.dialer_4_button_number,
                       R.string.dialer_4_button_text);
    setupButton(m5Btn, R.string.dialer_5_button_number,
                       R.string.dialer_5_button_text);
    setupButton(m6Btn, R.string.dialer_6_button_number,
                       R.string.dialer_6_button_text);
    setupButton(m7Btn, R.string.dialer_7_button_number,
                       R.string.dialer_7_button_text);
    setupButton(m8Btn, R.string.dialer_8_button_number,
                       R.string.dialer_8_button_text);
    setupButton(m9Btn, R.string.dialer_9_button_number,
                       R.string.dialer_9_button_text);
    setupButton(m0Btn, R.string.dialer_0_button_number,
                       R.string.dialer_0_button_text);
    setupButton(mStarBtn, R.string.dialer_star_button_number,
                          R.string.dialer_star_button_text);
    setupButton(mHashBtn, R.string.dialer_hash_button_number,
                          R.string.dialer_hash_button_text);

    // After a configuration change this returns the DialerConfig built by the previous instance;
    // on a fresh start it is null and the number stays empty.
    Object numberObject = getLastNonConfigurationInstance();

    if (numberObject != null)
    {
      sLog.debug("orientation change");
      mTargetNumber = ((DialerConfig)numberObject).mTargetNumber;
    }

    // Runs once before the listeners are attached, so the display and button states match the
    // restored or empty number from the start.
    updateTargetNumberAndButtons();

    m0Btn.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view)
      {
        // Press and hold 0 gets you a +
        sLog.user("Long press 0 button (+)");
        // Appends the 0 key's text label rather than its digit; returning true consumes the long
        // press, so the normal click that would also append the digit is not delivered.
        mTargetNumber += getString(R.string.dialer_0_button_text);
        updateTargetNumberAndButtons();
        return true;
      }
    });

    mAddBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        sLog.user("Press Add button with number " + mTargetNumber);
        // The button is already disabled when the number is empty, so this check is a second
        // guard.
        if (!TextUtils.isEmpty(mTargetNumber))
        {
          sLog.debug("new contact details to add");      
          mAddBtn.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); 
          mActivityHelper.handleAddToContactPressed(mTargetNumber, -1, null);
        }
      }
    });

    mCallBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        sLog.user("Press Call button");
        // Same empty guard as Add, so an empty number is never handed to handleCallPressed.
        if (!TextUtils.isEmpty(mTargetNumber))
        {
          sLog.debug("target to ring");
          mCallBtn.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
          mActivityHelper.handleCallPressed(mTargetNumber, null, null);
        }
      }
    });

    mDeleteBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        sLog.user("Press Delete button");
        // This guard keeps substring from getting an end index of -1 on an empty string.
        if (!TextUtils.isEmpty(mTargetNumber))
        {
          sLog.debug("target numbers to delete");      
          mDeleteBtn.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
          // Drops the last character, for example "0123" becomes "012".
          mTargetNumber = mTargetNumber.substring(0, mTargetNumber.length() - 1);
          updateTargetNumberAndButtons();
        }
      }
    });

    mDeleteBtn.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v)
      {
        sLog.user("Long press Delete button");
        // A long press clears the whole number; returning true stops the single-character delete
        // click from also firing.
        mTargetNumber = "";
        updateTargetNumberAndButtons();
        return true;
      }
    });
  }

  /*
   * Look up the CTD Source number from the database (either get the
   * selected TN, do nothing and use the Cellular phone, or ask the
   * user the next time they make a call).
   */
  private void updateSourceNumber()
  {
    sLog.debug("updateSourceNumber");

    // False until onServiceConnected has run, so a resume before the connection leaves the source
    // text unchanged.
    if (mAccountInterface != null)
    {
        sLog.debug("got account interface");

        ContentValues values = mAccountInterface.getMailboxData(mMailboxId);
        String mainNumber = mAccountInterface.getCurrentMailbox().getAsString("number");

        // Stays 0 when there is no mailbox data, which falls through to the cellular text.
        Integer useCTD = 0;

        if (values != null)
        {
            sLog.debug("values not null");
            // ContentValues.getAsInteger returns null when the key is missing or cannot be
            // converted, hence the null check below.
            useCTD = values.getAsInteger("ctd_use_ctd");
            sLog.debug("DB value for use CTD is " + useCTD);
        }

        // A value of 1 means a CTD call; anything else, including a missing
        // (null) setting, is treated as a cellular call
        if ((useCTD != null) &&
            (useCTD == 1))
        {
            sLog.debug("make CTD call");

            // A non-null phone shows its name as the source; null means the user is asked when the
            // call is made.
            MyPhone myPhone = MyPhones.getCTDSource(values, mainNumber, this);

            if (myPhone != null)
            {
                sLog.debug("pre-selected my phone");
                String source = myPhone.getName();
                mSourceTextView.setText(getString(R.string.dialer_calling_from, source));
            }
            else
            {
                sLog.debug("always ask");
                mSourceTextView.setText(getString(R.string.dialer_calling_from_ask));
            }
        }
        else
        {
            sLog.debug("make cellular call");
            mSourceTextView.setText(getString(R.string.dialer_cellular_call));
        }
    }
  }

  /*
   * Update the view of the target number in the dialler screen.
   * Also enable or disable buttons depending on whether the
   * number is empty.
   */
  private void updateTargetNumberAndButtons()
  {
    sLog.debug("set visible text to " + mTargetNumber);
    // For an 18-character number, start is 3 and characters 3 to 17 are shown; for a 10-character
    // number, start is -5, which is clamped to 0, so the whole number is shown.
    int start = mTargetNumber.length() - 15;
    if (start < 0)
    {
      start = 0;
    }
    String targetNumberForDisplay = mTargetNumber.substring(start);

    mTargetTextView.setText(targetNumberForDisplay);

    // The shown suffix is empty only when mTargetNumber itself is empty, so all three buttons are
    // disabled exactly then.
    boolean isEmpty = (targetNumberForDisplay.length() <= 0);

    mAddBtn.setEnabled(!isEmpty);
    mCallBtn.setEnabled(!isEmpty);
    mDeleteBtn.setEnabled(!isEmpty);
  }

  protected void onResume()
  {
    sLog.user("onResume");

    // tell the main tab the dialer view was chosen
    MainTabActivity mainTabActivity = (MainTabActivity) getParent();

    if (mainTabActivity != null)
    {
      mainTabActivity.onTabChanged();
    }

    // Re-reads the source setting on every resume, so a setting changed while this screen was
    // hidden shows up once the interface is connected.
    updateSourceNumber();
    setTitle();
    super.onResume();
  }

  /**
   * Service connected.
   */
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    sLog.debug("Connected to MessageListService");
    // The binder must implement LocalBinderInterface, otherwise this cast throws
    // ClassCastException.
    mAccountInterface = ((LocalBinderInterface) service).getAccountInterface();

    // Account interface is now available so we can draw the UI.
    updateSourceNumber();
    setTitle();
  }

  /**
   * Service disconnected.
   */
  public void onServiceDisconnected(ComponentName className)
  {
    sLog.debug("Disconnected from MessageListService");
    // The source text keeps its last value after a disconnect, because updateSourceNumber returns
    // early while the interface is null.
    mAccountInterface = null;
  }

  private void setTitle()
  {
    sLog.debug("setTitle");
    // Called both on resume and on service connect, with the mailbox id inherited from the
    // superclass.
    mActivityHelper.setPerAccountTitle(R.string.dialer_title,
                                       R.string.dialer_title_for,
                                       mMailboxId,
                                       false);
  }

  /**
   * Each key view contains two TextViews. On an 800 px-high screen the number text is 48 px (6%)
   * and the letter text is 20 px (2.5%).
   */
  private void setupButton(View button, int buttonNumber, int buttonText)
  {
    TextView numTextView = (TextView)button.findViewById(R.id.ctd_button_number);
    numTextView.setText(getString(buttonNumber));

    TextView textTextView = (TextView)button.findViewById(R.id.ctd_button_text);
    textTextView.setText(getString(buttonText));

    numTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        (float)(mDisplayMetrics.heightPixels * 0.06));

    textTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        (float)(mDisplayMetrics.heightPixels * 0.025));

    button.setOnClickListener(new NumberOnClickListener(button,
        getString(buttonNumber)));
  }

  /**
   * Create and inflate the menu for this Activity.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    sLog.debug("Creating menu bar");
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.dialer_activity_menu, menu);
    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
  }

  /**
   * Handle selections from the menu bar
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the accounts item is handled, but every selection, known or not, reports true.
    switch (item.getItemId())
    {
    case R.id.dialer_activity_accounts:
      sLog.user("User selected accounts from menu");
      // Passes the dialer tab's tag to launchAccounts.
      mActivityHelper.launchAccounts(MainTabActivity.TabEnum.DIALER.getTag());
      break;

    }
    return true;
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    sLog.debug("Configuration retained: target number: " + mTargetNumber);
    // Returns a snapshot of the number for the next instance to read in onCreate.
    return new DialerConfig(mTargetNumber);
  }
}
