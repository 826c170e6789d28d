/*
 * Turns a synced message-list payload into local database rows for one mailbox folder.
 * processGetData walks the JSON array: it updates rows whose CommPortal ID is already stored and
 * inserts the rest, and the map* helpers turn raw header strings into the integer codes kept in
 * those rows. The work runs inside DBAdapter transactions that are committed in batches, and
 * report messages get an inner transaction for their recipients. deleteUnseen runs for the folder
 * once the loop finishes, and subclasses supply the SI type string.
 */
package com.cysadex.vm.engine;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDoneException;

import com.cysadex.vm.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class SIMessages extends ServiceIndication
{
    public static final String SI_MESSAGES_NAME = "SubscriberAllMessages";

    /* Folders locations */
    public static final String INBOX = "inbox";
    public static final String TRASH = "Trash";

    /**
     * Tagged with the mailbox number, and protected so subclasses can log through it.
     */
    protected final Logger mLog;
    private final DBAdapter mDb;
    /**
     * Supplies parseDate for the Received and ReminderDatetime timestamps.
     */
    private final SIAccountSettings mAccountSettings;

    SIMessages(String siType,
               EngineContext context,
               long mailboxId,
               String mailboxNumber,
               SIAccountSettings accountSettings)
    {
        super(siType, context, mailboxId, mailboxNumber);
        mDb = context.getDb();
        mLog = new Logger("SIMessages " + mailboxNumber);
        mAccountSettings = accountSettings;
    }

    /**
     * Converts the raw Size header into the value stored as duration, in seconds per the log.
     * Example: 102400 gives 102400/1.024 - 800 = 99200, then (99200/1.37 - 40)/8000 ≈ 9.05, which
     * truncates to 9. Sizes up to 819 give sizeVal ≤ 0 and return 0. A small positive sizeVal can
     * make the inner term negative, but it stays above -0.005, so the int cast gives 0 and the
     * result is never negative.
     */
    int mapSize(int rawSize)
    {
        double sizeVal = rawSize / 1.024 - 800;
        int messageDuration;
        if (sizeVal > 0)
        {
            messageDuration = (int)((sizeVal / 1.37 - 40) / 8000);
            mLog.verbose("Mapped msg size " + rawSize + " to " + messageDuration + " secs");
        }
        else
        {
            messageDuration = 0;
        }
        return messageDuration;
    }

    /**
     * Null and any unrecognised status both give 0, and processGetData treats 0 as no
     * transcription update for existing rows; matching is case-sensitive.
     */
    int mapSTTStatus(String rawCPSTTStatus)
    {
        if (rawCPSTTStatus == null)
        {
            return 0;
        }
        else if ("pending".equals(rawCPSTTStatus))
        {
            return 4;
        }
        else if ("available".equals(rawCPSTTStatus))
        {
            return 1;
        }
        else if ("failed".equals(rawCPSTTStatus))
        {
            return 2;
        }
        else if ("tooshort".equals(rawCPSTTStatus))
        {
            return 3;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Returns 0 when the message is not a report. processGetData takes the report branch on any
     * non-zero result, so an unknown ReportType value sends the message through the ordinary type
     * checks instead.
     */
    int mapReportType(String rawReportType)
    {
        if (rawReportType == null)
        {
            return 0;
        }
        else if ("Delivery".equals(rawReportType))
        {
            return 1;
        }
        else if ("Read".equals(rawReportType))
        {
            return 2;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Unlike the other mappers, a missing value (-1) and an unrecognised one (3) get different
     * codes.
     */
    int mapCalledNumberType(String rawCalledNumberType)
    {
        if (rawCalledNumberType == null)
        {
            return -1;
        }
        else if ("Landline".equals(rawCalledNumberType))
        {
            return 0;
        }
        else if ("Wireless".equals(rawCalledNumberType))
        {
            return 1;
        }
        else if ("Fax".equals(rawCalledNumberType))
        {
            return 2;
        }
        else
        {
            return 3;
        }
    }

    /**
     * Used once per report recipient; a null status falls through every equals check to 6, the
     * same code as any unknown value.
     */
    int mapStatus(String status)
    {
        if ("Delay".equals(status))
        {
            return 0;
        }
        else if ("Deleted".equals(status))
        {
            return 1;
        }
        else if ("Delivery".equals(status))
        {
            return 2;
        }
        else if ("Nondelivery".equals(status))
        {
            return 3;
        }
        else if ("Read".equals(status))
        {
            return 4;
        }
        else if ("Relay".equals(status))
        {
            return 5;
        }
        else
        {
            return 6;
        }
    }

    @Override
    public void processGetData(JSONObject data, JSONObject oi) throws JSONException
    {
        // getJSONArray throws if "array" is absent, and that happens before any transaction is
        // opened.
        JSONArray arr = data.getJSONArray("array");
        int len = arr.length();
        mLog.info("Sync found " + len + " messages");

        JSONObject headers;
        String commportalId;
        String text;
        String richText;
        int sttStatus;
        int reportType;
        boolean read;
        // The folder code is 1 unless the object identity names TRASH, matched case-sensitively;
        // the same code is used for lookups, inserts and the final deleteUnseen.
        int folder = 1;

        // Check if the oi argument contains a message folder identification element.
        // This indicates whether the message container is from inbox or trash.
        if (oi != null)
        {
            mLog.info("ObjectIdentity " + oi);
            String oiFolder = oi.optString("folder", null);
            if (TRASH.equals(oiFolder))
            {
                folder = 2;
            }
        }

        // One ContentValues is reused for every message, and each path clears it before filling
        // it, so no values carry over between messages.
        ContentValues outboxBundle = new ContentValues();

        try
        {
            mDb.beginTransaction();
            int iterator = 0;
            // Read once per sync and passed to every notification check in the loop.
            int mailboxNotifyTime = (int) mDb.getNotifyMeWhen(mMailboxId);

            // Commit the transaction in batches
            final int BATCH_SIZE = 30;

            for (int i = 0; i < len; i++)
            {
                headers = arr.getJSONObject(i);

                // The counter is post-incremented before the comparison, so the first commit
                // happens just before index 31, after 31 messages. Committing and reopening keeps
                // each transaction bounded, and the outer finally still closes the last one.
                if (iterator++ > BATCH_SIZE)
                {
                    mDb.setTransactionSuccessfull();
                    mDb.endTransaction();
                    mDb.beginTransaction();
                    iterator = 0;
                }

                // Id and Read are required for every message, and Urgent, Private, Received and,
                // where duration is set, Size are required for new ones. A missing one throws
                // JSONException out of the method, the open batch is ended without being marked
                // successful, and deleteUnseen is not reached.
                commportalId = headers.getString("Id");
                String cpSttStatus = headers.optString("TranscriptionStatus", null);
                text = headers.optString("SimpleTranscriptionText", null);
                richText = headers.optString("RichTranscriptionText", null);
                read = headers.getBoolean("Read");
                sttStatus = mapSTTStatus(cpSttStatus);

                long msgId;
                try
                {
                    if (mLog.isLoggingVerbose())
                    {
                        mLog.verbose("CommPortal msg seen: " + commportalId + " in folder " + folder);
                    }
                    // Throws SQLiteDoneException when no row matches this mailbox, folder and ID,
                    // which routes to the insert branch below; the logging above is guarded so the
                    // string is built only at verbose level.
                    msgId = mDb.getMsgByCommPortalID(mMailboxId, folder, commportalId);

                    // Marks the row as seen in this sync before the remaining updates.
                    outboxBundle.clear();
                    outboxBundle.put("seen", 1);
                    mDb.updateMessage(msgId, outboxBundle);

                    // Send a notification if the message is unread.
                    mDb.maybeCauseMessageNotification(msgId, mailboxNotifyTime, read);

                    // Add stt data to existing message
                    if (sttStatus != 0)
                    {
                        mLog.verbose("Got non-default STT flag");
                        mDb.updateSTT(msgId, sttStatus, text, richText);
                    }

                    mDb.maybeUpdateRead(msgId, read);

                    // Update sender if changed.
                    mDb.updateSenderIfChanged(msgId, headers.optString("From", null));

                    // Update the texts if they've changed in CommPortal.
                    mDb.updateMessageIfChanged(msgId, "text", text);
                    mDb.updateMessageIfChanged(msgId, "rich_text", richText);

                    // Name falls back to FriendlyName, then to null.
                    String cpContactName = headers.optString("Name", headers.optString("FriendlyName", null));
                    mDb.updateMessageIfChanged(msgId, "cp_contact_name", cpContactName);
                }
                catch (SQLiteDoneException e)
                {
                    // A message with this CommPortal ID (for the current
                    // mailbox) was not found in the DB - let's create it.

                    // Filter for message type first.
                    String msgType = headers.optString("Type", null);
                    // A missing Type together with a Pages key is treated as a fax; emails are
                    // skipped without inserting anything.
                    if (msgType == null && headers.has("Pages"))
                    {
                        msgType = "fax";
                    }

                    if ("email".equalsIgnoreCase(msgType))
                    {
                        mLog.verbose("Message is an email " + e + ", ignore");
                    }
                    else
                    {
                        // First populate the binding with all the fields that are common to all types of message
                        if (mLog.isLoggingVerbose())
                        {
                            mLog.verbose("Message not in DB " + e + ", adding");
                        }
                        outboxBundle.clear();
                        outboxBundle.put("mailbox_id", mMailboxId);
                        outboxBundle.put("read", read);
                        outboxBundle.put("text", text);
                        outboxBundle.put("rich_text", richText);
                        outboxBundle.put("transcription_status", sttStatus);
                        outboxBundle.put("commportal_id", commportalId);
                        outboxBundle.put("folder", folder);
                        // These fields aren't explicitly used in all paths, but are quick
                        // to extract from the JSON headers, so do that up front (see the
                        // report generation section below for an example)
                        reportType = mapReportType(headers.optString("ReportType", null));
                        String cpContactName = headers.optString("Name", headers.optString("FriendlyName", null));
                        outboxBundle.put("cp_contact_name", cpContactName);
                        outboxBundle.put("urgent", headers.getBoolean("Urgent"));
                        outboxBundle.put("private", headers.getBoolean("Private"));
                        // The parsed value is stored under date, and the reminder fallback below
                        // reads it back, so this put must come first.
                        outboxBundle.put("date", mAccountSettings.parseDate(headers.getString("Received")));

                        // Now add in any fields that differ between the alternative message types.
                        if (reportType != 0)
                        {
                            // Fetch a delivery / read report message.
                            mLog.debug("this as a report");
                            // The report branch takes precedence over fax and every other type,
                            // and reports get no duration.
                            outboxBundle.put("type", 1);
                            outboxBundle.put("report_type", reportType);
                        }
                        else if ("fax".equalsIgnoreCase(msgType))
                        {
                            // Fetch a fax message.
                            mLog.debug("this as a fax");
                            outboxBundle.put("type", 2);
                            // Faxes store a page count, defaulting to 0, and no duration.
                            outboxBundle.put("pages", headers.optInt("Pages", 0));
                        }
                        else
                        {
                            // Discriminate between system messages, video and voicemail
                            String systemMessageType = headers.optString("SystemMessageType", null);
                            if (systemMessageType != null)
                            {
                                // Fetch a system message.
                                mLog.debug("this as a system message");
                                // Any system message type other than MissedReminder is logged and
                                // skipped through continue, so no row is inserted for it.
                                if (!systemMessageType.equals("MissedReminder"))
                                {
                                    mLog.warn("Unexpected sys msg type " + systemMessageType);
                                    continue;
                                }
                                else
                                {
                                    outboxBundle.put("type", 3);
                                    // ReminderDatetime is optional; without it, the reminder time
                                    // copies the date stored earlier.
                                    String reminderDatetime = headers.optString("ReminderDatetime", null);
                                    if (reminderDatetime != null)
                                    {
                                        outboxBundle.put("reminder_time", mAccountSettings.parseDate(reminderDatetime));
                                    }
                                    else
                                    {
                                        // Fall back to the date of the missed reminder
                                        outboxBundle.put("reminder_time", outboxBundle.getAsLong("date"));
                                    }
                                }
                            }
                            else
                            {
                                mLog.debug("not system message");
                                if (headers.optBoolean("HasVideo", false))
                                {
                                    mLog.debug("is a video");
                                    outboxBundle.put("type", 4);
                                }
                                else
                                {
                                    mLog.debug("must be a voicemail");
                                    outboxBundle.put("type", 0);
                                }
                            }

                            // Reached only by reminders, videos and voicemails, and Size is
                            // required at this point.
                            outboxBundle.put("duration", mapSize(headers.getInt("Size")));
                        }

                        // Simple contact information, show this regardless of the message type.
                        outboxBundle.put("called_number", headers.optString("CalledNumber", null));
                        // An absent CalledNumberType is stored as -1.
                        outboxBundle.put("called_number_type",
                                mapCalledNumberType(headers.optString("CalledNumberType", null)));

                        // Write the message and recipient data to the local database.
                        String from = headers.optString("From", null);
                        if (reportType != 0)
                        {
                            // Add a delivery / read report message.
                            mLog.debug("is a report");
                            // The report and its recipients are written in their own transaction,
                            // opened inside the current batch transaction.
                            mDb.beginTransaction();
                            try
                            {
                                msgId = mDb.addMessage(outboxBundle, from);
                                JSONArray recipients = headers.getJSONArray("ReportRecipients");
                                int recipientsLen = recipients.length();
                                for (int j = 0; j < recipientsLen; j++)
                                {
                                    JSONObject recipient = (JSONObject)recipients.get(j);
                                    String phoneNumber = recipient.optString("Address", null);
                                    // Address falls back to EmailAddress; if both are missing, the
                                    // recipient is added with a null number.
                                    if (phoneNumber == null)
                                    {
                                        // Fall back to the email address.
                                        phoneNumber = recipient.optString("EmailAddress", null);
                                    }
                                    // A missing Status throws JSONException, which is caught
                                    // below: recipients already added stay, and the remaining ones
                                    // are skipped.
                                    int status = mapStatus(recipient.getString("Status"));
                                    mDb.addMsgRecipient(msgId, phoneNumber, status, cpContactName);
                                }
                                mDb.setTransactionSuccessfull();
                            }
                            catch (JSONException je)
                            {
                                // The recipient data couldn't be read, so the resultant message may
                                // have no visible recipients to the user.  Carry on regardless.
                                mLog.debug("Ignore JSONException: " + je);
                                // Marked successful even when recipient data is bad, so the report
                                // message itself is kept.
                                mDb.setTransactionSuccessfull();
                            }
                            finally
                            {
                                mDb.endTransaction();
                            }
                        }
                        else
                        {
                            // Add a non-report message (e.g. voicemail, fax, video).
                            msgId = mDb.addMessage(outboxBundle, from);
                        }
                    }
                }
            }

            // Commits the last batch, which may be partial.
            mDb.setTransactionSuccessfull();
            mLog.debug("Update sucessful");
        }
        finally
        {
            mDb.endTransaction();
        }

        // Runs only after the outer transaction has ended normally, and only for the folder this
        // payload described.
        mDb.deleteUnseen(mMailboxId, folder);
    }
}
