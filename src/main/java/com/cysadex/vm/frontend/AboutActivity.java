package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.AssetUtils;
import com.cysadex.vm.common.BrandingUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.AccountManagementInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.logging.GetLogActivity;

import java.util.List;

/**
 * Shows version and provider details, and also runs the report-a-problem flow: write logs, build
 * the report, then pick an email app.
 */
public class AboutActivity extends EnhancedActivity implements ServiceConnection {

  private static final int GET_LOG_REQUEST_CODE = 1;
  private static final Logger sLog = new Logger("AboutActivity");
  private static final int DIALOG_LOADING = 1;
  private static final int DIALOG_CHOOSE_EMAIL_APP = 2;
  private static final int DIALOG_REPORT_PROBLEM_CLARIFICATION = 3;
  /**
   * Set only when bindService succeeded, so onDestroy unbinds at most once and never unbinds an
   * unbound connection.
   */
  private boolean mShouldUnbind;

  /**
   * An optional string for where the feedback has originated from.
   */
  private String mFeedbackTitle;
  
  /**
   * Creates the ActivityHelper used by this activity.
   */
  static ActivityHelperFactory sActivityHelperFactory = new ActivityHelperFactory();
  
  /**
   * The helper created by sActivityHelperFactory.
   */
  private ActivityHelper mActivityHelper;

  
  /**
   * Intent action that skips the About page and starts a bug report at once.
   */
  public static final String ACTION_SEND_REPORT = "SendReport";
  
  /**
   * The task used to generate the error report in the background after we launch the 
   * GetLogActivity for a result.
   */
  private AsyncTask<Void, Void, Logger.ErrorReport> mTask = null;
  
  /**
   * The last error report we produced in the background
   */
  private Logger.ErrorReport mErrorReport;

  /**
   * Not read or written in the methods shown.
   */
  private Dialog mShowingEmailAppDialog = null;
  
  private BrandingUtils mBrandingUtils;
  private AccountManagementInterface mAccountInterface;

