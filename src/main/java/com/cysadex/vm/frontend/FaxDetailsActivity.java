package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.cache.Fax;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.common.TimeUtils;
import com.cysadex.vm.common.Utils;
import com.cysadex.vm.engine.MessageListInterface;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.exceptions.MessageNotDownloadedException;
import com.cysadex.vm.interfaces.DownloadProgressListener;

import java.text.MessageFormat;

/**
 * Displays the details of a fax message.
 *
 */
public abstract class FaxDetailsActivity extends DetailsWithProgressActivity
{
    // Download progress bar.
    private SeekBar mProgressBar;

    // Interface used to fetch and download the fax.
    private MessageListInterface mMessageListInterface;

    // This is set to true if the Fax Service allows faxes, false if not.
    // It avoids wasting bandwidth if faxes aren't allowed.
    private boolean mFaxesAllowed = true;

    // Set when the intent asks for the fax to be shown on load.
    // Cleared once we have tried to show it.
    private boolean mAutoShowFax;

    // This is our Fax message. It is set each time the fax is fetched
    // in downloadFax.
    private Fax mFax;

    private static final Logger sLog = new Logger("FaxDetailsActivity");

    private static final int DIALOG_NO_PDF_ID = 0;

    @Override
    protected void onServiceConnectedCursorFound(Cursor cursor, MessageListService.LocalBinder binder)
    {
        // Get values from database before we start downloading the file.
        getValuesFromDB();

        // Find out whether faxes are allowed.
        Integer faxesAllowedInt = binder.getAccountInterface().getMailboxData(mMailboxId).getAsInteger("cos_allow_fax");
        // Only an explicit value of 1 enables faxes; a missing setting (null) counts as not
        // allowed, so no download is started.
        mFaxesAllowed = (faxesAllowedInt != null) && (faxesAllowedInt.intValue() == 1);
        sLog.info("faxes allowed set to " + mFaxesAllowed);

        if (mFaxesAllowed)
        {
            sLog.debug("Faxes are allowed, starting download");
            downloadFax(false);
        }
        else
        {
            findViewById(R.id.fax_details_not_allowed).setVisibility(View.VISIBLE);
        }

        // Set up the text after downloading the file in case we auto-show the fax.
        setUpText(cursor);

        // Set up the view button after downloading the file so it knows
        // whether the fax is complete.
        setUpViewButton();

        // The fax is shown on load only once, and only if faxes are allowed; the flag is cleared
        // afterwards so a later service reconnect does not open the fax again.
        if (mAutoShowFax && mFaxesAllowed)
        {
            sLog.debug("Trying to show the fax");
            // downloadFax above has already set mFax, so showFaxOrError can read it without a null
            // check here.
            showFaxOrError();
            mAutoShowFax = false;
        }
    }

    @Override
    void onUpdateCursorUpdated(boolean updatedCursor)
    {
        // Only the header text is refreshed on a cursor update; the download and the View button
        // are left as they are.
        setUpText(mCursor);
    }

    /**
     * Attempt to download the fax with the MessageListInterface, and update
     * the appropriate views.
     */
    private void downloadFax(boolean showOnComplete)
    {
        mMessageListInterface = getMessageListInterface();
        // A fresh Fax object is fetched on every call, so a listener is attached to each new
        // object and mFax is replaced at the end.
        Fax fax = mMessageListInterface.getFax(getMailboxId(), getMessageId());

        // Check the file on disk is as expected
        fax.checkFileAsExpected();

        // The warning is only given when auto-showing, so a user who opened the details without
        // asking to view the fax gets no error toast.
        if (!fax.isComplete() && mAutoShowFax)
        {
            // Warn the user if the download can't complete.
            sLog.debug("Fax has not been downloaded");
            mActivityHelper.checkActionCanComplete(R.string.error_toast_preamble_download);
        }
        // With showOnComplete true, the listener below opens the fax as soon as the download
        // finishes.
        mMessageListInterface.setPriorityMessageForDownload(getMailboxId(), getMessageId(), showOnComplete);

        // If we're downloading the fax, we need to update the progress bar and the
        // View button.
        TextView progressText = (TextView) findViewById(R.id.fax_details_progress_current);
        DownloadProgressListener downloadListener = new DownloadListener(progressText, showOnComplete);
        fax.setDownloadProgressListener(downloadListener);
        // A fax that is already on disk reports no progress, so the finished state is set here at
        // once rather than waiting for the listener.
        if (fax.isComplete())
        {
            progressText.setText(getString(R.string.fax_details_download_finished));
            mProgressBar.setSecondaryProgress(100);
            setAnimateDownloadBar(false);
        }

        // Set the page count for this fax.
        TextView textPageCount = (TextView) findViewById(R.id.fax_details_page_count);
        // Reads the current cursor row, so the cursor must already be positioned on this message.
        int pageCount = mCursor.getInt(DBUtils.MC_COL_PAGES);
        textPageCount.setText(getResources().getQuantityString(R.plurals.fax_page_count, pageCount, pageCount));

        // mFax is set last; until then setUpViewButton and getMessageUris treat the fax as not
        // downloaded.
        mFax = fax;
    }

