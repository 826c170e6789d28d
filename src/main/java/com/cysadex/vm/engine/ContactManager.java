package com.cysadex.vm.engine;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.cysadex.cp.R;
import com.cysadex.vm.common.BrandedValues;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.common.Logger;

public class ContactManager
{
  // Source ID of the group that holds all contacts
  public static final String ALL_CONTACTS = "allcontacts";

  private static class RawContactStates {
    boolean mIsDeleted;
    boolean mIsDirty;
    String mSourceId;

    public String toString() {
      StringBuilder sb = new StringBuilder("Dirty: ");
      sb.append(mIsDirty);
      sb.append(", Deleted: ");
      sb.append(mIsDeleted);
      sb.append(", SourceID: ");
      sb.append(mSourceId);
      return sb.toString();
    }
  }

  private static final Logger sLog = new Logger("ContactManager");

  public synchronized void syncContacts(EngineContext ctxt, String accountName, CPContact [] contacts, long mboxId)
  {
    sLog.info("In syncContacts");

    // Get this users mailbox data, we are mainly interested in finding the max number of
    // contacts from the class of service record
    // Get the mailbox data using the mailbox id passed to us.
    Cursor cursor = ctxt.getDb().getMailboxData(mboxId);
    ContentValues mbx_data = DBUtils.cursorToContent(cursor);

    // Find out how many records we can store
    int maxContacts;
    boolean server_is_full = false;

    if (mbx_data != null)
    {
      // We have mailbox data which should mean we have a class of service
      // We use this number to decide if the server is full and we should delete
      // any contacts we are holding locally that are not on the server.

      sLog.debug("see if server is full");
      // getAsInteger returns an Integer, so a missing cos_max_num_contacts value fails here when
      // it is unboxed into the int.
      maxContacts = mbx_data.getAsInteger("cos_max_num_contacts");
      // The server counts as full once the number of contacts it sent reaches the class-of-service
      // maximum; deleteContact then removes locally edited contacts instead of holding them for
      // upload. If there is no mailbox data the flag stays false and maxContacts is never read.
      server_is_full = (contacts.length >= maxContacts);
    }

    ContentResolver resolver = ctxt.getContentResolver();
    BatchOperation batch = new BatchOperation(resolver);

    // Ensure the group already exists. It will have different titles
    // depending on whether the BRAND_NAME value is filled in, but it should
    // have a stable CP ID once it has been created.
    String groupTitle = ctxt.getString(R.string.contacts, ctxt.getString(R.string.BRAND_NAME));
    String groupId = ensureGroupExists(resolver, accountName, groupTitle, ALL_CONTACTS, batch);

    // The group insert in ensureGroupExists goes straight through the resolver, so groupId is
    // known before any contact row refers to it; this batch is executed to flush anything queued
    // on it before the contact batch starts.
    batch.execute();

    BatchOperation contactBatch = new BatchOperation(resolver);

    // Keep a count of the number of updates, additions and deletions:
    int numUpdates = 0;
    int numAdds = 0;
    int numProcessed = 0;

    // Loop through the new contacts and add or update as appropriate
    for (CPContact contact : contacts)
    {
      sLog.debug("update or insert contact");

      // See if the contact is already in the user's contacts list
      long rawContactId = lookupRawContact(resolver, contact.getUID());
      // The correlator for this mailbox must already exist; a missing work request manager for
      // mboxId fails here on every contact, including ones that are later updated directly.
      ContactCorrelator contact_correlator = ctxt.getMailboxManager().mWorkRequestManagers.get(mboxId)
                                                 .getContactCorrelator();

      // Zero is the "not found" value from lookupRawContact, so a contact with the same UID under
      // this account type is updated in place.
      if (rawContactId != 0)
      {
        // Update the existing contact with the new values
        sLog.debug("update contact");
        numUpdates += updateContact(resolver,
                                    contact,
                                    rawContactId,
                                    contactBatch,
                                    true,
                                    ctxt,
                                    mboxId);
        ++numProcessed;
      }
      else
      {
        sLog.debug("new contact - add or update");
        // A contact with no UID match may still pair with a local contact that has no source ID
        // yet; updating that one writes the server UID into it rather than creating a duplicate.
        CPContact other_contact = contact_correlator.findMatchingContact(contact);

        if (other_contact != null)
        {
          sLog.debug("fill-in UID for matching new contact");

          numUpdates += updateContact(resolver,
                                      contact,
                                      other_contact.getRawContactID(),
                                      contactBatch,
                                      true,
                                      ctxt,
                                      mboxId);

          // Removing the matched contact stops a second server contact from being paired with the
          // same local raw contact in this pass. This branch does not add to numProcessed.
          contact_correlator.removeContact(other_contact);
        }
        else
        {
          sLog.debug("add new contact");

          // This is a totally new contact. Add it to the device's contacts list
          addContact(accountName, contact, groupId, contactBatch, true);
          ++numAdds;
          ++numProcessed;
        }
      }

      // The size is checked after each contact, and one contact can queue several operations, so a
      // flushed batch can be a little over 500 operations.
      if (contactBatch.size() >= 500)
      {
        sLog.debug("execute 500 updates");

        // Too many operations can cause the transaction to fail, so commit
        // after 500 have accumulated
        contactBatch.execute();
      }
    }

    // Add/update any remaining records
    contactBatch.execute();

    // It is now time to synchronise the server and the device, so here we
    // need to search for and delete any contacts that the user currently has
    // and the server does not.
    //
    // Start by getting a list of all the raw contacts (IDs and sourceids) that
    // tie to the defined account and type.
    Cursor result_cursor = null;
    int numDeletions = 0;

    // Construct the URI to fetch all raw contacts.
    Uri content_uri = ContactsContract.RawContacts.CONTENT_URI;
    // Only raw contacts of this app's account name and type are considered, so contacts from other
    // accounts are never deleted here.
    content_uri = content_uri.buildUpon()
             .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
             .appendQueryParameter(RawContacts.ACCOUNT_TYPE, BrandedValues.getAccountType())
             .build();

    try
    {
      result_cursor = resolver.query(content_uri,
                            new String [] {
                               RawContacts._ID,
                               RawContacts.SOURCE_ID
                            },
                            null,
                            null,
                            null);

      // Loop over the queried contacts and see if we need to do anything with
      // them.
      BatchOperation deleteBatch = new BatchOperation(resolver);
      // A null cursor skips the deletion pass entirely; the finally block then only logs it.
      while ((result_cursor != null) && (result_cursor.moveToNext()))
      {
        sLog.verbose("check contact to delete");
        // Get the sourceid
        String source_id = result_cursor.getString(result_cursor.getColumnIndex(RawContacts.SOURCE_ID));

        // Look through our current contact list and see if this contact is
        // still on there. If it's not on there then it needs to be deleted
        // (as it's been removed from the server).
        boolean missing_from_server = true;

        for (CPContact cpc : contacts)
        {
          // A match means the local raw contact is still on the server, so the flag is cleared;
          // missing_from_server left true triggers deletion. Raw contacts with a null SOURCE_ID
          // never match and are always passed to deleteContact.
          if (cpc.getUID().equals(source_id))
          {
            missing_from_server = false;
            break;
          }
        }

        if (missing_from_server)
        {
          // Not found it, get the RawContact's ID so that we can delete it.
          long rawContactId = result_cursor.getLong(result_cursor.getColumnIndex(RawContacts._ID));

          // Delete the contact
          sLog.debug("delete contact");
          // deleteContact returns 1 when it queues a delete and 0 when it asks the server for an
          // update, so numDeletions counts only real or marked deletions.
          numDeletions += deleteContact(resolver,
                                        rawContactId,
                                        deleteBatch,
                                        true,
                                        ctxt,
                                        mboxId,
                                        server_is_full);
          ++numProcessed;
        }

        // The same 500-operation flush as the update loop, so a large deletion set does not build
        // one oversized transaction.
        if (deleteBatch.size() >= 500)
        {
          sLog.debug("execute 500 deletes");

          // Too many operations can cause the transaction to fail, so commit
          // after 500 have accumulated
          deleteBatch.execute();
        }
      }

      // Delete any remaining records
      deleteBatch.execute();
      sLog.info("Processed " + numProcessed + ", added " + numAdds +
                ", updated " + numUpdates + ", deleted " + numDeletions +
                " contacts");
    }
    finally
    {
      if (result_cursor != null)
      {
        result_cursor.close();
      }
      else
      {
        sLog.warn("Null cursor");
      }
    }
  }

