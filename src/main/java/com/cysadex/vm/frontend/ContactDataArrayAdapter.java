package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.CommPortalPhoneNumberUtil;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.ContactUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders a contact's phone and email rows and offers a long-press options menu for each. Rows of
 * any other mimetype are inflated but left unbound.
 */
public class ContactDataArrayAdapter extends ArrayAdapter<ContactData>
{
  private final static Logger sLog = new Logger("ContactDataArrayAdapter");

  private final LayoutInflater mInflater;
  private final ContactDetailsActivity mContactDetailsActivity;
  private final boolean mContactIntegrationEnabled;
  private final Long mEditableRawContactId;
  /**
   * This field is static, so each new adapter replaces the value for all instances. The enum
   * constants read it too, because they cannot reach an instance field.
   */
  private static ContactUtils mContactUtils;

  public ContactDataArrayAdapter(ContactDetailsActivity activity, int resId,
      List<ContactData> details, ContactUtils contactUtils,
      Long editableRawContactId, boolean contactIntegrationEnabled)
  {
    super(activity, resId, details);
    mContactIntegrationEnabled = contactIntegrationEnabled;
    mEditableRawContactId = editableRawContactId;
    mContactUtils = contactUtils;
    mContactDetailsActivity = activity;
    mInflater = (LayoutInflater)activity.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    sLog.debug("getView");
    ContactData detail = getItem(position);

    if (convertView == null)
    {
      sLog.debug("inflate a new view");
      // Inflated with a null parent, so the layout params from the row's root element are not
      // applied.
      convertView = mInflater.inflate(R.layout.contact_details, null);
    }
    else
    {
      sLog.debug("convert an existing view");
    }

    if (Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype()))
    {
      setupTelephoneView(convertView, detail);
    }
    else if (Email.CONTENT_ITEM_TYPE.equals(detail.getMimetype()))
    {
      setupEmailView(convertView, detail);
    }