  private final ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Until this runs mAccountInterface stays null, so each use must check for null.
      mAccountInterface = ((MessageListService.LocalBinder) service).getAccountInterface();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Do nothing
    }
  };

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivityHelper = sActivityHelperFactory.getActivityHelper(this);
    mBrandingUtils = BrandingUtils.getInstance(this);

    setContentView(R.layout.about);
    
    Intent intent = getIntent();
    // A report request returns early, so the layout views, logo and service binding below are
    // never set up and mShouldUnbind stays false.
    if (intent != null && ACTION_SEND_REPORT.equals(intent.getAction())) {
      mFeedbackTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
      sendBugReport();
      return;
    }

    ImageView imgLink = (ImageView) findViewById(R.id.service_provider_logo);
    Drawable logo = mBrandingUtils.getServiceProviderLogo(getWindowManager());

    if (logo != null) {
      sLog.debug("Displaying service provider logo");
      imgLink.setImageDrawable(logo);
    }
    else {
      sLog.debug("No SP logo - hiding");
      imgLink.setVisibility(View.GONE);
    }
    
    // Fill "Version" with the current version string.
    TextView tv = (TextView) findViewById(R.id.AboutVersion);
    tv.setText(getString(R.string.about_version,
                         getString(R.string.BRAND_VERSION)));
    
    // Populate the WebView in the center of the About page.
    WebView aboutWebView = (WebView) findViewById(R.id.AboutWebView);
    aboutWebView.loadUrl(AssetUtils.getFileUrl("about", this));
    aboutWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    
    // Bound so onResume can update the persistent notification; the first onResume often runs
    // before connection, so that update can be skipped.
    mShouldUnbind = bindService(new Intent(AboutActivity.this,
                                           MessageListService.class),
                                           mConnection,
                                           Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
      // Join the service status line to the URL if there is one, or hide it
      // if not.
      TextView tv2 = (TextView) findViewById(R.id.AboutServiceStatus);
      String url = mBrandingUtils.getStatusUrl();
      
      // Bring the persistent notification up to date.
      if (mAccountInterface != null)
    	  mAccountInterface.updatePersistentNotification();

		if (url == null) {
	      sLog.debug("No service status URL");
	      tv2.setVisibility(View.GONE);
	    }
	    else {
	      sLog.debug("Got service status URL");
	      tv2.setText(Html.fromHtml(getString(R.string.about_connection_problems,
	          ActivityHelper.formHTMLLink(this, url, getString(R.string.about_service_status)))));
	      tv2.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	    // super.onResume is called last here, after the status line is filled in.
	    super.onResume();
    }

  @Override
  protected void onDestroy() {
    // Unbinding after super is fine because doUnbindService only touches this activity's own
    // connection.
    super.onDestroy();
    doUnbindService();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.about_menu, menu);
    OptionMenuUtils.setMenuTextColour(menu, this);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.about_menu_submit_bug:
        sLog.user("Sending bug report");
        sendBugReport();
        break;
      case R.id.about_menu_licence:
        startActivity(new Intent(this, LicenseActivity.class));
        break;
    }
    // Every item is reported as handled, even unknown ids.
    return true;
  }
  
  private void doUnbindService() {
    if (mShouldUnbind) {
      unbindService(mConnection);
      mShouldUnbind = false;
    }
  }
  
  /**
   * Shows the loading dialog and launches the activity that writes out the logs; the result is
   * handled in {@link #onActivityResult(int, int, Intent)}.
   */
  void sendBugReport() {
    sLog.debug("sendLog");
    showDialog(DIALOG_LOADING);
    
    // Launch an activity that writes out logs for us. This gets a result so then we can come back
    // and use those logs to generate an email and handle cleaning them up.
    Intent intent = new Intent(this, GetLogActivity.class);
    startActivityForResult(intent, GET_LOG_REQUEST_CODE);
  }
  
  /**
   * Only the loading dialog is a managed dialog; the other two ids show a dialog directly and
   * return null, so showDialog keeps nothing to restore.
   */
  protected Dialog onCreateDialog(int id) {
    sLog.debug("onCreateDialog");
    Dialog dialog;
    switch (id) {
      case DIALOG_LOADING:
        sLog.debug("Creating loading log dialog");
        dialog = buildLoadingDialog();
        break;
      case DIALOG_CHOOSE_EMAIL_APP:
        sLog.debug("Creating choose email app dialog");
        // If the report is missing, for example when the id is reached before the task finishes,
        // nothing is shown.
        if (mErrorReport != null) {
          sLog.debug("Got error report - showing dialog");
          showChooseEmailAppDialog();
        }
        dialog = null;
        break;
      case DIALOG_REPORT_PROBLEM_CLARIFICATION:
        sLog.debug("Creating report a problem clarification dialog");
        showReportAProblemClarificationDialog();
        dialog = null;
        break;
      default:
        dialog = null;
        break;
    }
    return dialog;
  }
  
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
    sLog.debug("onActivityResult");
    switch (requestCode) {
      case GET_LOG_REQUEST_CODE:
        sLog.debug("Got result from write logs activity");

        // Generate the error report as a background task so we don't block the UI thread.
        final Intent intent = getIntent();
        // Kept in a field so cancelling the loading dialog can stop it.
        mTask = new AsyncTask<Void, Void, Logger.ErrorReport>() {
          protected Logger.ErrorReport doInBackground(Void... params) {
            sLog.info("Getting error logs");
            Logger.ErrorReport errorReport = Logger.getLogs(
                AboutActivity.this,
                resultCode == RESULT_OK,
                mFeedbackTitle);
            sLog.info("Got logs");
            return errorReport;
          }

          protected void onPostExecute(Logger.ErrorReport report) {
            // The report is now ready, dismiss the loading dialog and show the clarification
            // dialog.
            removeDialog(DIALOG_LOADING);
            mErrorReport = report;
            showDialog(DIALOG_REPORT_PROBLEM_CLARIFICATION);
          };
        };
        mTask.execute();
        break;
      default:
        sLog.debug("Got result from another activity");
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  /**
   * Creates a dialog to let the user know the logs are loading.
   */
  private ProgressDialog buildLoadingDialog() {
    sLog.debug("buildLoadingDialog");
    ProgressDialog loadingDialog = new ProgressDialog(this);
    loadingDialog.setTitle(R.string.about_report_loading_title);
    loadingDialog.setMessage(getString(R.string.about_report_loading_text));
    // Not indeterminate, but no progress is ever set, so the bar stays at zero.
    loadingDialog.setIndeterminate(false);
    loadingDialog.setCancelable(true);
    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        // The user has cancelled the background task to build the error report. Stop it from
        // running, and end the activity.
        if (mTask != null) {
          mTask.cancel(true);
        }
        // Finishing the activity also ends the log-writing child launched for
        // GET_LOG_REQUEST_CODE.
        finish();
        finishActivity(GET_LOG_REQUEST_CODE);
      }
    });
    return loadingDialog;
  }

  /**
   * Creates a dialog showing different email applications (like Gmail) that are installed on the
   * device and can be used to send us a bug report.
   */
  private void showChooseEmailAppDialog() {
    String email = getString(R.string.BRAND_ERROR_EMAIL);
    String subject;
    BrandingUtils utils = BrandingUtils.getInstance(this);
    String spName = utils.getServiceProviderName();
    // With CDAP the provider name goes in the subject and the feedback title is left out; with no
    // provider name it falls back to the plain subject.
    if (utils.isUsingCDAP() && spName != null) {
      sLog.debug("Using CDAP - append SP name to subject");
      subject = getString(R.string.about_report_email_subject_cdap, spName);
    }
    else {
      sLog.debug("Not using CDAP");
      subject = getString(R.string.about_report_email_subject);
      String feedbackTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
      if (feedbackTitle != null) {
        subject = feedbackTitle + " " + subject;
      }
    }

    // Create an intent for sending email messages
    Intent intent = new Intent(Intent.ACTION_SEND);

    // Subject and recipient go in before the matching email apps are found; the attachment and
    // body are added afterwards.
    List<ResolveInfo> activities = mActivityHelper.getEmailApplications(intent,
                                                                  subject,
                                                                  new String[] { email },
                                                                  getPackageManager());

    // mErrorReport must be non-null here; onCreateDialog checks that before calling.
    intent.putExtra(Intent.EXTRA_STREAM, mErrorReport.mAttachmentUri);
    intent.putExtra(Intent.EXTRA_TEXT, mErrorReport.mEmailBody);
    // Lets the chosen email app read the attachment URI without its own permission.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    
    String errorEmailChooserTitle = getString(R.string.about_report_chooser_title);

    mActivityHelper.chooseApplication(errorEmailChooserTitle, intent,
                                      activities, null, null, null, activities, this);
  }
  
  void showReportAProblemClarificationDialog() {
    sLog.debug("buildReportAProblemClarificationDialog");
    // Use the activity instance (this) for context so that theming works.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.report_a_problem_clarification_dialog_message);
    builder.setPositiveButton(R.string.global_OK, (DialogInterface.OnClickListener)
        (dialog, which) -> {
          showDialog(DIALOG_CHOOSE_EMAIL_APP);
        });
    builder.show();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
  }
}