  /**
   * Find group id
   */
  public static String findGroup(ContentResolver resolver,
                                 String accountName,
                                 String sourceID)
  {
    sLog.debug("findGroup");
    String accountType = BrandedValues.getAccountType();

    Cursor cursor = null;
    String foundGroupId = null;

    try
    {
      Uri uri = Groups.CONTENT_URI;

      // ANDROID_FRAMEWORK_REVIEW
      // Perhaps filter this further by looking for 'autoadd <> 1'
      // Also perhaps filter by title.
      String query = Groups.ACCOUNT_TYPE + "=? AND " +
                     Groups.ACCOUNT_NAME + "=? AND " +
                     Groups.SOURCE_ID + "=?";

      String [] queryValues = {accountType,
                               accountName,
                               sourceID};

      cursor = resolver.query(uri,
                              new String[] { Groups._ID },
                              query,
                              queryValues,
                              null);

      if (cursor != null)
      {
        sLog.debug("got group query result");

        // Duplicate groups are tolerated: every row is read and the last one wins, so the order of
        // the result decides which ID is returned.
        if (cursor.getCount() > 1)
        {
          sLog.warn("multiple matching groups");
        }

        while (cursor.moveToNext())
        {
          // Take the last group found.
          sLog.debug("found group");
          foundGroupId = cursor.getString(0);
        }
      }
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
      else
      {
        sLog.warn("Null cursor");
      }
    }

    // Returns null when no group matches or the query gives no cursor.
    return foundGroupId;
  }