    return convertView;
  }

  /**
   * Set up the individual list elements for phone numbers
   * @param v
   * @param detail
   */
  private void setupTelephoneView(View v, ContactData detail)
  {
    sLog.debug("setupTelephoneView");
    CommPortalPhoneNumberUtil phoneNumberUtil = new CommPortalPhoneNumberUtil(
        mContactDetailsActivity);

    final String type = detail.getTypeAsString(mContactUtils);
    final String phone = phoneNumberUtil.fetchNumberToDisplay(detail.getValue());
    final boolean isDefault = detail.isDefault();
    final boolean isCommPortal = detail.isCommPortal();

    // Visibility is set on every bind because recycled views may have been used for an email row,
    // which hides this.
    getCachedView(v, R.id.sms_icon_and_divider).setVisibility(View.VISIBLE);

    if (TextUtils.isEmpty(type))
    {
      sLog.verbose("phone has no type");
      setContactText(v, getString(R.string.contacts_call_phone_no_type));
    }
    else
    {
      sLog.verbose("phone has type ", type);
      setContactText(v, getString(R.string.contacts_call_phone, type));
    }
    
    setContactDetailValue(v, phone, isDefault);
    // The raw contact ID is unboxed through equals, so a null ID throws here and again in
    // showContextMenu.
    setColoring(v, isCommPortal, detail.getRawContactId());

    View detailsView = getCachedView(v, R.id.contact_details_info);

    // Handle tapping on the view

    detailsView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sLog.user("Clicked on phone " + phone);
        String displayName = mContactDetailsActivity.getDisplayName();
        if (!TextUtils.isEmpty(type))
        {
          // Add on the (possibly custom) phone type
          sLog.debug("append type " + type + " to display name");
          displayName = mContactDetailsActivity.getString(R.string.contacts_type, displayName, type);
        }
        mContactDetailsActivity.getActivityHelper().handleCallPressed(phone, displayName,
            mContactDetailsActivity.getContactLookupUri());
      }
    });

    // Handle tapping on the SMS button
    getCachedView(v, R.id.sms_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sLog.user("Clicked on SMS " + phone);
        mContactDetailsActivity.getActivityHelper().sendSms(phone);
      }
    });

    // Handle long clicks on the phone
    detailsView.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        sLog.user("Long clicked on contact detail " + phone + " of " + mContactDetailsActivity.getDisplayName());
        showContextMenu(detail);
        return true;
      }
    });
  }

  /**
   * Set up the individual list elements for email addresses
   * @param v
   * @param detail
   */
  private void setupEmailView(View v, ContactData detail)
  {
    sLog.debug("setupEmailView");

    // Get the details we need to display the email address
    final String type = detail.getTypeAsString(mContactUtils);
    final String emailAddress = detail.getValue();
    final boolean isDefault = detail.isDefault();
    final boolean isCommPortal = detail.isCommPortal();
    
    // Hidden because email rows have no SMS action. Phone rows set it visible again when the view
    // is recycled.
    getCachedView(v, R.id.sms_icon_and_divider).setVisibility(View.GONE);

    if (TextUtils.isEmpty(type))
    {
      setContactText(v, getString(R.string.contacts_email_no_type));
    }
    else
    {
      setContactText(v, getString(R.string.contacts_email, type));
    }

    setContactDetailValue(v, emailAddress, isDefault);
    setColoring(v, isCommPortal, detail.getRawContactId());

    // Make tapping the email, or the view around it start up an email client
    View detailsView = getCachedView(v, R.id.contact_details_info);
    detailsView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sLog.debug("Click on email" + emailAddress);
        mContactDetailsActivity.getActivityHelper().sendEmail(emailAddress);
      }
    });

    // Handle long clicks on the email address
    detailsView.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        sLog.user("Long clicked on contact detail " + emailAddress + "of "
            + mContactDetailsActivity.getDisplayName());
        showContextMenu(detail);
        return true;
      }
    });
  }

  /**
   * Set the text to the correct translation
   * 
   * @param view The view which contains the text view we will update
   * @param contactText The string to set the text view as
   */
  private void setContactText(View view, String contactText)
  {
    sLog.debug("Set contact text to " + contactText);
    ((TextView) getCachedView(view, R.id.contact_text)).setText(contactText);
  }

  /**
   * Set the detail text to be displayed
   * 
   * @param view The view which contains the text view we will update
   * @param detailText The detail to display
   * @param isDefault Whether this is the default detail for the contact
   */
  private void setContactDetailValue(View view, String detailText, boolean isDefault)
  {
    sLog.debug("setContactDetails to " + detailText);
    TextView detailsTextView = (TextView)getCachedView(view, R.id.contact_details);

    if (isDefault)
    {
      sLog.verbose("detail is default");

      // This is the default detail for the contact, so add 'default'
      detailsTextView.setText(getString(R.string.contacts_default, detailText));
    }
    else
    {
      sLog.verbose("detail is not default");
      detailsTextView.setText(detailText);
    }
  }

  /**
   * Apply the correct coloring to the detail
   * @param view
   * @param isCommPortal
   */
  private void setColoring(View view, boolean isCommPortal, Long rawContactId)
  {
    sLog.debug("setColoring");
    TextView detailText = (TextView) getCachedView(view, R.id.contact_details);

    // Only details on the editable raw contact get the "changeable" colour, and only when
    // integration is on. Everything else is deemphasised.
    if (mContactIntegrationEnabled && rawContactId.equals(mEditableRawContactId))
    {
      // When contact integration is enabled, the CommPortal detail is a different
      // colour. This indicates that is can be edited in the external
      // contacts list.
      sLog.debug("Current CP account detail");
      detailText.setTextColor(getResources().getColor(R.color.changeable));
    }
    else
    {
      sLog.debug("Detail not from the current CP account");
      detailText.setTextColor(getResources().getColor(R.color.deemphasised));
    }
  }

  // OPTIONS

  private static final String OPTION_NAME = "optionname";

  /**
   * Avaliable context menu items.
   */
  public enum LongPressContextMenuItem
  {
    // The order here determines the order they appear in the context menu
    CALL
    {
      @Override
      int getMenuItemName()
      {
        sLog.debug("adding option CALL to context menu");
        // This string is also formatted with the type in showContextMenu, so it must accept that
        // format argument.
        return R.string.contacts_call_phone;
      }

      @Override
      void onClickAction(ContactDetailsActivity contactDetailsActivity,
          ContactData contactData)
      {
        sLog.user("pressed call");
        String displayName = contactDetailsActivity.getDisplayName();
        final String type = contactData.getTypeAsString(mContactUtils);
        if (!TextUtils.isEmpty(type))
        {
          // Add on the (possibly custom) phone type
          sLog.debug("append type " + type + " to display name");
          displayName = contactDetailsActivity.getString(R.string.contacts_type, displayName, type);
        }
        contactDetailsActivity.getActivityHelper().handleCallPressed(contactData.getValue(),
            displayName, contactDetailsActivity.getContactLookupUri());
      }

    },
    SMS
    {
      @Override
      int getMenuItemName()
      {
        sLog.debug("adding option SMS to context menu");
        return R.string.contacts_sms_phone;
      }

      @Override
      void onClickAction(ContactDetailsActivity contactDetailsActivity,
          ContactData contactData)
      {
        sLog.user("pressed SMS");
        contactDetailsActivity.getActivityHelper().sendSms(contactData.getValue());

      }

    },
    EMAIL
    {
      @Override
      int getMenuItemName()
      {
        sLog.debug("adding option EMAIL to context menu");
        return R.string.contacts_email;
      }

      @Override
      void onClickAction(ContactDetailsActivity contactDetailsActivity,
          ContactData contactData)
      {
        sLog.user("pressed email");
        contactDetailsActivity.getActivityHelper().sendEmail(contactData.getValue());
      }

    },
    MARK_AS_DEFAULT
    {
      @Override
      int getMenuItemName()
      {
        sLog.debug("adding option MARK AS DEFAULT to context menu");
        return R.string.contacts_mark_default;
      }

      @Override
      void onClickAction(ContactDetailsActivity contactDetailsActivity,
          ContactData contactData)
      {
        sLog.user("pressed set as default");
        // The activity changes the default, so this adapter does not update isDefault itself.
        contactDetailsActivity.makeDetailDefault(contactData);
      }

    };

    /**
     * @return The resource id of the contact details context menu item
     */
    abstract int getMenuItemName();

    /**
     * @param contactDetailsActivity The current instance of the contact details
     *          activity
     * @param contactData The contact details field that the user has clicked on
     *          on which we will operate
     */
    abstract void onClickAction(ContactDetailsActivity contactDetailsActivity,
        ContactData contactData);
  }

  /**
   * Called when the user presses and holds a contact detail. Presents a context
   * menu to which provides different options depending on whether the detail is
   * a phone number or an email address and whether the detail belongs to the
   * editable raw contact.
   */
  private void showContextMenu(final ContactData detail)
  {
    sLog.debug("showContextMenu");

    AlertDialog.Builder builder = new AlertDialog.Builder(
        mContactDetailsActivity);
    builder.setTitle("Options");

    // Array of menu items which will be displayed to the user
    ArrayList<Map<String, String>> contextMenuStrings = new ArrayList<Map<String, String>>();

    // List of menu items applying to this detail
    // as defined in LongPressContextMenuItem
    final ArrayList<LongPressContextMenuItem> contextMenuList = new ArrayList<LongPressContextMenuItem>();

    // Phone specific context menu items
    if (Phone.CONTENT_ITEM_TYPE.equals(detail.getMimetype()))
    {
      sLog.debug("Call and SMS options to be displayed");
      contextMenuList.add(LongPressContextMenuItem.CALL);
      contextMenuList.add(LongPressContextMenuItem.SMS);
    }
    else if (Email.CONTENT_ITEM_TYPE.equals(detail.getMimetype()))
    {
      sLog.debug("Email option to be displayed");
      contextMenuList.add(LongPressContextMenuItem.EMAIL);
    }

    // If this detail is not currently the default, and belongs to the
    // editable raw contact, then add the option to mark this detail as the
    // default.
    if (!detail.isDefault() && detail.getRawContactId().equals(mEditableRawContactId))
    {
      sLog.debug("Mark-as-default option to be displayed");
      contextMenuList.add(LongPressContextMenuItem.MARK_AS_DEFAULT);
    }

    // Add all the context menu items to the context menu, in the order
    // defined in the enum
    for (LongPressContextMenuItem longPressContextMenuItem : contextMenuList)
    {
      Map<String, String> map = new HashMap<String, String>();
      // Every item is formatted with the type string. Resources that have no placeholder just
      // ignore the extra argument.
      map.put(OPTION_NAME, mContactDetailsActivity.getString(longPressContextMenuItem.getMenuItemName(),
          detail.getTypeAsString(mContactUtils)));
      contextMenuStrings.add(map);
    }
    
    // Display the context menu
    builder.setAdapter(new SimpleAdapter(mContactDetailsActivity,
        contextMenuStrings, R.layout.my_phones_context_row,
        new String[] { OPTION_NAME }, new int[] { R.id.option_name }),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int position)
          {
            sLog.debug("user clicked on Contact details context item: " + position);

            // Perform the associated action when a context item is pressed
            LongPressContextMenuItem selectedLongPressContextMenuItem = contextMenuList.get(position);
            sLog.debug("corresponding to: " + selectedLongPressContextMenuItem);
            selectedLongPressContextMenuItem.onClickAction(mContactDetailsActivity,
                detail);
          }
        });

    builder.show();
  }

  /**
   * Caches child views in the parent's keyed tags to avoid repeated findViewById calls. The id
   * doubles as the tag key, which works because resource ids are valid tag keys. A null lookup
   * result is stored too, so it is searched again next time.
   */
  private View getCachedView(View parentView, int rid)
  {
    sLog.debug("getCachedView");
    View v = (View) parentView.getTag(rid);
    if (v == null)
    {
      v = parentView.findViewById(rid);
      parentView.setTag(rid, v);
    }
    return v;
  }

  private Resources getResources()
  {
    return mContactDetailsActivity.getResources();
  }

  private String getString(int resid, Object... formatArgs)
  {
    return mContactDetailsActivity.getString(resid, formatArgs);
  }
}