    /**
     * Load the values from the cursor and update the UI with the date,
     * urgent/private icons, sender and called number.
     *
     * @param cursor  The cursor to retrieve call data from.
     */
    private void setUpText(Cursor cursor)
    {
        // Get the calldate
        long callDate = cursor.getLong(DBUtils.MC_COL_DATE);
        TimeUtils t = new TimeUtils(this);
        String date = t.dateFromLongWithDay(callDate);
        ((TextView) findViewById(R.id.fax_details_text_date)).setText(date);
        getMessageHeaders(cursor);

        // Both flags together use one combined icon, and the separate icons stay as they were;
        // otherwise the combined icon is hidden and each separate icon follows its own flag.
        if (mIsPrivate && mIsUrgent)
        {
            sLog.debug("Show combined urgent/private icon");
            findViewById(R.id.urgentprivate_icon_img).setVisibility(View.VISIBLE);
        }
        else
        {
            sLog.debug("Show individual urgent or private icon");
            findViewById(R.id.urgentprivate_icon_img).setVisibility(View.GONE);
            findViewById(R.id.urgent_icon_img).setVisibility(mIsUrgent ? View.VISIBLE : View.GONE);
            findViewById(R.id.private_icon_img).setVisibility(mIsPrivate ? View.VISIBLE : View.GONE);
        }

        ContactNameLookup.ContactInfo callerInfo =
                (new ContactNameLookup().getContactInfoForMsg(this, cursor));

        if (callerInfo.number != null)
        {
            // Show the number unless that was used as the name.
            sLog.debug("Show sender information");
            // When the number was used as the displayed name, an empty string stops it being shown
            // twice.
            String numberFrom = callerInfo.numberUsedForName ? "" : callerInfo.number;
            ((TextView) findViewById(R.id.details_text_number_from)).setText(numberFrom);
        }
        else
        {
            // No number for the sender, so don't allow a reply.
            sLog.debug("Unknown sender");
            // With no sender number there is nothing to reply to.
            mAllowReply = false;
            ((TextView) findViewById(R.id.details_text_number_from)).setVisibility(View.INVISIBLE);
        }

        // Set the text in the view.
        nameText.setText(callerInfo.name);

        // Setup the called phone UI to display the number called this message.
        ImageView calledIcon = (ImageView) findViewById(R.id.calledphone_icon_img);
        TextView calledText = (TextView) findViewById(R.id.details_text_number_to);
        setupCalledPhoneUI(calledIcon, calledText, mCalledNumber, mCalledNumberType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Only decide whether to auto-show the fax on a fresh start,
        // not when the activity is being recreated.
        if (savedInstanceState == null)
        {
            sLog.debug("Checking whether we should auto-show the fax");
            Intent i = getIntent();
            // Branding must be set up before getExtraPlayOnLoad is read.
            BrandedValues.initializeBranding(this);
            if (i.getBooleanExtra(BrandedValues.getExtraPlayOnLoad(), false))
            {
                sLog.info("Was asked to auto-show the fax");
                mAutoShowFax = true;
            }
        }

        // The layout is set before super.onCreate, so the superclass can look up its views in it.
        setContentView(R.layout.fax_details);
        super.onCreate(savedInstanceState);
        mProgressBar = (SeekBar) findViewById(R.id.fax_details_seekbar);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setFocusable(false);  // don't acquire focus - we are only a progress indicator
        // The SeekBar is used only to show download progress, so user drags are undone.
        disableProgressBarSeek();
        applyBarAnimation(mProgressBar);
    }

    protected void disableProgressBarSeek()
    {
        // Re-set the progress to zero whenever it changes.
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only the primary progress is reset; download progress is kept in the secondary
                // progress, so it is not affected.
                mProgressBar.setProgress(0);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Set up the View button so it will view the fax if clicked.
     * If the fax isn't downloaded yet, it is disabled until the
     * download completes.
     */
    private void setUpViewButton()
    {
        Button viewButton = (Button) findViewById(R.id.fax_details_button_view);

        if (mFaxesAllowed)
        {
            viewButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sLog.user("View fax button clicked");
                    showFaxOrError();
                }
            });

            // If the fax isn't complete (either downloading or failed), then disable the view button
            if ((mFax == null) || !mFax.isComplete())
            {
                viewButton.setEnabled(false);
            }
        }
        else
        {
            viewButton.setEnabled(false);
        }
    }

    /**
     * Create the dialog for no pdf viewer.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;

        switch (id)
        {
            case DIALOG_NO_PDF_ID:
                sLog.debug("Creating no pdf dialog");
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getString(R.string.fax_details_no_pdf_title));
                adb.setMessage(getString(R.string.fax_details_no_pdf_text));
                adb.setPositiveButton(getString(R.string.global_OK), null);
                d = adb.create();
                break;
            default:
                sLog.debug("Unknown dialog id, deferring to superclass");
                // Dialog ids other than DIALOG_NO_PDF_ID are left to the superclass.
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected Uri[] getMessageUris() throws MessageNotDownloadedException
    {
        Uri messageUris[] = new Uri[1];
        // Callers such as forwarding get an exception until the file is fully downloaded.
        if ((mFax == null) || !mFax.isComplete())
        {
            throw new MessageNotDownloadedException();
        }

        messageUris[0] = Utils.uriFromFile(mFax.getFile(), this);
        sLog.debug("Returning message uri " + messageUris[0]);
        return messageUris;
    }

    /**
     * Called by our download listener after the fax is downloaded successfully.
     * This method is performed in the context of the UI thread.
     * @param progressTextView : The text view displays progress.
     * @param progressBar      : The progress bar.
     * @param showOnComplete   : Whether or not to show the fax immediately.
     */
    protected void downloadComplete(TextView progressTextView, ProgressBar progressBar, boolean showOnComplete)
    {
        progressTextView.setText(getString(R.string.fax_details_download_finished));
        progressBar.setSecondaryProgress(100);
        setAnimateDownloadBar(false);
        findViewById(R.id.fax_details_button_view).setEnabled(true);
        if (mForwardOnDownloadCompletion)
        {
            sLog.debug("Auto-Forwarding");
            this.handleForwardPressed();
        }
        
        if (showOnComplete)
        {
            showFaxOrError();
        }
    }

    /**
     * Called by our download listener to notify us of a progress update in the context of the UI thread.
     * @param numWrittenBytes         : The number of bytes written in this progression.
     * @param completeFileLength      : The total number of bytes to be written.
     * @param progressTextView : The text view used to display progress.
     * @param progressBar      : The progress bar.
     */
    protected void downloadInProgress(long numWrittenBytes, long completeFileLength,
            TextView progressTextView, ProgressBar progressBar)
    {
        // Percent of bytes written, e.g. 512 of 2048 bytes gives 25. The multiplication is done in
        // long before dividing, so large files do not lose precision; a completeFileLength of 0
        // would throw an ArithmeticException.
        int progress = (int) ((numWrittenBytes * 100) / completeFileLength);
        sLog.verbose("Download is progressing ", String.valueOf(progress));
        progressBar.setSecondaryProgress(progress);
        progressTextView.setText(MessageFormat.format(getString(R.string.fax_details_download_ongoing),
                Integer.valueOf(progress)));
        // The bar is animated only while the download is partly done (1 to 99 percent).
        setAnimateDownloadBar(progress > 0 && progress < 100);
    }

    /**
     * Try to view the fax in an external application. If this fails show a dialog to the user.
     */
    private void showFaxOrError()
    {
        try
        {
            // mFax must already be set by downloadFax before this is called.
            if (mFax.isComplete())
            {
                // Depending on the client, we allow an external application to open the fax,
                // or we can have our own activity that displays the fax.
                Uri faxUri = Utils.uriFromFile(mFax.getFile(), this);
                sLog.debug("Fax: " + faxUri);
                Intent openIntent = new Intent();
                openIntent.setAction(Intent.ACTION_VIEW);
                openIntent.setDataAndType(faxUri, "application/pdf");
                openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // With no account interface, the PDF is handed straight to an external viewer.
                if ((mAccountInterface == null) ||
                     mAccountInterface.isPasswordCachingAllowed(mMailboxId))
                {
                    sLog.debug("Trying to view fax - PIN caching allowed");
                    startExternalActivity(openIntent);
                }
                else
                {
                    // PIN caching not allowed, so start PDFLauncherActivity
                    sLog.debug("Trying to view fax but PIN caching not allowed");
                    // The message is marked in use before PDFLauncherActivity is started.
                    mMessageListInterface.markMessageInUse(mMailboxId, mFax.getMessageId());

                    // The check for a PDF viewer is made here because PDFLauncherActivity is
                    // started by an explicit intent and would not fail on its own when no viewer
                    // exists.
                    if (getPackageManager().resolveActivity(openIntent, 0) != null)
                    {
                        // There is a PDF viewer installed - start PDFLauncherActivity
                        Intent launchIntent = new Intent(this, PDFLauncherActivity.class);
                        launchIntent.putExtra(BrandedValues.getExtraFilePath(), faxUri);
                        startActivity(launchIntent);
                    }
                    else
                    {
                        // No PDF viewer - throw ActivityNotFoundException so we can treat this in
                        // the same way as a normal failed launch
                        sLog.debug("No pdf viewer present, don't open pdf launcher");
                        // Thrown so it is handled by the same catch below, which shows the
                        // no-viewer dialog.
                        throw new ActivityNotFoundException();
                    }
                }
            }
            else
            {
                // Download the fax if we can, and show it once complete.
                if (mActivityHelper.checkActionCanComplete(R.string.error_toast_preamble_download))
                {
                    if (mFaxesAllowed)
                    {
                        // Downloads again and shows the fax once it completes.
                        downloadFax(true);
                    }
                }
                else
                {
                    sLog.info("User asked to view fax but could not download");
                }
            }
        }
        catch (ActivityNotFoundException e)
        {
            // Tell the user that no PDF viewer is installed.
            sLog.warn("No PDF viewer installed");
            showDialog(DIALOG_NO_PDF_ID);
        }
        catch (AccountException e)
        {
            sLog.warn("Error getting account details");
            e.handle(this, mActivityHelper);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When returning to this screen, set the fax as the priority download again.
        // mMessageListInterface is only set once the service has connected.
        if (mMessageListInterface != null)
        {
            // If the message row has gone, for example because it was deleted while the user was
            // away, the screen shows a toast and returns to the inbox instead of downloading.
            if (mCursor.moveToFirst())
            {
                sLog.debug("Cursor non-empty, setting priority message for download");
                // Set this message as priority download.
                // (we don't bother showing the message in this context as they are already on screen)
                downloadFax(false);
            }
            else
            {
                sLog.warn("Empty cursor returned");
                maybeShowDeletedToastAndReturnToInbox();
            }
        }
    }

    @Override
    protected boolean hideForwardOption()
    {
        // The fax service may not be enabled for this account
        // in which case the resend would never work
        return !mFaxesAllowed?
                true :
                super.hideForwardOption();
    }

    @Override
    protected int getTitleTemplateId()
    {
        return R.string.details_fax_for;
    }

    /**
     * Faxes have no transcript.
     */
    @Override
    protected String getTranscript(Cursor message)
    {
        return null;
    }

    /**
     * The download callbacks may come from a worker thread, so every UI change is posted with
     * runOnUiThread.
     */
    protected final class DownloadListener implements DownloadProgressListener
    {
        private final TextView mProgressTextView;
        private final boolean mShowOnComplete;

        protected DownloadListener(TextView progressTextView, boolean showOnComplete)
        {
            mProgressTextView = progressTextView;
            mShowOnComplete = showOnComplete;
        }

        @Override
        public void onDownloadComplete()
        {
            sLog.debug("Download complete");
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // mProgressBar is read when the Runnable runs, not when the listener is
                    // created.
                    downloadComplete(mProgressTextView, mProgressBar, mShowOnComplete);
                }
            });
        }

        @Override
        public void onDownloadFailed()
        {
            sLog.warn("Download failed");
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    mProgressTextView.setText(getString(R.string.fax_details_download_error));
                    setAnimateDownloadBar(false);
                    mProgressBar.setSecondaryProgress(0);
                }
            });
        }

        @Override
        public boolean onDownloadProgress(final long numWrittenBytes, final long completeFileLength)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    downloadInProgress(numWrittenBytes, completeFileLength, mProgressTextView, mProgressBar);
                }
            });
            // Continue the download
            return false;
        }
    }
}