  /**
   * Ensure group exists by inserting a new group for an account name, if there isn't one already
   *
   * @param resolver a content resolver for making the local call
   * @param accountName the account name to use for the group
   * @return the ID of the group (new or existing)
   */
  private static String ensureGroupExists(ContentResolver resolver,
                                          String accountName,
                                          String title,
                                          String sourceID,
                                          BatchOperation batch)
  {
    sLog.debug("ensureGroupExists");

    String accountType = BrandedValues.getAccountType();
    String foundGroupId = findGroup(resolver, accountName, sourceID);

    // An empty or null result means no group exists yet. The insert runs at once, not through the
    // batch, so the new ID can be returned to the caller.
    if (TextUtils.isEmpty(foundGroupId))
    {
      // We didn't find the group. We must need to create it.
      sLog.debug("add group " + title + " with CP ID " + sourceID);
      // The sync-adapter parameter is set to true, so the provider treats this group as written by
      // the sync adapter.
      final Uri uri = ContactOperations.addCallerIsSyncAdapterParameter(Groups.CONTENT_URI, true);
      final ContentValues values = new ContentValues();
      values.put(Groups.ACCOUNT_TYPE, accountType);
      values.put(Groups.ACCOUNT_NAME, accountName);
      values.put(Groups.TITLE, title);
      values.put(Groups.SOURCE_ID, sourceID);
      values.put(Groups.GROUP_VISIBLE, 1);
      final Uri newGroupUri = resolver.insert(uri, values);
      // The last path segment of the inserted group URI is its row ID as a string, for example
      // "17" from ".../groups/17".
      foundGroupId = newGroupUri.getLastPathSegment();
    }

    return foundGroupId;
  }

  /**
   * Add a new entry to the device's contact database
   * @param accountName The CommPortal username
   * @param contact The contact to add
   * @param groupId The group to add the contact too
   * @param batch A batch of operations to perform the DB add
   */
  public static void addContact(String accountName,
                                CPContact contact,
                                String groupId,
                                BatchOperation batch,
                                boolean isSyncOperation)
  {
    // Put together a contact add operation
    sLog.info("add contact to DB: ", contact.toFullString());
    // This constructor takes the server UID, so the new raw contact is created with that source
    // ID; later syncs find it again through lookupRawContact.
    ContactOperations contactOp = new ContactOperations(contact.getUID(), accountName, batch, isSyncOperation);

    contactOp.addName(contact.getGivenName(), contact.getFamilyName());
    contactOp.addNickname(contact.getNickname());
    contactOp.addGroupMembership(groupId);
    contactOp.addJobAndOrg(contact.getJobTitle(), contact.getOrganization());

    // Only one phone and one email can be primary. The preferred values are matched exactly and
    // case-sensitively against "Home", "Work", "Cell", "Fax", "Other", "Email1" and "Email2";
    // anything else marks none as primary.
    boolean home_is_super = "Home".equals(contact.getPreferredPhone());
    boolean work_is_super = "Work".equals(contact.getPreferredPhone());
    boolean cell_is_super = "Cell".equals(contact.getPreferredPhone());
    boolean fax_is_super = "Fax".equals(contact.getPreferredPhone());
    boolean other_is_super = "Other".equals(contact.getPreferredPhone());
    boolean email1_is_super = "Email1".equals(contact.getPreferredEmail());
    boolean email2_is_super = "Email2".equals(contact.getPreferredEmail());

    contactOp.addPhone(contact.getHomePhone(), Phone.TYPE_HOME, home_is_super);
    contactOp.addPhone(contact.getWorkPhone(), Phone.TYPE_WORK, work_is_super);
    contactOp.addPhone(contact.getCellPhone(), Phone.TYPE_MOBILE, cell_is_super);
    // The server fax number is stored as a work fax, and updateContact only recognises
    // TYPE_FAX_WORK, so both places must keep the same type.
    contactOp.addPhone(contact.getFax(), Phone.TYPE_FAX_WORK, fax_is_super);
    contactOp.addPhone(contact.getOtherPhone(), Phone.TYPE_OTHER, other_is_super);
    contactOp.addSMS(contact.getSMS());
    // Email1 is stored as a work address and Email2 as other; updateContact tells the two apart by
    // these types alone.
    contactOp.addEmail(contact.getEmail1(), Email.TYPE_WORK, email1_is_super);
    contactOp.addEmail(contact.getEmail2(), Email.TYPE_OTHER, email2_is_super);
    contactOp.addAddress(contact.getHomeAddress(), StructuredPostal.TYPE_HOME);
    contactOp.addAddress(contact.getWorkAddress(), StructuredPostal.TYPE_WORK);
  }

