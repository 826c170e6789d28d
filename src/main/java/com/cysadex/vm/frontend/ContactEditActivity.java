package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.CPContact;
import com.cysadex.vm.engine.ContactUtils;
import com.cysadex.vm.engine.MessageListService;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity used to manage editing the currently selected contact
 */
public class ContactEditActivity extends LoggedInActivity
                                 implements ServiceConnection,
                                            UpdateCursorCallback
{
    private static final Logger sLog = new Logger("ContactEditActivty");

    private static final String EMAIL_TEXT_PATTERN =
        "[a-zA-Z0-9!#$%&'*+\\-/=?^_`{|}~]+";
    /**
     * A username is runs of allowed characters joined by a dot or a backslash; the domain uses
     * only dots.
     */
    private static final String EMAIL_USERNAME_PATTERN =
        EMAIL_TEXT_PATTERN + "([.\\\\]" + EMAIL_TEXT_PATTERN + ")*";
    private static final String EMAIL_DOMAIN_PATTERN =
        EMAIL_TEXT_PATTERN + "(\\." + EMAIL_TEXT_PATTERN + ")*";
    private static final String EMAIL_ADDRESS_PATTERN =
        "^" + EMAIL_USERNAME_PATTERN + "@" + EMAIL_DOMAIN_PATTERN + "$";
    private static final Pattern EMAIL_ADDRESS_VALIDATER =
        Pattern.compile(EMAIL_ADDRESS_PATTERN);

    private static final int CP_MAX_NUMBERS = 5;
    private static final int CP_MAX_EMAILS = 2;

    // The preserved state which we store between activity instances while
    // the device is rotated (or the activity is otherwise destroyed).
    private class DataStore
    {
        private final ArrayList<ContactData> mStoreName;
        private final ArrayList<ContactData> mStoreEmails;
        private final ArrayList<ContactData> mStoreNumbers;
        private final CPContact              mStoreOriginalContact;

        private DataStore(ArrayList<ContactData> name,
                          ArrayList<ContactData> emails,
                          ArrayList<ContactData> numbers,
                          CPContact originalContact)
        {
            mStoreName = name;
            mStoreEmails = emails;
            mStoreNumbers = numbers;
            mStoreOriginalContact = originalContact;
        }
    }

    // Helper for accessing and changing contact data
    private ContactUtils mContactUtils;

    // Whether we are adding a new contact
    private boolean mIsNewContact;

    // If we are editing a contact, the URI to access it. Otherwise, null
    private Uri mLookUpUri;

    // The details passed in, which we use to prefill a new contact
    private String mNewContactNumber = "";
    private int mNewContactNumberType = -1;
    private String mNewGivenName;
    private String mNewFamilyName;

    // The views and list entries for contact data
    private EditText mGivenNameView;
    private EditText mFamilyNameView;
    private ArrayList<ContactData> mStructuredName;
    private ArrayList<ContactData> mPhoneNumbers;
    private ArrayList<ContactData> mEmailAddresses;

    // Views corresponding to each number or email address row
    private View mNumber1;
    private View mNumber2;
    private View mNumber3;
    private View mNumber4;
    private View mNumber5;
    private View mEmail1;
    private View mEmail2;

    // The contact details and original contact
    private ArrayList<ContactData> mEditableContactDetails;
    private CPContact mOriginalContact;

    // The raw id of the contact we're editing, or null if there isn't one
    private Long mRawContactId = null;

    // The mailbox's number
    private String mMailboxNumber;

    // Remember the latest contact data item that was added, so we can
    // apply focus to it when displaying the current contact
    private ContactData mLatestData;

    // IDs for the types which haven't yet been selected
    private final ArrayList<Integer> mAvailableNumberType =
            new ArrayList<Integer>();
    private final ArrayList<Integer> mAvailableEmailType =
            new ArrayList<Integer>();

    // We keep track of all TextWatchers so that we don't end up with multiple
    // TextWatchers for the same EditText by mistake
    private final HashMap<EditText, TextWatcher> mTextWatcherMap =
            new HashMap<EditText, TextWatcher>();

    private DataStore mStoredState;

    /**
     * onCreate is called on activity creation
     * Mainly sets up Views
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        sLog.debug("onCreate");
        // The layout is set before the superclass runs so views exist for anything it looks up.
        setContentView(R.layout.contact_edit);

        super.onCreate(savedInstanceState);

        // Pull the Uri from the intent.  Create new contact when there
        // is no Uri
        Bundle bundle = getIntent().getExtras();

        String lookUpString =
            bundle.getString(BrandedValues.getExtraContactLookupUri());

        if (!TextUtils.isEmpty(lookUpString))
        {
            sLog.debug("we were passed a lookup Uri");
            mLookUpUri = Uri.parse(lookUpString);
        }

        mIsNewContact = (mLookUpUri == null);
        sLog.debug("Creating new contact: " + mIsNewContact);

        mContactUtils = ContactUtils.getInstance(this);

        // Non-null only when the activity is being recreated after a configuration change such as
        // rotation.
        mStoredState = (DataStore) getLastNonConfigurationInstance();

        if (mIsNewContact)
        {
            // A number passed in is converted to its editing form before it fills the first number
            // row.
            if ((mNewContactNumber = bundle.getString(BrandedValues.getExtraContactNumber())) != null){
                mNewContactNumber = mActivityHelper.fetchNumberToEditAndStore(mNewContactNumber);
                sLog.debug("Formatting new contact number for editing as " + mNewContactNumber);
            }

            String contactNumberType = BrandedValues.getExtraContactNumberType();
            if (bundle.containsKey(contactNumberType))
            {
                mNewContactNumberType = bundle.getInt(contactNumberType);
            }

            String contactGivenName = BrandedValues.getExtraContactGivenName();
            if (bundle.containsKey(contactGivenName))
            {
                mNewGivenName = bundle.getString(contactGivenName);
            }

            String contactFamilyName = BrandedValues.getExtraContactFamilyName();
            if (bundle.containsKey(contactFamilyName))
            {
                mNewFamilyName = bundle.getString(contactFamilyName);
            }

            sLog.debug("New contact number: " + mNewContactNumber);
            sLog.debug("New contact number type: " + mNewContactNumberType);
            sLog.debug("New contact given name: " + mNewGivenName);
            sLog.debug("New contact family name: " + mNewFamilyName);
        }

        if (mStoredState == null)
        {
            // If we haven't got any stored state, keep the soft keyboard
            // hidden when the activity starts
            getWindow().setSoftInputMode(WindowManager.
                                         LayoutParams.
                                         SOFT_INPUT_STATE_HIDDEN);
        }

        String brandName = getString(R.string.BRAND_NAME);
        setTitle(getString(mIsNewContact ? R.string.contacts_add_title :
                                           R.string.contacts_edit_title,
                                           brandName));

        mGivenNameView = (EditText)findViewById(R.id.contact_edit_given_name);
        mFamilyNameView = (EditText)findViewById(R.id.contact_edit_family_name);

        mGivenNameView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mFamilyNameView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        mNumber1 = findViewById(R.id.contact_edit_number_1);
        mNumber2 = findViewById(R.id.contact_edit_number_2);
        mNumber3 = findViewById(R.id.contact_edit_number_3);
        mNumber4 = findViewById(R.id.contact_edit_number_4);
        mNumber5 = findViewById(R.id.contact_edit_number_5);

        mEmail1 = findViewById(R.id.contact_edit_email_1);
        mEmail2 = findViewById(R.id.contact_edit_email_2);

        final Button saveButton
            = (Button)findViewById(R.id.contact_edit_button_save);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sLog.user("'save' button pressed");
                saveContactChangesAndFinish();
            }
        });

        // The save button is enabled when editing a contact.  When adding
        // a contact it is disabled until the user enters a name.
        saveButton.setEnabled(!mIsNewContact);

        if (mIsNewContact)
        {
            sLog.verbose("Adding text watcher to enable save button");

            TextWatcher watcher = new TextWatcher()
            {
                @Override
                public void afterTextChanged(final Editable s)
                {
                    // When the user starts editing the row, enable the save
                    if (s.length() > 0)
                    {
                        saveButton.setEnabled(true);
                    }
                }

                @Override
                public void beforeTextChanged(final CharSequence s,
                                              int start,
                                              int count,
                                              int after)
                {
                }

                @Override
                public void onTextChanged(final CharSequence s,
                                          int start,
                                          int before,
                                          int count)
                {
                }
            };
            mGivenNameView.addTextChangedListener(watcher);
            mFamilyNameView.addTextChangedListener(watcher);
        }

        // Provide a cancel button to exit the activity without saving
        final Button cancelButton
            = (Button)findViewById (R.id.contact_edit_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sLog.user("User clicked 'cancel'");
                finish();
            }
        });
    }

    /**
     * Called when a finish button is pressed in menu or when the back
     * button is pushed.  Save the data and finish
     */
    protected void saveContactChangesAndFinish()
    {
        String possibleErrorMessage = null;

        sLog.debug("saveContactChangesAndFinish");

        if (mStructuredName == null)
        {
            // Nothing has been loaded yet, so there is nothing to save
            finish();
            return;
        }

        // Names live in their own EditTexts with no watcher on the data, so they are copied into
        // the name entry before checking for changes.
        mStructuredName.get(0).setGivenName(mGivenNameView.getText().toString());
        mStructuredName.get(0).setFamilyName(mFamilyNameView.getText().toString());

        if (hasUserChangedData())
        {
            sLog.debug("User has made some changes, see if they are valid");

            possibleErrorMessage = formatNumbersAndFindErrors();

            // The contact is only written and the screen closed when validation finds no error;
            // otherwise the dialog lets the user correct it and stay.
            if (possibleErrorMessage == null)
            {
                if (!mIsNewContact)
                {
                    // Update the contact
                    sLog.info("Updating CommPortal contact with id " + mRawContactId);
                    mContactUtils.updateContact(mRawContactId,
                                                mEditableContactDetails);
                }
                else
                {
                    // Create a new contact
                    sLog.info("Creating new contact");
                    mContactUtils.addNewContact(mEditableContactDetails,
                                                mMailboxNumber);
                }
                finish();
            }
            else
            {
                // There was an error just display it for correction
                sLog.info("Error when trying to save contact: " +
                          possibleErrorMessage);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mIsNewContact ?
                                 R.string.contacts_edit_error_title_add :
                                 R.string.contacts_edit_error_title_edit);
                builder.setMessage(possibleErrorMessage);
                builder.setPositiveButton(R.string.global_OK, null);
                builder.show();
            }
        }
        else
        {
            // User hasn't changed anything so no point in saving it
            sLog.debug("User hasn't made any changes, not saving");
            finish();
        }
    }

    /**
     * Check to see if the data currently entered differs from the
     * original contact
     */
    private boolean hasUserChangedData()
    {
        sLog.debug("hasUserChangedData");
        ArrayList<ContactData> nonEmptyData =
            createNonEmptyList(mEditableContactDetails);

        // Construct a CPContact from the data the user entered
        CPContact contactFromData =
            mContactUtils.createCPContactFromData(mRawContactId,
                                                  nonEmptyData);

        // Empty rows are left out so that adding a blank row alone does not count as a change.
        return !contactFromData.equals(mOriginalContact);
    }

    /**
     * Create an array-list, based on the given contact details list,
     * that only contains non-empty data
     */
    private ArrayList<ContactData> createNonEmptyList(
        ArrayList<ContactData> allContactDetails)
    {
        sLog.debug("createNonEmptyList");

        ArrayList<ContactData> nonEmptyData = new ArrayList<ContactData>();

        for(ContactData data : allContactDetails)
        {
            if (!TextUtils.isEmpty(data.getValue()))
            {
                sLog.debug("Adding data with value: " + data.getValue());
                nonEmptyData.add(data);
            }
        }

        return nonEmptyData;
    }

    /**
     * Post-process phone numbers in accordance with local country dialing rules,
     * and identify errors
     *
     * @return an error message, or null if no errors were found
     */
    private String formatNumbersAndFindErrors()
    {
        sLog.debug("formatNumbersAndFindErrors");

        // Contact with no names is invalid
        String error;

        // Given and family names are joined, so the name check only fails when both are empty.
        if ((mStructuredName.get(0).getGivenName() +
             mStructuredName.get(0).getFamilyName()).length() == 0)
        {
            sLog.info("No name");
            error = getString(R.string.contacts_edit_error_name);
        }
        else
        {
            error = null;
        }

        // Format all the non-empty numbers for sending to the server
        if (error == null)
        {
            for (ContactData number : mPhoneNumbers)
            {
                String value = number.getValue();

                // Empty rows are skipped for formatting and validation; createNonEmptyList also
                // drops them from the change check.
                if ((value != null) && (value.length() > 0))
                {
                    String numberForServer =
                        mActivityHelper.fetchNumberToEditAndStore(value);

                    sLog.debug("Sending phone number " + value +
                               " to CommPortal server as " + numberForServer);
                    number.setValue(numberForServer);
                }
            }
        }

        // Check all the e-mail addresses, if any non-empty addresses are present
        // that aren't valid, then it's an error
        if (error == null)
        {
            Matcher matcher = null;

            for (ContactData address : mEmailAddresses)
            {
                String value = address.getValue();
                if ((value != null) && (value.length() > 0))
                {
                    matcher = EMAIL_ADDRESS_VALIDATER.matcher(value);

                    if (!matcher.find())
                    {
                        // Got an invalid address, report it so the user
                        // cannot save it
                        sLog.info("Invalid e-mail address found: " + value);
                        // Later invalid addresses overwrite the same message, so one error is
                        // shown whatever the number of bad addresses.
                        error = getString(R.string.contacts_edit_error_email);
                    }
                }
            }
        }
        return error;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
        sLog.debug("onServiceConnected");

        MessageListService.LocalBinder b = (MessageListService.LocalBinder)binder;

        // The mailbox number is fetched before loading the contact because looking up the
        // contact's raw id and adding a new contact both need it.
        ContentValues mailboxValues = b.getAccountInterface().getMailboxData(mMailboxId);

        if (mailboxValues != null)
        {
            mMailboxNumber = mailboxValues.getAsString("number");
        }

        sLog.debug("mailbox number is " + mMailboxNumber);

        if (!mIsNewContact)
        {
            sLog.info("Editing contact with look up Uri " + mLookUpUri);
            try
            {
                // Editing a contact: set up fields from a CPContact
                mRawContactId = mContactUtils.getCommPortalContactRawId(mLookUpUri,
                                                                        mMailboxNumber);
                mEditableContactDetails =
                    mContactUtils.getContactDetails(mRawContactId);
                fetchEditableInformation();

                // If the contact is merged, show a notice saying so
                if (mContactUtils.isMergedContact(mLookUpUri))
                {
                    sLog.debug("Contact is merged");
                    findViewById(R.id.contact_edit_merged).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.contact_edit_merged_text)).
                    setText(getString(R.string.contacts_edit_merged_contact,
                                      getString(R.string.BRAND_ACCOUNT_TYPE_LABEL)));
                }
            }
            catch (ContactNotFoundException ex)
            {
                sLog.warn("No contact found that matches the lookupkey: " +
                          mLookUpUri);
                // finish() stops displayNumbersAndEmails below from running with lists that were
                // never filled.
                finish();
            }
            catch (ContactNotEditableException ex)
            {
                sLog.warn("User tried to edit contact with no editable information");
                finish();
            }
        }
        else
        {
            sLog.info("Creating a new contact");
            // Adding a contact starts with no existing details
            mEditableContactDetails = new ArrayList<ContactData>();
            fetchEditableInformation();
        }

        // If we haven't called finish, display what we have
        if (!isFinishing())
        {
            displayNumbersAndEmails();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName sc)
    {
    }

    @Override
    public void onUpdate(boolean delete)
    {
    }

    /**
     * Populate the number and e-mail containers with the current details:
     * hiding unused containers and setting up the type, remove and add
     * listeners
     */
    private void displayNumbersAndEmails()
    {
        sLog.debug("displayNumbersAndEmails");

        // Unhook all the TextWatchers and clear the map of them, we're
        // about to create a whole bunch of new ones for the rows in the view
        for(EditText et : mTextWatcherMap.keySet())
        {
            et.removeTextChangedListener(mTextWatcherMap.get(et));
        }
        mTextWatcherMap.clear();

        displayPhoneNumbers();
        displayEmailAddresses();
    }

    /**
     * Set up the e-mail addresses display
     */
    private void displayEmailAddresses()
    {
        sLog.debug("displayEmailAddresses");

        // The free-type lists are rebuilt on every redisplay and then narrowed by setUpRow as each
        // shown row claims its type.
        mAvailableEmailType.clear();

        mAvailableEmailType.add(2);
        mAvailableEmailType.add(3);

        View[] emails = {mEmail1, mEmail2};

        // Hide them all ready for display when we're ready
        for(int i=0; i < CP_MAX_EMAILS; i++)
        {
            emails[i].setVisibility(View.GONE);
            ((EditText) emails[i].findViewById(R.id.contact_edit_row_text)).
                setHint(R.string.contacts_edit_email_hint);
        }

        int numEmails = mEmailAddresses.size();

        // Lists longer than the row count are capped for display only; extra entries stay in the
        // data and are still saved.
        if (numEmails > CP_MAX_EMAILS)
        {
            sLog.warn("More than the supported number of e-mail addresses: " +
                            mEmailAddresses);
            numEmails = CP_MAX_EMAILS;
        }

        for(int i=0; i < numEmails; i++)
        {
            sLog.debug("displaying e-mail address:" + mEmailAddresses.get(i).getValue());
            setUpRow(emails[i],
                     i,
                     mEmailAddresses,
                     mAvailableEmailType,
                     true);
        }

        // Set up the 'add e-mail' option: hide it if we don't have the space and
        // show it if we do
        final View addEmailOptions = findViewById(R.id.contact_edit_add_email);
        // Size is tested on the full list, not the capped count, so the add option stays hidden
        // whenever the list is already at or past the limit.
        if (mEmailAddresses.size() >= CP_MAX_EMAILS)
        {
            sLog.debug("Hiding the add e-mail options");
            addEmailOptions.setVisibility(View.GONE);
            for(int i=0; i < CP_MAX_EMAILS; i++)
            {
                // Disable the labels
                emails[i].findViewById(R.id.contact_edit_row_button_type).
                    setEnabled(false);
            }
        }
        else
        {
            sLog.debug("Setting up add e-mail options");
            addEmailOptions.setVisibility(View.VISIBLE);

            View.OnClickListener addOptionListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    sLog.user("User pressed add e-mail");

                    // Add the next available e-mail type and redisplay
                    Integer freeEmailType = mAvailableEmailType.get(0);
                    mContactUtils.getEmailTypeAsString(freeEmailType, null);

                    ContactData newEmail = new ContactData("vnd.android.cursor.item/email_v2",
                                                           new Long(0),
                                                           false,
                                                           freeEmailType,
                                                           true,
                                                           "");

                    // Remember it so we can apply focus, and put it in the list of
                    // existing addresses and editable details
                    mLatestData = newEmail;
                    mEmailAddresses.add(newEmail);
                    mEditableContactDetails.add(newEmail);

                    displayNumbersAndEmails();
                }
            };
            addEmailOptions.setOnClickListener(addOptionListener);
            ImageButton addButton = (ImageButton)findViewById(R.id.contact_edit_add_email_button);
            addButton.setOnClickListener(addOptionListener);
        }
    }


    /**
     * Set up the phone number display
     */
    private void displayPhoneNumbers()
    {
        sLog.debug("displayPhoneNumbers");

        mAvailableNumberType.clear();

        // The types in the order in which they are offered for new rows
        mAvailableNumberType.add(3);
        mAvailableNumberType.add(2);
        mAvailableNumberType.add(1);
        mAvailableNumberType.add(7);
        mAvailableNumberType.add(4);

        View[] numbers = {mNumber1, mNumber2, mNumber3, mNumber4, mNumber5};
        // A 32-character limit applies to every number field.
        final InputFilter[] filters = { new InputFilter.LengthFilter(32) };

        // Hide them all ready for display when we're ready
        for(int i=0; i < CP_MAX_NUMBERS; i++)
        {
            numbers[i].setVisibility(View.GONE);
            EditText et = ((EditText)numbers[i].findViewById(R.id.contact_edit_row_text));
            et.setHint(R.string.contacts_edit_number_hint);
            et.setInputType(InputType.TYPE_CLASS_PHONE);
            et.setFilters(filters);
        }

        int numNumbers = mPhoneNumbers.size();
        if (numNumbers > CP_MAX_NUMBERS)
        {
            sLog.warn("more than supported number of phone numbers: " + mPhoneNumbers.toString());
            numNumbers = CP_MAX_NUMBERS;
        }

        for(int i=0; i < numNumbers; i++)
        {
            sLog.debug("Showing phone number: " + mPhoneNumbers.get(i).getValue());
            setUpRow(numbers[i],
                     i,
                     mPhoneNumbers,
                     mAvailableNumberType,
                     false);
        }

        // Set up the 'add number' option: hide it if we don't have the space and
        // show it if we do
        final View addNumberOptions = findViewById(R.id.contact_edit_add_number);
        if (mPhoneNumbers.size() >= CP_MAX_NUMBERS)
        {
            sLog.debug("Hiding the add more numbers options");
            addNumberOptions.setVisibility(View.GONE);
            for(int i=0; i < CP_MAX_NUMBERS; i++)
            {
                // Disable the labels
                numbers[i].findViewById(R.id.contact_edit_row_button_type).setEnabled(false);
            }
        }
        else
        {
            sLog.debug("Setting up the add more numbers options");
            addNumberOptions.setVisibility(View.VISIBLE);

            View.OnClickListener addOptionListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    sLog.user("Add number pressed");

                    Integer freeNumberType = mAvailableNumberType.get(0);
                    mContactUtils.getPhoneTypeAsString(freeNumberType, null);

                    ContactData newNumber = new ContactData("vnd.android.cursor.item/phone_v2",
                                                            null,
                                                            false,
                                                            freeNumberType,
                                                            true,
                                                            "");

                    mLatestData = newNumber;
                    mPhoneNumbers.add(newNumber);
                    mEditableContactDetails.add(newNumber);

                    displayNumbersAndEmails();
                }
            };
            addNumberOptions.setOnClickListener(addOptionListener);
            ImageButton addButton = (ImageButton)findViewById(R.id.contact_edit_add_number_button);
            addButton.setOnClickListener(addOptionListener);
        }
    }

    /**
     * Set up a single row of the numbers or e-mails list
     *
     * @param rowView The view to be set up to represent this row
     * @param positionInList The position of the item in the list
     * @param detailsList The list of details being shown (contact numbers or e-mail addresses)
     * @param availableTypes The types that remain available for selection in this list
     * @param isEmail True if this row represents an e-mail address, false if it's a number
     */
    private void setUpRow(View rowView,
                          final int positionInList,
                          final ArrayList<ContactData> detailsList,
                          final ArrayList<Integer> availableTypes,
                          final boolean isEmail)
    {
        sLog.debug("setUpRow");

        rowView.setVisibility(View.VISIBLE);

        // Keep a reference to this ContactData here in setUpRow because
        // the value of positionInList may change (if the delete button is
        // pressed for example), so the only reliable way to know which
        // index we were at when we were set up is to store the data object
        // rather than the index
        final ContactData contactData = detailsList.get(positionInList);

        final EditText textView = (EditText)rowView.findViewById(R.id.contact_edit_row_text);
        textView.setText(contactData.getValue());

        TextWatcher watcher = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                contactData.setValue(s.toString());
            }
            public void	beforeTextChanged (CharSequence s, int start, int count, int after)
            {
            }
            public void	onTextChanged (CharSequence s, int start, int before, int count)
            {
            }
        };

        // Hook up our watcher, and keep track of it so that we can remove
        // it later when necessary
        textView.addTextChangedListener(watcher);
        mTextWatcherMap.put(textView, watcher);

        // If this row is the most recently created one, apply focus
        if (contactData.equals(mLatestData))
        {
            textView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);

            // After the first focus, we don't need to remember if the view is
            // new (so clear the flag)
            mLatestData = null;
        }

        // Remove this type from the list of free types
        availableTypes.remove(Integer.valueOf(contactData.getType()));

        // Set up the types (labels)
        Button typeButton = (Button)rowView.findViewById(R.id.contact_edit_row_button_type);
        typeButton.setEnabled(true);
        typeButton.setText(isEmail ?
                           mContactUtils.getEmailTypeAsString(contactData.getType(),
                                                              null) :
                           mContactUtils.getPhoneTypeAsString(contactData.getType(),
                                                              null));
        typeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // When every type is in use there is nothing to switch to, so the chooser is not
                // shown.
                if (availableTypes.size() > 0)
                {
                    sLog.user("Type button pressed on " + positionInList + "-th " +
                              (isEmail ? "email" : "number"));

                    // Bring up a dialogue which presents each possible type. This
                    // includes free types as well as the currently selected type.
                    ArrayList<Integer> typesAvailableThisTimeRound =
                            new ArrayList<Integer>(availableTypes);
                    // The row's own type is appended last so the dialog also offers keeping the
                    // current label.
                    typesAvailableThisTimeRound.add(contactData.getType());
                    showTypeChooserDialog(typesAvailableThisTimeRound, detailsList, positionInList, isEmail);
                }
            }
        });

        ImageButton removeButton = (ImageButton)rowView.findViewById(R.id.contact_edit_row_button_remove);
        removeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sLog.user("Remove button pressed on " + positionInList + "-th " +
                          (isEmail ? "email" : "number"));

                // Remove the data from the list of known details
                detailsList.remove(contactData);
                mEditableContactDetails.remove(contactData);

                // Refresh the list display
                displayNumbersAndEmails();
            }
        });
    }

    /**
     * Bring up a dialogue listing all the labels (types) available for
     * the given contact data row
     */
    private void showTypeChooserDialog(ArrayList<Integer> availableTypes,
                                       final ArrayList<ContactData> dataList,
                                       final int positionInList,
                                       final boolean isEmail)
    {
        sLog.debug("showTypeChooserDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final int numTypes = availableTypes.size();

        final String[] availableTypeStrings = new String[numTypes];
        for (int i=0; i < numTypes; i++)
        {
            final int currentType = availableTypes.get(i);
            availableTypeStrings[i] =
                isEmail ?
                    mContactUtils.getEmailTypeAsString(currentType, null) :
                    mContactUtils.getPhoneTypeAsString(currentType, null);
        }

        builder.setItems(availableTypeStrings, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                sLog.user("In type dialog, user picked: " +
                          availableTypeStrings[which]);

                // Change the type
                dataList.get(positionInList).setType(availableTypes.get(which));
                displayNumbersAndEmails();
            }
        });

        builder.setTitle(R.string.contacts_edit_change_type);
        builder.show();
    }

    /**
     * Reads editable information (name, email, numbers) out of the contact
     * details or reads data from a previous incarnation.
     */
    private void fetchEditableInformation()
    {
        sLog.debug("fetchEditableInformation");

        if (mStoredState == null)
        {
            sLog.debug("getting editable info from array");
            mStructuredName = new ArrayList<ContactData>();
            mPhoneNumbers = new ArrayList<ContactData>();
            mEmailAddresses = new ArrayList<ContactData>();

            // Sort the contact details into names, numbers and e-mail
            // addresses, ignoring anything else
            for(ContactData data : mEditableContactDetails)
            {
                final String mimeType = data.getMimetype();

                if ("vnd.android.cursor.item/name".equals(mimeType))
                {
                    // name
                    mStructuredName.add(data);
                    mGivenNameView.setText(data.getGivenName());
                    mFamilyNameView.setText(data.getFamilyName());
                }
                else if ("vnd.android.cursor.item/phone_v2".equals(mimeType))
                {
                    // Stored numbers are converted to their editing form here and converted again
                    // before saving, so the server always receives the saving form.
                    final String originalNumber = data.getValue();
                    final String chopped = mActivityHelper.fetchNumberToEditAndStore(originalNumber);

                    // Store the number in the form used for editing
                    data.setValue(chopped);
                    mPhoneNumbers.add(data);
                }
                else if ("vnd.android.cursor.item/email_v2".equals(mimeType))
                {
                    // email
                    mEmailAddresses.add(data);
                }
            }

            // Every later step reads mStructuredName.get(0), so a name entry must always exist;
            // when the contact has none, one is created from any given and family names passed in.
            if (mStructuredName.size() == 0)
            {
                sLog.debug("No name, adding a row");

                // Prepopulate the name field with any name passed in
                ContactData emptyStructuredName =
                    new ContactData("vnd.android.cursor.item/name",
                                    new Long(0),
                                    false,
                                    0,
                                    true,
                                    new String [] { mNewGivenName, mNewFamilyName });
                mStructuredName.add(emptyStructuredName);
                mEditableContactDetails.add(emptyStructuredName);

                mGivenNameView.setText(mNewGivenName);
                mFamilyNameView.setText(mNewFamilyName);
            }

            // Each list gets at least one row so the screen always shows an editable number and
            // e-mail field, even for a contact with none.
            if (mPhoneNumbers.size() == 0)
            {
                sLog.debug("No phone numbers, adding an empty row");
                // Prepopulate the number with any number and type passed in
                int numberType;
                // -1 means no number type arrived in the intent extras, so the first type in the
                // offer order (3) is used instead.
                if (mNewContactNumberType == -1)
                {
                    numberType = 3;
                }
                else
                {
                    numberType = mNewContactNumberType;
                }

                ContactData emptyNumber =
                    new ContactData("vnd.android.cursor.item/phone_v2",
                                    new Long(0),
                                    false,
                                    numberType,
                                    true,
                                    mNewContactNumber);
                mPhoneNumbers.add(emptyNumber);
                mEditableContactDetails.add(emptyNumber);
            }

            if (mEmailAddresses.size() == 0)
            {
                sLog.debug("No e-mail addresses, adding an empty row");
                ContactData emptyEmail =
                    new ContactData("vnd.android.cursor.item/email_v2",
                                    new Long(0),
                                    false,
                                    2,
                                    true,
                                    "");
                mEmailAddresses.add(emptyEmail);
                mEditableContactDetails.add(emptyEmail);
            }

            // Sorting reorders only the per-kind lists; mEditableContactDetails keeps its own
            // order, and both lists share the same ContactData objects, so edits made through
            // either are seen by both.
            ContactDataComparator comparator =
                new ContactDataComparator(false);
            Collections.sort(mPhoneNumbers, comparator);
            Collections.sort(mEmailAddresses, comparator);

            // The original contact is built after the empty name, number and e-mail rows are
            // added, so a contact the user never touches compares equal on save and nothing is
            // written.
            mOriginalContact =
                mContactUtils.createCPContactFromData(mRawContactId,
                                                      mEditableContactDetails);
        }
        else
        {
            sLog.debug("Retrieving stored data");
            // Retrieve the stored data from the previous instance
            mStructuredName = mStoredState.mStoreName;
            mPhoneNumbers = mStoredState.mStoreNumbers;
            mEmailAddresses = mStoredState.mStoreEmails;
            // The fresh name, number and e-mail rows are replaced by the stored lists, so the
            // combined list has one entry per stored row of those kinds, rows added or removed in
            // the previous instance carry over, and rows of other kinds stay.
            for (Iterator<ContactData> iterator = mEditableContactDetails.iterator(); iterator.hasNext();)
            {
                final String mimeType = iterator.next().getMimetype();
                if ("vnd.android.cursor.item/name".equals(mimeType) ||
                    "vnd.android.cursor.item/phone_v2".equals(mimeType) ||
                    "vnd.android.cursor.item/email_v2".equals(mimeType))
                {
                    iterator.remove();
                }
            }
            mEditableContactDetails.addAll(mStructuredName);
            mEditableContactDetails.addAll(mPhoneNumbers);
            mEditableContactDetails.addAll(mEmailAddresses);
            mOriginalContact = mStoredState.mStoreOriginalContact;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        sLog.debug("onRetainNonConfigurationInstance");

        // Save the data in a non-configuration instance
        mStructuredName.get(0).setGivenName(mGivenNameView.getText().toString());
        mStructuredName.get(0).setFamilyName(mFamilyNameView.getText().toString());

        return new DataStore(mStructuredName,
                             mEmailAddresses,
                             mPhoneNumbers,
                             mOriginalContact);
    }

    // Handle the back button in the same way as when the finished button
    // is pressed
    @Override
    public void onBackPressed()
    {
        sLog.user("back pressed in edit contacts");
        // Back goes through the same save path, so leaving with invalid data shows the error
        // dialog instead of closing.
        saveContactChangesAndFinish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Set up the menu bar based on the menu.xml file
        sLog.debug("Creating menu bar");

        getMenuInflater().inflate(R.menu.contact_edit_menu, menu);
        OptionMenuUtils.setMenuTextColour(menu, this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        sLog.debug("onOptionsItemSelected");

        int menuItemId = item.getItemId();

        if (menuItemId == R.id.contact_edit_delete)
        {
            sLog.user("User picked delete contact from menu");

            // Only a saved contact can be deleted; a new one is just abandoned without writing
            // anything.
            if (!mIsNewContact)
            {
                // Delete the existing contact
                sLog.info("User wants to delete existing contact");
                mActivityHelper.deleteContact(mLookUpUri, mMailboxNumber, true);
            }
            else
            {
                // Discard a new contact which hasn't been added yet
                sLog.info("Abandoning adding new contact");
                finish();
            }
        }
        return true;
    }
}