  /**
   * Mark a contact as deleted or delete it.  If we're driven locally (i.e. UI-driven) then
   * just update the row to pending a server update.  Otherwise, delete the associated rows
   * for realsies.
   * @param cpContentResolver A content resolver to query the CP database
   * @param rawContactId The ID of the entry on the device's contact database
   * @param batchOperation A batch of operations to perform
   * @param syncOperation Whether the change is driven by a sync operation (false if UI driven)
   */
  public static int deleteContact(ContentResolver cpContentResolver,
                              long rawContactId,
                              BatchOperation batchOperation,
                              boolean syncOperation,
                              EngineContext ctxt,
                              long mboxId,
                              boolean serverIsFull)
  {
    sLog.debug("deleteContact");

    Cursor cursor = null;
    // Starts at 1 as if a delete is queued; it becomes 0 only when the contact is kept and the
    // server is asked for an update.
    int updates_to_server = 1;

    try
    {
      // Query for contact details
      cursor = cpContentResolver.query(ContactsContract.Data.CONTENT_URI,
                                       ContactsDataQuery.PROJECTION,
                                       ContactsContract.Data.RAW_CONTACT_ID + "=?",
                                       new String[] {String.valueOf(rawContactId)},
                                       null);

      // Lookup the dirty flag and deleted flag for the raw contact.
      RawContactStates states = lookupRawContactStates(cpContentResolver,
                                                       rawContactId);

      // If we're driven by sync operations, we can delete the contact.  But if we're
      // driven locally (e.g. we're driven by the UI changing), then we need to be a little
      // more subtle.  In this case, we just mark the contact (via the RawContact's
      // fields) for deletion by the next sync operation.  After the next sync operation, we
      // check if we previously set the RawContact to be deleted and actually delete it.
      boolean can_delete_locally = false;

      // The checks below run in order, and any one of them is enough to allow the delete. A
      // UI-driven call always deletes, but without the sync-adapter parameter, so the provider
      // only marks the row as deleted for the next sync.
      if (!syncOperation)
      {
        sLog.debug("this is a UI driven change");
        can_delete_locally = true;
      }

      // During a sync a contact with no local changes is simply removed, since the server no
      // longer has it.
      if (!can_delete_locally && !states.mIsDirty)
      {
        sLog.debug("no local changes - safe to delete");
        can_delete_locally = true;
      }

      // A contact the UI has already marked as deleted is now removed for good.
      if (!can_delete_locally && states.mIsDeleted)
      {
        sLog.debug("already marked as deleted by UI - complete deletion");
        can_delete_locally = true;
      }

      // A local edit of a contact that already has a server source ID is still deleted, because
      // the server has removed that contact.
      if (!can_delete_locally && !TextUtils.isEmpty(states.mSourceId))
      {
        sLog.debug("need to delete a locally edited contact");
        can_delete_locally = true;
      }

      // What is left is a dirty contact with no source ID, meaning an edit that has not reached
      // the server yet. It is kept unless the server is full, since then it could not be uploaded
      // anyway.
      if (!can_delete_locally && serverIsFull)
      {
        // The server is full, so set up a request to tell the user
        // the next time they start the activity, then delete anyway
        sLog.warn("delete local contact " + rawContactId + " as the server is full");
        // The same preference name is used both as the file and as the key. The flag is saved with
        // commit before the delete is queued, so the user is told on the next start even if the
        // batch later fails.
        SharedPreferences prefs = ctxt.getSharedPreferences(BrandedValues.getPreferencesContactDeleted(),
                                                              Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BrandedValues.getPreferencesContactDeleted(), true);
        editor.commit();
        can_delete_locally = true;
      }

      if (can_delete_locally)
      {
        sLog.info("delete (or mark as) contact for ID " + rawContactId);
        Uri rawContactUri = ContactOperations.addCallerIsSyncAdapterParameter(
          ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), syncOperation);

        // Yield is allowed so that a large batch of deletes can let other provider work run
        // between operations.
        batchOperation.add(ContentProviderOperation.newDelete(rawContactUri)
         .withYieldAllowed(true).build());
      }
      else
      {
        sLog.info("Send update to server");
        // The contact is kept and the mailbox manager is kicked to send the local change to the
        // server; the number is passed through as it stands.
        ctxt.getMailboxManager().kick(mboxId,
                WorkRequestManager.KICK_SEND_CONTACTS | WorkRequestManager.KICK_WAKE_COMET);
        updates_to_server = 0;
      }
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
      else
      {
        sLog.warn("Null cursor");
      }
    }

    return updates_to_server;
  }

  /**
   * Queues a group delete and adds the sync-adapter parameter only when syncOperation is true, the
   * same way contact deletes are handled.
   */
  private static void deleteGroup(long groupId,
                            BatchOperation batchOperation,
                            boolean syncOperation)
  {
    sLog.debug("In deleteGroup for ID" + groupId);
    Uri groupUri = ContentUris.withAppendedId(
          Groups.CONTENT_URI, groupId);
    groupUri = ContactOperations.addCallerIsSyncAdapterParameter(groupUri, syncOperation);

    batchOperation.add(ContentProviderOperation.newDelete(groupUri)
        .withYieldAllowed(true).build());
  }

  /**
   * Update a contact on the device's database.
   * @param resolver A content resolver to query the CP database
   * @param cpContact The entry received from CP that we want to add to the device's contacts
   * @param rawContactId The raw contact ID we want to update
   * @param batchOperation A batch of operations to perform
   * @param syncOperation Whether the change is driven by a sync operation (false if UI driven)
   */
  public static int updateContact(ContentResolver resolver, CPContact cpContact,
                              long rawContactId,
                              BatchOperation batchOperation,
                              boolean syncOperation,
                              EngineContext ctxt,
                              long mboxId)
  {
    sLog.debug("updateContact");

    String rawContactIdString = String.valueOf(rawContactId);
    Cursor cursor = null;
    Cursor rawContactCursor = null;

    boolean home_is_super = "Home".equals(cpContact.getPreferredPhone());
    boolean work_is_super = "Work".equals(cpContact.getPreferredPhone());
    boolean cell_is_super = "Cell".equals(cpContact.getPreferredPhone());
    boolean fax_is_super = "Fax".equals(cpContact.getPreferredPhone());
    boolean other_is_super = "Other".equals(cpContact.getPreferredPhone());
    boolean email1_is_super = "Email1".equals(cpContact.getPreferredEmail());
    boolean email2_is_super = "Email2".equals(cpContact.getPreferredEmail());

    ContactOperations contact_op = new ContactOperations(rawContactId, batchOperation, syncOperation);

    try
    {
      // Look up the raw contact's current source ID
      rawContactCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                                        new String[] {RawContacts.SOURCE_ID},
                                        ContactsContract.RawContacts._ID + "=?",
                                        new String[] {rawContactIdString},
                                        null);

      Uri raw_contact_uri = null;

      // If the raw contact row is missing, raw_contact_uri stays null and is still passed to
      // cleanRawContact below during a sync. A null rawContactCursor fails here with a
      // NullPointerException.
      if (rawContactCursor.moveToFirst())
      {
        sLog.debug("found raw contact");
        String uid = rawContactCursor.getString(0);

        // Check that the raw contact UID is correct
        raw_contact_uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        // Writes the server UID into the raw contact when it differs from the stored source ID,
        // which is how a correlated contact gets linked to the server.
        contact_op.ensureUIDInDB(raw_contact_uri,
                                 uid,
                                 cpContact.getUID());
      }

      // Fetch other contact information for the contact
      cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                              ContactsDataQuery.PROJECTION,
                              ContactsContract.Data.RAW_CONTACT_ID + "=?",
                              new String[] {rawContactIdString},
                              null);

      // The contact can be updated if the change is UI driven, if it has no
      // local changes, or if it is equivalent to the server contact.
      CPContact current_contact = new CPContact(rawContactId, resolver);
      RawContactStates states = lookupRawContactStates(resolver, rawContactId);
      // The checks run in order. UI-driven edits are always applied; during a sync, local edits
      // are overwritten only if there are none or if the local contact already matches the server
      // one.
      boolean can_edit = !syncOperation;

      if (can_edit)
      {
        sLog.debug("this is a UI driven change");
      }

      if (!can_edit && !states.mIsDirty)
      {
        sLog.debug("no local changes - safe to update");
        can_edit = true;
      }

      if (!can_edit && current_contact.isEquivalentToServerContact(cpContact))
      {
        sLog.debug("equivalent - safe to update");
        can_edit = true;
      }

      if (can_edit)
      {
        sLog.debug("about to update contact to DB: ", cpContact.toFullString());
        // Update each field from the server contact.
        String nickname = null;
        String jobTitle = null;
        String company = null;
        String home_street = null;
        String home_postcode = null;
        String home_region = null;
        String home_city = null;
        String home_country = null;
        String work_street = null;
        String work_postcode = null;
        String work_region = null;
        String work_city = null;
        String work_country = null;
        String home = null;
        String work = null;
        String cell = null;
        String fax = null;
        String other = null;
        String sms = null;
        String email = null;
        String email2 = null;

        // Columns are indexes into ContactsDataQuery.PROJECTION
        while ((cursor != null) && (cursor.moveToNext()))
        {
          // Each column is read by its ContactsDataQuery name, whose value is its position in
          // ContactsDataQuery.PROJECTION.
          long id = cursor.getLong(ContactsDataQuery.COLUMN_ID);
          String mimetype = cursor.getString(ContactsDataQuery.COLUMN_MIMETYPE);
          Uri data_uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

          sLog.debug("process field with mime type " + mimetype);

          if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE))
          {
            // Name data is split across two fields, only update if any
            // change.
            String givenName = cursor.getString(ContactsDataQuery.COLUMN_GIVEN_NAME);
            String familyName = cursor.getString(ContactsDataQuery.COLUMN_FAMILY_NAME);

            contact_op.updateName(data_uri,
                                  givenName,
                                  familyName,
                                  cpContact.getGivenName(),
                                  cpContact.getFamilyName());
          }
          else if (mimetype.equals(Nickname.CONTENT_ITEM_TYPE))
          {
            nickname = cursor.getString(ContactsDataQuery.COLUMN_NICKNAME);

            contact_op.updateNickname(nickname,
                                      cpContact.getNickname(),
                                      data_uri);
          }
          else if (mimetype.equals(Organization.CONTENT_ITEM_TYPE))
          {
            jobTitle = cursor.getString(ContactsDataQuery.COLUMN_JOB_TITLE);
            company = cursor.getString(ContactsDataQuery.COLUMN_COMPANY);

            contact_op.updateJobAndOrg(jobTitle,
                                       cpContact.getJobTitle(),
                                       company,
                                       cpContact.getOrganization(),
                                       data_uri);
          }
          else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE))
          {
            // Phone data is split across a few fields, so update if any has
            // been changed
            int type = cursor.getInt(ContactsDataQuery.COLUMN_PHONE_TYPE);
            // The current primary flag is passed with the wanted one, so updatePhone can change
            // primary status even when the number is the same.
            int super_primary = cursor.getInt(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY);
            sLog.verbose("process phone with type " + type);

            // Phone types other than these five are left alone, and their presence does not stop
            // the missing-field adds below.
            if (type == Phone.TYPE_HOME)
            {
              home = cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);

              contact_op.updatePhone(home,
                                     cpContact.getHomePhone(),
                                     super_primary,
                                     home_is_super ? 1 : 0,
                                     type,
                                     data_uri);
            }
            else if (type == Phone.TYPE_WORK)
            {
              work = cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);

              contact_op.updatePhone(work,
                                     cpContact.getWorkPhone(),
                                     super_primary,
                                     work_is_super ? 1 : 0,
                                     type,
                                     data_uri);
            }
            else if (type == Phone.TYPE_MOBILE)
            {
              cell = cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);

              contact_op.updatePhone(cell,
                                     cpContact.getCellPhone(),
                                     super_primary,
                                     cell_is_super ? 1 : 0,
                                     type,
                                     data_uri);
            }
            else if (type == Phone.TYPE_FAX_WORK)
            {
              fax = cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);

              contact_op.updatePhone(fax,
                                     cpContact.getFax(),
                                     super_primary,
                                     fax_is_super ? 1 : 0,
                                     type,
                                     data_uri);
            }
            else if (type == Phone.TYPE_OTHER)
            {
              other = cursor.getString(ContactsDataQuery.COLUMN_PHONE_NUMBER);

              contact_op.updatePhone(other,
                                     cpContact.getOtherPhone(),
                                     super_primary,
                                     other_is_super ? 1 : 0,
                                     type,
                                     data_uri);
            }
          }
          else if (mimetype.equals(Note.CONTENT_ITEM_TYPE))
          {
            sms = cursor.getString(ContactsDataQuery.COLUMN_NOTE_SMS);

            contact_op.updateSMS(sms,
                                 cpContact.getSMS(),
                                 data_uri);
          }
          else if (mimetype.equals(Email.CONTENT_ITEM_TYPE))
          {
            // Email data is split across a few fields, so update if any has
            // been changed
            int type = cursor.getInt(ContactsDataQuery.COLUMN_EMAIL_TYPE);
            int super_primary = cursor.getInt(ContactsDataQuery.COLUMN_IS_SUPER_PRIMARY);
            sLog.verbose("process email with type " + type);

            // Only work and other emails link to Email1 and Email2; rows of any other type are
            // ignored.
            if (type == Email.TYPE_WORK)
            {
              email = cursor.getString(ContactsDataQuery.COLUMN_EMAIL_ADDRESS);

              contact_op.updateEmail(email,
                                     cpContact.getEmail1(),
                                     super_primary,
                                     email1_is_super ? 1 : 0,
                                     type,
                                     data_uri);
            }
            else if (type == Email.TYPE_OTHER)
            {
              email2 = cursor.getString(ContactsDataQuery.COLUMN_EMAIL_ADDRESS);

              contact_op.updateEmail(email2,
                                     cpContact.getEmail2(),
                                     super_primary,
                                     email2_is_super ? 1 : 0,
                                     type,
                                     data_uri);
            }
          }
          else if (mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE))
          {
            final int type = cursor.getInt(ContactsDataQuery.COLUMN_ADDRESS_TYPE);

            sLog.verbose("process address with type " + type);

            if (type == StructuredPostal.TYPE_HOME)
            {
              // Address parts come from the projection's address columns.
              home_street = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_STREET);
              home_postcode = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_POSTCODE);
              home_region = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_REGION);
              home_city = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_CITY);
              home_country = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_COUNTRY);

              contact_op.updateAddress(cpContact.getHomeAddress(),
                                       home_street,
                                       home_postcode,
                                       home_region,
                                       home_city,
                                       home_country,
                                       data_uri);
            }
            else if (type == StructuredPostal.TYPE_WORK)
            {
              work_street = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_STREET);
              work_postcode = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_POSTCODE);
              work_region = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_REGION);
              work_city = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_CITY);
              work_country = cursor.getString(ContactsDataQuery.COLUMN_ADDRESS_COUNTRY);

              contact_op.updateAddress(cpContact.getWorkAddress(),
                                       work_street,
                                       work_postcode,
                                       work_region,
                                       work_city,
                                       work_country,
                                       data_uri);
            }
          }
        }

        // If we're updating an existing contact, we need to add any other
        // details (eg. new phone numbers) that we haven't yet dealt with.
        if (home == null)
        {
          contact_op.addPhone(cpContact.getHomePhone(), Phone.TYPE_HOME, home_is_super);
        }

        if (work == null)
        {
          contact_op.addPhone(cpContact.getWorkPhone(), Phone.TYPE_WORK, work_is_super);
        }

        if (cell == null)
        {
          contact_op.addPhone(cpContact.getCellPhone(), Phone.TYPE_MOBILE, cell_is_super);
        }

        if (fax == null)
        {
          contact_op.addPhone(cpContact.getFax(), Phone.TYPE_FAX_WORK, fax_is_super);
        }

        if (other == null)
        {
          contact_op.addPhone(cpContact.getOtherPhone(), Phone.TYPE_OTHER, other_is_super);
        }

        if (email == null)
        {
          contact_op.addEmail(cpContact.getEmail1(), Email.TYPE_WORK, email1_is_super);
        }

        if (email2 == null)
        {
          contact_op.addEmail(cpContact.getEmail2(), Email.TYPE_OTHER, email2_is_super);
        }

        if (sms == null)
        {
          contact_op.addSMS(cpContact.getSMS());
        }

        if (nickname == null)
        {
          contact_op.addNickname(cpContact.getNickname());
        }

        // Job and organisation share one row, so the add happens only when neither part was seen.
        if (jobTitle == null && company == null)
        {
          contact_op.addJobAndOrg(cpContact.getJobTitle(), cpContact.getOrganization());
        }

        // An address is added only if no part of an existing address of that type was read.
        if (home_street == null && home_postcode == null
          && home_region == null && home_city == null
          && home_country == null)
        {
          contact_op.addAddress(cpContact.getHomeAddress(), StructuredPostal.TYPE_HOME);
        }

        if (work_street == null && work_postcode == null
             && work_region == null && work_city == null
             && work_country == null)
        {
          contact_op.addAddress(cpContact.getWorkAddress(), StructuredPostal.TYPE_WORK);
        }

        // Check if the raw contact needs 'cleaning', and if so, unset the pending delete
        // status (by setting pending delete to false) and unset the dirty status if
        // it was only dirty due to a pending delete and the raw contact is
        // up-to-date.
        if (syncOperation)
        {
          sLog.debug("clean raw contact " + rawContactId);
          contact_op.cleanRawContact(raw_contact_uri, states.mIsDirty);
        }
      }
      else
      {
        // The contact has changed locally since we last updated the server.
        // We can't update the contact to the server contact's value as it might be in the
        // middle of a sync.
        // Let the engine know that we've got locally altered contacts and let it
        // update the server contact (which should invoke another sync to cause the server
        // contact to get updated to this contact's value.  If we're lucky, this will cause the
        // contact to match up with the server contact that resulted from the previous
        // update and so will either delete the local contact (as the
        // contact's RawContact has the SOURCE ID set).  If we're not lucky, then the server
        // might barf back a modified version of the contact, in which case we'll have
        // conflicting contacts.
        sLog.info("Update server with local changes");
        // The server contact is not applied and the mailbox manager is kicked to upload the local
        // version instead. Unless cleanRawContact runs, contact_op has queued nothing, so this
        // path usually returns 0.
        ctxt.getMailboxManager().kick(mboxId,
                WorkRequestManager.KICK_SEND_CONTACTS | WorkRequestManager.KICK_WAKE_COMET);
      }
    }
    finally
    {
      if (rawContactCursor != null)
      {
        rawContactCursor.close();
      }
      else
      {
        sLog.warn("Null raw contact cursor");
      }

      if (cursor != null)
      {
        cursor.close();
      }
      else
      {
        sLog.warn("Null contact data cursor");
      }
    }

    if (contact_op.hasPendingUpdates())
    {
      sLog.info("updated contact to DB: ", cpContact.toFullString());
    }

    // Returns 1 when any operation was queued for this contact and 0 otherwise; syncContacts adds
    // this to its update count.
    return (contact_op.hasPendingUpdates()) ? 1 : 0;
  }

  /**
   * This is a diagnostic dump of one raw contact, its aggregated contact and its data rows, all
   * logged at warn level.
   */
  private static void logContact(ContentResolver resolver, Long rawContactId)
  {
    String[] contactProjection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.IN_VISIBLE_GROUP,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.LOOKUP_KEY };

    String[] rawContactProjection = {
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.DIRTY,
                ContactsContract.RawContacts.DELETED,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.AGGREGATION_MODE,
                ContactsContract.RawContacts.SYNC1,
                ContactsContract.RawContacts.SYNC2,
                ContactsContract.RawContacts.SYNC3,
                ContactsContract.RawContacts.SYNC4 };

    String[] dataProjection = {
                ContactsContract.Data._ID,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.IS_SUPER_PRIMARY,
                GroupMembership.GROUP_SOURCE_ID,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA4,
                ContactsContract.Data.DATA5,
                ContactsContract.Data.DATA6,
                ContactsContract.Data.DATA7,
                ContactsContract.Data.DATA8,
                ContactsContract.Data.DATA9,
                ContactsContract.Data.DATA10 };

    String contactId = null;
    Cursor cursor = null;

    sLog.warn("logContact: " + rawContactId);

    try
    {
      // The selection uses the data _ID column name to filter raw contacts by their own _ID; both
      // are the same "_id" column name.
      cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
          rawContactProjection,
          ContactsContract.Data._ID + "=?",
          new String[]{ String.valueOf(rawContactId)},
          null);

      if (cursor != null && cursor.moveToFirst())
      {
        sLog.warn("found raw contact: " + rawContactId);
        while (true)
        {
          StringBuilder sb = new StringBuilder();
          StringBuilder sb2 = new StringBuilder();

          for ( int i = 0 ; i < rawContactProjection.length ; i++ )
          {
            String column = rawContactProjection[i];
            int index = cursor.getColumnIndex(column);

            sb.append(column);
            sb.append(" ");

            sb2.append(cursor.getString(index));
            sb2.append(" ");

            if (column.equals(ContactsContract.RawContacts.CONTACT_ID))
            {
              contactId = cursor.getString(index);
            }
          }

          sLog.warn(sb.toString());
          sLog.warn(sb2.toString());
          sLog.warn("");

          if (!cursor.moveToNext())
          {
            break;
          }
        }
      }

      if (cursor != null)
      {
        cursor.close();
      }
      cursor = null;

      // If the raw contact was not found, contactId is still null and is passed as the selection
      // argument.
      cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
          contactProjection,
          ContactsContract.Contacts._ID + "=?",
          new String[]{ contactId },
          null);

      if (cursor != null && cursor.moveToFirst())
      {
        sLog.warn("found aggregated contact: " + contactId);
        while (true)
        {
          StringBuilder sb = new StringBuilder();
          StringBuilder sb2 = new StringBuilder();

          for ( int i = 0 ; i < contactProjection.length ; i++ )
          {
            String column = contactProjection[i];
            int index = cursor.getColumnIndex(column);

            sb.append(column);
            sb.append(" ");

            sb2.append(cursor.getString(index));
            sb2.append(" ");
          }

          sLog.warn(sb.toString());
          sLog.warn(sb2.toString());
          sLog.warn("");

          if (!cursor.moveToNext())
          {
            break;
          }
        }
      }

      if (cursor != null)
      {
        cursor.close();
      }
      cursor = null;

      cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                              dataProjection,
                              ContactsContract.Data.RAW_CONTACT_ID + "=?",
                              new String[]{ String.valueOf(rawContactId) },
                              null);

      if (cursor != null && cursor.moveToFirst())
      {
        sLog.warn("found data");

        StringBuilder sb = new StringBuilder();

        for ( int i = 0 ; i < dataProjection.length ; i++ )
        {
          sb.append(dataProjection[i]);
          sb.append(" ");
        }

        sLog.warn(sb.toString());

        while (true)
        {
          StringBuilder sb2 = new StringBuilder();

          for ( int i = 0 ; i < dataProjection.length ; i++ )
          {
            int index = cursor.getColumnIndex(dataProjection[i]);
            sb2.append(cursor.getString(index));
            sb2.append(" ");
          }

          sLog.warn(sb2.toString());
          sLog.warn("");

          if (!cursor.moveToNext())
          {
            break;
          }
        }
      }
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }

  private static void logGroups(ContentResolver resolver)
  {
    sLog.warn("logGroups");

    String[] groupProjection = {
              ContactsContract.Groups._ID,
              ContactsContract.Groups.ACCOUNT_NAME,
              ContactsContract.Groups.ACCOUNT_TYPE,
              ContactsContract.Groups.SOURCE_ID,
              ContactsContract.Groups.VERSION,
              ContactsContract.Groups.DIRTY,
              ContactsContract.Groups.TITLE,
              ContactsContract.Groups.SYSTEM_ID,
              ContactsContract.Groups.DELETED,
              ContactsContract.Groups.GROUP_VISIBLE,
              ContactsContract.Groups.SHOULD_SYNC,
              ContactsContract.Groups.SYNC1,
              ContactsContract.Groups.SYNC2,
              ContactsContract.Groups.SYNC3,
              ContactsContract.Groups.SYNC4 };

    Cursor cursor = null;

    try
    {
      cursor = resolver.query(ContactsContract.Groups.CONTENT_URI,
                              groupProjection, null, null, null);

      if (cursor != null && cursor.moveToFirst())
      {
        sLog.warn("found group");
        while (true)
        {
          StringBuilder sb = new StringBuilder();
          StringBuilder sb2 = new StringBuilder();

          for ( int i = 0 ; i < groupProjection.length ; i++ )
          {
            String column = groupProjection[i];
            int index = cursor.getColumnIndex(column);

            sb.append(column);
            sb.append(" ");

            sb2.append(cursor.getString(index));
            sb2.append(" ");
          }

          sLog.warn(sb.toString());
          sLog.warn(sb2.toString());
          sLog.warn("");

          if (!cursor.moveToNext())
          {
            break;
          }
        }
      }
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }


  /**
   * Attempt to lookup a RawContact ID on the device's contact base from a CP entry
   * @param resolver A ContentResolver to query the device's contact DB
   * @param cpUID The CP entry to check
   * @return The device's RawContact ID or 0 if not found
   */
  private static long lookupRawContact(ContentResolver resolver, String cpUID) {
    sLog.debug("lookupRawContact for UID: " + cpUID);
    final String accountType = BrandedValues.getAccountType();
    long rawContactId = 0;
    Cursor cursor = null;

    try
    {
      // Lookup the raw contact ID based on the CP UID
      String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "='" + accountType +
      "' AND " + ContactsContract.RawContacts.SOURCE_ID + "=?";

      cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
        new String[] { RawContacts._ID },
        selection,
        new String[] { cpUID },
        null);

      if ((cursor != null) && cursor.moveToFirst())
      {
        rawContactId = cursor.getLong(0);
        sLog.debug("found raw contact: " + rawContactId);
      }
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
      else
      {
        sLog.warn("Null cursor");
      }
    }

    return rawContactId;
  }

  /**
   * Lookup the states of the raw contact as a whole (rather than the data items).  In
   * particular, we want to know if the contact is dirty (i.e. we've modified it locally but
   * haven't updated the engine or server - or the server/engine has locally
   * modified the raw contact) and if it is 'deleted' - it has been marked
   * as pending delete.
   * @param resolver A ContentResolver to make the call to the database
   * @param rawContactId The ID of the RawContact we want to query (yes, not the contact
   *        itself).
   * @return A RawContactStates representing the contact's "dirty" and "deleted" states.
   */
  private static RawContactStates lookupRawContactStates(final ContentResolver resolver,
                                 final Long rawContactId)
  {
    final String[] projection = { ContactsContract.RawContacts.DIRTY, ContactsContract.RawContacts.DELETED,
                                  ContactsContract.RawContacts.SOURCE_ID };

    sLog.debug("lookupRawContactStates");
    Cursor cursor = null;
    final RawContactStates states = new RawContactStates();

    try
    {
      cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, projection,
         ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawContactId)}, null);

      // If the row is missing, every state stays false and the source ID stays null, which
      // deleteContact and updateContact read as clean. A null cursor fails here with a
      // NullPointerException.
      if (cursor.moveToFirst())
      {
        sLog.debug("found raw contact");
        // DIRTY and DELETED are stored as integers, and only the value 1 counts as set.
        states.mIsDirty = cursor.getInt(0) == 1;
        states.mIsDeleted = cursor.getInt(1) == 1;
        states.mSourceId = cursor.getString(2);
      }
    }
    finally
    {
      if (cursor != null)
      {
        sLog.debug("close cursor");
        cursor.close();
      }
    }

    sLog.verbose("raw contact states: " + states);
    return states;
  }
}
