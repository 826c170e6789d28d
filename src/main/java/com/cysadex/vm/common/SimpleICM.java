package com.cysadex.vm.common;

import android.text.TextUtils;

import com.cysadex.vm.engine.SIContactGroups;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the simplified incoming call management settings which are managed by this app.
 *
 * It provides the following features:
 *
 * 1. It wraps various elements of the MasterNarrative, Profiles, Rules, RuleSets, PersonalDestinations
 * and DestinationGroups data
 *
 * 2. It enforces validation rules - all data must be set correctly, and follow certain rules
 *
 * 3. JSONObject-based constructor - you supply the current data as a JSON object, and it all gets extracted
 * into the various elements
 *
 * 4. fetchConfig() - gives a JSON string representing all elements which need to be changed
 *
 * Some terminology first of all:
 *
 * Ruleset - a collection of rules
 *
 * Rule - specifies an action, such as ringing a destination, forwarding, rejecting or challenging the caller
 *
 * Personal destination - a telephone number, or this device
 *
 * Destination group - how ringing over several lines works. It lists the personal destinations to try, how long
 * to ring them and what to do if the call is busy/not answered
 *
 * A Contact Group tags callers as belonging to a group, like [ Unwanted Callers ] [ VIP Callers ]
 *
 * A Narrative conditionally activates a Profile.
 *
 * For Simple ICM, the settings are arranged like this:
 * If the active profile is "DoNotDisturb", use Profile "ECM Do Not Disturb"
 * If the active profile is "Forward", use Profile "ECM Forward All Calls"
 * Use Profile "ECM Available" (this is the default)
 *
 * The ECM Available profile has a set of If's, each one checks if a call is from a certain contact group
 * (or is anonymous), and loads a ruleset. Otherwise the ruleset for normal calls is loaded.
 *
 * The ruleset says what to do. A forwarding rule links to a personal destination or to a destination group.
 *
 */

public class SimpleICM
{

	// All the copy fields
	private transient SIContactGroups mContactGroups;
	private static Logger sLog = new Logger("SimpleICM");


	private static final String PROFILE_SIMPLE_ICM = "ProfileECMAvailable";
	private static final String PROFILE_DND = "ProfileECMDoNotDisturb";
	private static final String PROFILE_FORWARDING = "ProfileECMForwardAllCalls";
	private static final String PROFILE_ADVANCED_CALLERS = "ProfileECMAdvanced";
	private static final String PROFILE_HIDDEN = "ProfileECMHidden";

	private static final String RULESET_FORWARD = "RuleSetForward";
	private static final String RULESET_REJECT = "RuleSetRejectCall";
	private static final String RULESET_RING = "RuleSetRingPhones";
	private static final String RULESET_VOICEMAIL = "RuleSetVoicemail";
	private static final String RULESET_HIDDEN = "RuleSetHidden";

	private static final String RULE_SCREEN_CHALLENGE = "ChallengeRuleScreen";
	private static final String RULE_FORWARD = "ForwardingRuleForward";
	private static final String RULE_RING_FORWARD = "ForwardingRuleRing";
	private static final String RULE_FORWARD_HIDDEN = "ForwardingRuleHidden";

	private static final String CONTACT_GROUP_UNWANTED_TAG = "@EcmUnwantedCallers=true";
	private static final String CONTACT_GROUP_VIP_TAG = "@EcmVipCallers=true";

	private static final String DESTINATION_GROUP = "DestinationGroup";
	private static final String PERSONAL_DESTINATION_PHONES = "PersonalDestinationRing";
	private static final String PERSONAL_DESTINATION_FORWARD = "PersonalDestinationForward";


	/**
	 * Simple ICM has different profiles.
	 *
	 */

	public enum SimpleICMProfile
	{
		DEFAULT,		// Simple ICM checks the Who-calling and Contact Group status, and calls [N] number of phones
		DND,			// Sends calls to voicemail
		FORWARD			// Forwards all calls to the specified number
	}

	public SimpleICMProfile mProfile;

	public enum SimpleICMActionType
	{
		RING,
		VOICEMAIL,
		FORWARD,
		REJECT,
		NORMAL
	}

	public class SimpleICMAction
	{
		/**
		 * Type of action
		 */
		public SimpleICMActionType mType;

		/**
		 * For calls which are forwarded (not just re-rung), this is the number they are sent to.
		 */
		public String mDestination;

		/**
		 * An array, one bool for each ringer.
		 */
		public boolean[] mRingers;

		/**
		 * This type of call is challenged to see who's calling.
		 */
		public boolean mScreenFirst;

		// Internal name for this action, e.g. "vip"
		private transient String mInternalName;

		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			if (mInternalName != null)
			{
				sb.append(mInternalName+" ");
			}
			sb.append("Type "+mType);
			if (mScreenFirst)
			{
				sb.append(" screened");
			}
			if (mDestination != null)
			{
				sb.append(" Forward to "+mDestination);
			}
			if (mRingers != null)
			{
				sb.append(" rings ");
				for (boolean b:mRingers)
				{
					sb.append(b ? "y" : "n");
				}
			}
			return sb.toString();
		}

	}

	/**
	 * Simple-ICM has 4 sets of actions, depending on who's calling.
	 *
	 * 1. SimpleICM looks at the Contact Groups (phone numbers marked as VIP or Unwanted).
	 *
	 * 2. Calls where the caller is withheld have their own action.
	 */

	public SimpleICMAction mNormal;   		// Most callers. Rings [n] of your phones.
	public SimpleICMAction mVIP;			// A special group - a high chance that these are good callers
	public SimpleICMAction mUnwanted;		// These are (hopefully not) good callers
	public SimpleICMAction mWithheld;		// You can't see the caller

	public class SimpleICMPhoneNumber
	{
		public String mName;
		public String mNumber;

		public SimpleICMPhoneNumber()
		{
		}

		public SimpleICMPhoneNumber(String name, String number)
		{
			mName = name;
			mNumber = number;
		}

		public boolean equals(Object aThat)
		{
			if (aThat == null)
			{
				return false;
			}
			if (this == aThat)
			{
				return true;
			}
			SimpleICMPhoneNumber that = null;
			try
			{
				that = (SimpleICMPhoneNumber) aThat;
			}
			catch (ClassCastException cce)
			{
				return false;
			}
			if (that == null)
			{
				return false;
			}

			return TextUtils.equals(mName, that.mName) &&
				   TextUtils.equals(mNumber, that.mNumber);
		}

	}

	/**
	 * Put all our phone numbers here. SimpleICM creates a group of ringers;
	 * each person's calls are dished out according to the caller.
	 *
	 * So the array will have {"Home", "555-5432"}, {"Work", "555-1111"} and so on, and then
	 * the actions below have an array of who is actually rung.
	 */
	private static final int MAX_NUMBERS = 5;

	public SimpleICMPhoneNumber[] mNumbers;

	public String mForward;				// The forward all calls destination number
	public Integer mRingTimeout;			// How long new destinations ring for
	public boolean mForwardOnNoAnswer;	// If the destination (i.e. the set of ringers) doesn't answer, does it forward?
	public boolean mForwardOnBusy;		// If the destinations (the ringers) are all busy, does it forward?
	public boolean mBasic;				// Set when the advanced profile is present

	/**
	 * Class constructor. You need to pass the contact groups, which are used to
	 * identify the VIP and Unwanted groups.
	 *
	 * @param jsonObject The Narrative, Profiles, Rules and destinations as a JSON Object
	 * @param contactGroups The Contact Groups as an SIContactGroups object
	 */

	public SimpleICM(JSONObject jsonObject, SIContactGroups contactGroups)
	{
		mContactGroups = contactGroups;

		mNormal = new SimpleICMAction();
		mNormal.mType = SimpleICMActionType.RING;
		mNormal.mInternalName = "normal";

		if (jsonObject != null)
		{
			if (isSimpleICM(jsonObject))
			{
				String profileUsed = getActiveProfile(jsonObject);
				sLog.debug("Active SimpleICM profile is "+profileUsed);

				if (PROFILE_DND.equals(profileUsed))
				{
					mProfile = SimpleICMProfile.DND;
				}
				else if (PROFILE_FORWARDING.equals(profileUsed))
				{
					mProfile = SimpleICMProfile.FORWARD;
				}
				else
				{
					mProfile = SimpleICMProfile.DEFAULT;
				}

				// The forwarding number is shared by all profiles; its presentation name holds the forward-on-busy
				// and forward-on-no-answer flags

				JSONObject forwardDest = findPersonalDestinationForId(jsonObject, PERSONAL_DESTINATION_FORWARD);
				if (forwardDest != null)
				{
					String forwardNumber = getString(forwardDest, "Number.Number._");
					if (forwardNumber != null)
					{
						sLog.debug("Forwarding number is "+forwardNumber);
						mForward = forwardNumber;
						String presentationName = getString(forwardDest, "PresentationName._");
						// The presentation name stores the forwarding flags as its first two
						// characters: "1" in position 0 means forward on busy, "1" in position 1
						// means forward on no answer. For example "10OK" sets busy forwarding
						// only. A name shorter than two characters, or missing, throws here.
						mForwardOnBusy = presentationName.charAt(0)=='1';
						mForwardOnNoAnswer = presentationName.charAt(1)=='1';
					}
				}


				SimpleICMPhoneNumber tempNumbers[] = new SimpleICMPhoneNumber[MAX_NUMBERS];
				int index = 0;
				// Ringers are read as PersonalDestinationRing0, PersonalDestinationRing1 and so
				// on, stopping at the first gap. tempNumbers grows when more than MAX_NUMBERS
				// consecutive ringers are found.
				JSONObject ringer = null;
				do
				{
					ringer = findPersonalDestinationForId(jsonObject, PERSONAL_DESTINATION_PHONES+index);
					if (ringer != null)
					{
						String number = getString(ringer, "Number.Number._");
						String name = getString(ringer, "PresentationName._");
						if (index == tempNumbers.length)
						{
							tempNumbers = Arrays.copyOf(tempNumbers, index * 2);
						}
						tempNumbers[index] = new SimpleICMPhoneNumber(name, number);
						sLog.debug("Phone: "+name+" "+number);
						index++;
					}
				} while (ringer != null);
				// mNumbers stays null when no ringer is found, rather than becoming an empty
				// array.
				if (index > 0)
				{
					mNumbers = new SimpleICMPhoneNumber[index];
					for (int i = 0; i < index; i++)
					{
						mNumbers[i] = tempNumbers[i];
					}
				}

				// The Simple ICM profile is processed first, then the Advanced profile. An action which was already
				// set by an earlier profile becomes "normal".

				String profiles[] = { PROFILE_SIMPLE_ICM, PROFILE_ADVANCED_CALLERS };

				for (int p=0;p<profiles.length;p++)
				{
					String profileName = profiles[p];
					JSONObject profile = findById(jsonObject, "Profiles", profileName, null);

					if (profile != null)
					{
						sLog.debug("Processing profile "+profileName);

						// Assumes every profile found has an Action.Ifs array; a missing array
						// throws on length().
						JSONArray ifs = getArray(profile, "Action.Ifs");
						int numIf = ifs.length();
						for (int i=0;i<numIf;i++)
						{
							JSONObject anif = ifs.optJSONObject(i);
							String condition = getString(anif, "Condition._CLASS");
							String ruleSetId = getString(anif, "Action.RuleSetId._");
							SimpleICMActionType type = determineTypeFromRuleSetId(ruleSetId);
							SimpleICMAction processed = new SimpleICMAction();
							SimpleICMAction old = null;
							if ("ICM_IsAnonymousCall".equals(condition))
							{
								old = mWithheld;
								mWithheld = processed;
								mWithheld.mInternalName = "withheld";
							}
							else if ("ICM_InContactGroup".equals(condition))
							{
								// Contact groups are needed here whenever a contact group
								// condition is present; a null contactGroups throws at this point.
								JSONObject group = contactGroups.findGroupFromId(getString(anif, "Condition.ContactGroupId._"));
								if (group != null)
								{
									if (isVIPGroup(group))
									{
										old = mVIP;
										mVIP = processed;
										mVIP.mInternalName = "vip";
									}
									else if (isUnwantedCallersGroup(group))
									{
										old = mUnwanted;
										mUnwanted = processed;
										mUnwanted.mInternalName = "unwanted";
									}
								}
							}
							else			// Doesn't correspond to any of the well-known conditions. Must be the default (normal) one.
							{
								// Any condition that isn't anonymous or a contact group replaces
								// the normal action, even though one was created at the start of
								// the constructor.
								mNormal = processed;
								processed.mInternalName = "normal";
							}
							// An action that an earlier profile already set is marked NORMAL, so
							// the Advanced profile's settings are treated as overrides of the
							// normal action rather than as a separate type.
							if (old != null)		// Was there already an action (from a less advanced configuration)? If so, then it's "normal"
							{
								type = SimpleICMActionType.NORMAL;
							}
							setActionDetails(jsonObject, type, ruleSetId, processed);
						}

						// Seeing the Advanced profile at all sets mBasic; its Otherwise branch is
						// never read, so only the Simple ICM profile supplies the normal rule set.
						if (PROFILE_ADVANCED_CALLERS.equals(profileName))
						{
							mBasic = true;
						}
						else			// Otherwise flag the previously determined normal action
						{
							// The normal action's type comes from the Otherwise branch, which
							// overwrites whatever an earlier If may have set on mNormal.
							String ruleSetId = getString(profile, "Action.Otherwise.RuleSetId._");
							setActionDetails(jsonObject, determineTypeFromRuleSetId(ruleSetId), ruleSetId, mNormal);
						}

					}
				}
				// getInt gives 0, not null, when the parent object exists but the key is missing,
				// because optInt defaults to 0.
				mRingTimeout = getInt(jsonObject, "MasterNarrative.DefaultRingTimeout._");

			}

			// Any action which isn't configured gets a default

			if (mNormal == null)
			{
				sLog.debug("No normal action");
				mNormal = new SimpleICMAction();
				mNormal.mType = SimpleICMActionType.RING;
				mNormal.mInternalName = "normal";
			}
			if (mWithheld == null)
			{
				sLog.debug("No with-held action");
				mWithheld = new SimpleICMAction();
				// A withheld action with no settings of its own falls back to the normal
				// behaviour.
				mWithheld.mType = SimpleICMActionType.NORMAL;
				mWithheld.mInternalName = "withheld";
			}
			if (mVIP == null)
			{
				sLog.debug("No VIP action");
				mVIP = new SimpleICMAction();
				mVIP.mType = SimpleICMActionType.RING;
				mVIP.mInternalName = "vip";
			}
			if (mUnwanted == null)
			{
				sLog.debug("No unwanted action");
				mUnwanted = new SimpleICMAction();
				mUnwanted.mType = SimpleICMActionType.REJECT;
				mUnwanted.mInternalName = "unwanted";
			}
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Profile "+mProfile);
		if (mForward != null)
		{
			sb.append(", Global forward number "+mForward);
		}
		sb.append(", Normal: "+mNormal);
		if (mVIP != null)
		{
			sb.append(", VIP: "+mVIP);
		}
		if (mUnwanted != null)
		{
			sb.append(", Unwanted: "+mUnwanted);
		}
		if (mWithheld != null)
		{
			sb.append(", Withheld: "+mWithheld);
		}
		if (mNumbers != null)
		{
			for (int i=0;i<mNumbers.length;i++)
			{
				if (mNumbers[i] != null)
				{
					sb.append(", Number "+i+": "+mNumbers[i].mName+" "+mNumbers[i].mNumber);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Which phones are rung for this action? This sets the booleans to true if this phone will be rung.
	 *
	 * @param jsonObject The top level, i.e. Narrative, Rules, Destination Groups
	 * @param action The action we're working out
	 * @param actionName The name used to find the action's destination group
	 */
	private void setRingersForAction(JSONObject jsonObject, SimpleICMAction action, String actionName)
	{
		JSONObject ringers = findById(jsonObject, "DestinationGroups", DESTINATION_GROUP+"@"+actionName, null);
		if (ringers != null)
		{
			// Sized from mNumbers, so a destination group present without any ringers throws here
			// when mNumbers is null.
			action.mRingers = new boolean[mNumbers.length];
			for (int i=0;i<action.mRingers.length;i++)
			{
				// Ringer i is on when the group's Args contain a PersonalDestination whose id is
				// PersonalDestinationRing followed by i, matching the numbering used when writing
				// the group.
				action.mRingers[i] = findById(ringers, "Pattern.Pattern.Args", "PersonalDestinationRing"+i, "PersonalDestination") !=  null;
			}
		}
	}


	private JSONObject findById(JSONObject jsonObject, String s, String id, String key)
	{
		// A null key means matching on the "Id" field; each entry is compared using its key
		// followed by "._".
		if (key == null) key = "Id";
		JSONObject obj = null;
		JSONArray array = getArray(jsonObject, s);
		if (array != null)
		{
			int numProfiles = array.length();
			for (int i=0;i<numProfiles;i++)
			{
				JSONObject profile = array.optJSONObject(i);
				String profileId = getString(profile, key+"._");
				// Only the first match is returned; later entries with the same id are ignored.
				if (id.equals(profileId))
				{
					obj = profile;
					break;
				}
			}
		}
		return obj;
	}

	/**
	 * Determine what type of action is being performed, based on the rule set the action is in.
	 *
	 * @param ruleSetId The name of the rule set in charge of this action.
	 * @return An SimpleICMActionType describing how the action is run
	 */
	private SimpleICMActionType determineTypeFromRuleSetId(String ruleSetId)
	{
		SimpleICMActionType type = null;
		if (RULESET_VOICEMAIL.equals(ruleSetId))
		{
			type = SimpleICMActionType.VOICEMAIL;
		}
		else if (RULESET_REJECT.equals(ruleSetId))
		{
			type = SimpleICMActionType.REJECT;
		}
		else if (ruleSetId != null && ruleSetId.startsWith(RULESET_RING))
		{
			type = SimpleICMActionType.RING;

		}
		else if (ruleSetId != null && ruleSetId.startsWith(RULESET_FORWARD))	// May or may not have a destination set
		{
			type = SimpleICMActionType.FORWARD;
		}
		// Returns null for an unknown or missing rule set id, which leaves the action with a null
		// type.
		return type;
	}

	private void setActionDetails(JSONObject jsonObject, SimpleICMActionType type, String ruleSetId, SimpleICMAction action)
	{
		action.mType = type;

		// Find the personal destination, that is the forwarding destination. If one is specified.

		String actionName = action.mInternalName + ((type == SimpleICMActionType.NORMAL) ? "-normal" : "");

		JSONObject rule = findPersonalDestinationForId(jsonObject, PERSONAL_DESTINATION_FORWARD+"@"+actionName);
		if (rule != null)
		{
			action.mDestination = getString(rule, "Number.Number._");
		}

		setRingersForAction(jsonObject, action, actionName);

		// If there's a screening rule with this action's name, then it's screened

		rule = findById(jsonObject, "Rules", RULE_SCREEN_CHALLENGE+"@"+actionName, null);
		if (rule != null)
		{
			action.mScreenFirst = true;
		}
		sLog.debug("Action "+action);
	}

	/**
	 * We need to know which contact group is which. Matches based on the first service tag
	 *
	 * @param group A JSON group, containing a list of service tags. If a group is Unwanted callers, then it has @EcmUnwantedCallers=true
	 * @return Is this the Unwanted Callers group?
	 */
	private boolean isUnwantedCallersGroup(JSONObject group)
	{
		return isSpecificGroup(group, CONTACT_GROUP_UNWANTED_TAG);
	}

	private boolean isVIPGroup(JSONObject group)
	{
		return isSpecificGroup(group, CONTACT_GROUP_VIP_TAG);
	}

	private boolean isSpecificGroup(JSONObject group, String tagToMatch)
	{
		boolean isIt = false;
		if (group != null)
		{
			JSONArray tags = group.optJSONArray("ServiceTags");
			if (tags != null)
			{
				// Only the first service tag is checked, so a group carrying the wanted tag in any
				// later position isn't recognised.
				String tag = tags.optString(0);
				isIt = tagToMatch.equals(tag);
			}
		}
		return isIt;
	}

	/**
	 * Find a destination, in jsonObject
	 *
	 * @param jsonObject Contains a PersonalDestinations array
	 * @param id The id to find. E.g. "PersonalDestinationForward"
	 * @return The part which matches the id
	 */
	private JSONObject findPersonalDestinationForId(JSONObject jsonObject, String id)
	{
		return findById(jsonObject, "PersonalDestinations", id, null);
	}


	/**
	 * The active profile is the one loaded by the first If whose Condition.Value is true; null if
	 * none is true.
	 */
	private String getActiveProfile(JSONObject narrative)
	{
		String profile = null;
		JSONArray ifs = getArray(narrative, "MasterNarrative.Action.Ifs");
		// Throws if the narrative has no MasterNarrative.Action.Ifs array, since getArray then
		// returns null.
		int numIf = ifs.length();
		for (int i=0;i<numIf;i++)
		{
			JSONObject anif = ifs.optJSONObject(i);
			if (getBool(anif, "Condition.Value._"))
			{
				profile = getString(anif, "Action.ProfileId._");
				break;
			}
		}
		return profile;
	}

	/**
	 * Retrieve elements from the structure
	 *
	 * @param key A dotted path, e.g. MasterNarrative.DefaultRingTimeout._
	 * @return The requested value, or null if it can't be found
	 */
	static Integer getInt(JSONObject jsonObject, String key)
	{
		JSONObject obj = stepThroughStructure(jsonObject, key);
		return obj ==null ? null:obj.optInt(key.substring(key.lastIndexOf('.')+1));
	}

	static String getString(JSONObject jsonObject, String key)
	{
		JSONObject obj = stepThroughStructure(jsonObject, key);
		// Passing null as the fallback makes a missing key give null instead of an empty string.
		String value =obj ==null ? null:obj.optString(key.substring(key.lastIndexOf('.')+1), null);
		return value;
	}

	static JSONArray getArray(JSONObject jsonObject, String key)
	{
		JSONObject obj = stepThroughStructure(jsonObject, key);
		return obj ==null ? null:obj.optJSONArray(key.substring(key.lastIndexOf('.')+1));
	}

	static boolean getBool(JSONObject jsonObject, String key)
	{
		JSONObject obj = stepThroughStructure(jsonObject, key);
		return obj ==null ? false:obj.optBoolean(key.substring(key.lastIndexOf('.')+1));
	}


	static JSONObject stepThroughStructure(JSONObject jsonObject, String key)
	{
		String bits[] = key.split("\\.");
		// Stops one short of the end because the last part is the field name, read by the caller.
		// Once a step gives null, the remaining steps are skipped and null is returned.
		for (int i=0;i<bits.length-1;i++)
		{
			if (jsonObject != null)
			{
				jsonObject = jsonObject.optJSONObject(bits[i]);
			}
		}
		return jsonObject;
	}


	private boolean isSimpleICM(JSONObject jsonObject)
	{
		boolean simpleICM = false;
		String profile = getActiveProfile(jsonObject);
		// Only the three profiles this class writes count as Simple ICM; any other active profile
		// leaves all fields unset apart from the defaults.
		if ((PROFILE_SIMPLE_ICM.equals(profile)) ||
			(PROFILE_DND.equals(profile)) ||
			(PROFILE_FORWARDING.equals(profile)))
		{
			simpleICM = true;
		}

		return simpleICM;

	}


	/**
	 * Get a JSON set of fields and values, which represents this configuration
	 *
	 */
	public String fetchConfig() throws JSONException, SimpleICMError
	{
		// Do some checks before we start. Throws an exception if there's a problem

		validate();

		JSONObject topLevel = new JSONObject();

		// Here's the MasterNarrative, a single Choose statement. It chooses the DND profile, the forwarding profile or the Simple-ICM profile

		boolean dnd = mProfile == SimpleICMProfile.DND;
		boolean forwarding = mProfile == SimpleICMProfile.FORWARD;

		// The first two Ifs always have a false condition; only the third, always true, loads a
		// profile, chosen from mProfile. The Otherwise branch is only reached if that true If is
		// not honoured.
		JSONObject master = objectFromString(
			"{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[{\"Condition\":{\"Value\":{\"_\":false},\"_CLASS\":\"ICM_Value\"}," +
				"\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileRingYourPhone\"}},\"_CLASS\":\"ICM_ICMIf\"}," +
				"{\"Condition\":{\"Value\":{\"_\":false},\"_CLASS\":\"ICM_Value\"},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\"," +
				"\"ProfileId\":{\"_\":\"ProfileForward\"}},\"_CLASS\":\"ICM_ICMIf\"},{\"Condition\":{\"Value\":{\"_\":true}," +
				"\"_CLASS\":\"ICM_Value\"},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\"," +			// These two lines with the Choose-If are normal regardless of profile
				"\"ProfileId\":{\"_\":\""+
				(dnd ? PROFILE_DND : (forwarding ? PROFILE_FORWARDING : PROFILE_SIMPLE_ICM))+
				"\"}},\"_CLASS\":\"ICM_ICMIf\"}]," +		// Always has the Simple-ICM sections, regardless of the profile
			"\"Otherwise\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[" +
				"{\"Condition\":{\"ScheduleId\":{\"_\":\"schedulesSpecialDays\"},\"_CLASS\":\"ICM_InSchedule\"}," +
				"\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileNormal\"}}," +
				"\"_CLASS\":\"ICM_ICMIf\"}],\"Otherwise\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileNormal\"}}}},\"_CLASS\":\"ICM_MasterNarrative\"," +
			"\"Id\":{\"_\":\"\"}}");
		topLevel.put("MasterNarrative", master);

		// The ring timeout is written only when known; innerAddRingers falls back to 30000 for
		// each try when it is null.
		if (mRingTimeout != null)
		{
			JSONObject timeout = new JSONObject();
			timeout.put("_", mRingTimeout);
			master.put("DefaultRingTimeout", timeout);
		}
		sLog.verbose("MasterNarrative "+master);

		// The fixed base set of profiles, personal destinations, rule sets and rules. Simple-ICM adds its own
		// entries to these below.

		JSONObject profiles = objectFromString(
		"{\"Profiles\":[{\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetForward\"}},\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileForward\"},\"PresentationName\":{\"_\":\"Forward all calls\"}},"+
			"{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetNormal\"}}},\"_CLASS\":\"ICM_Profile\",\"SpeedNumber\":{\"_\":\"2\"},\"Id\":{\"_\":\"ProfileNormal\"},\"PresentationName\":{\"_\":\"Normal\"}},"+
			"{\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetRingYourPhone\"}},\"_CLASS\":\"ICM_Profile\",\"SpeedNumber\":{\"_\":\"1\"},\"Id\":{\"_\":\"ProfileRingYourPhone\"},\"PresentationName\":{\"_\":\"Ring your phone\"}},"+
			"{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[ ], \"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \"\" }}},\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileECMAvailable\"},\"PresentationName\":{\"_\": \"ECM Available\"}}],"+
			"\"PersonalDestinations\":[{\"Action\":{\"Args\":[{\"DistinctiveRing\":{\"Value\":{\"_\":\"STANDARD\"},\"_CLASS\":\"ICM_DistinctiveRing\"},\"_CLASS\":\"ICM_SetRingType\"},{\"_CLASS\":\"ICM_SetNoCallScreening\"}],"+
				"\"_CLASS\":\"ICM_ICMDo\"},\"_CLASS\":\"ICM_PersonalDestination\",\"Number\":{\"_CLASS\":\"ICM_ThisDevice\"},\"Id\":{\"_\":\"PersonalDestinationDefault\"},\"PresentationName\":{\"_\":\"My Phone\"}}],"+
			"\"RuleSets\" : [{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetNormal\"},\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}]},"+
			"{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetForward\"},\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleForward\"},{\"_\":\"ChallengeRuleDefault\"}]},"+
			"{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetRingYourPhone\"},\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}]}],"+
			"\"Rules\":[{\"Action\":{\"_CLASS\":\"ICM_RingbackDefault\"},\"_CLASS\":\"ICM_RingbackRule\",\"Id\":{\"_\":\"RingbackRuleDefault\"}},"+
			"{\"Action\":{\"_CLASS\":\"ICM_Allow\"},\"_CLASS\":\"ICM_RejectionRule\",\"Id\":{\"_\":\"RejectionRuleDefault\"}},"+
			"{\"Action\":{\"_CLASS\":\"ICM_Permit\"},\"_CLASS\":\"ICM_ChallengeRule\",\"Id\":{\"_\":\"ChallengeRuleDefault\"}},"+
			"{\"Action\":{\"RingTimeout\":{\"_\":0},\"_CLASS\":\"ICM_Destination\",\"VoicemailOnBusy\":{\"_\":true},\"VoicemailOnNoAnswer\":{\"_\":true},\"PersonalDestination\":{\"_\":\"PersonalDestinationDefault\"},\"ForwardingPermitted\":{\"_\":false}},"+
				"\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleDefault\"}},"+
			"{\"Action\":{\"_CLASS\":\"ICM_Voicemail\"},\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleForward\"}}]};");


		JSONArray profilesArray = profiles.optJSONArray("Profiles");
		// The base template always contains ProfileECMAvailable with an empty Ifs array and an
		// empty Otherwise rule set id, filled in below.
		JSONObject availableProfile = findById(profiles, "Profiles", PROFILE_SIMPLE_ICM, null);
		// Now the Choose structure

		JSONObject availableProfileAction = availableProfile.optJSONObject("Action");

		JSONArray mainIfs = availableProfileAction.optJSONArray("Ifs");	// Empty array


		// VIP, unwanted and withheld are added in this order, which sets the order the Ifs are
		// evaluated in.
		if (mVIP != null)
		{
			addIf(mainIfs, mVIP, "vip", profiles, CONTACT_GROUP_VIP_TAG);
		}
		if (mUnwanted != null)
		{
			addIf(mainIfs, mUnwanted, "unwanted", profiles, CONTACT_GROUP_UNWANTED_TAG);
		}
		if (mWithheld != null)
		{
			addIf(mainIfs, mWithheld, "withheld", profiles, null);
		}

		String normalRuleSet = determineActionRuleSet(mNormal, "normal", profiles);
		JSONObject otherwise = availableProfileAction.optJSONObject("Otherwise");
		JSONObject otherwiseRuleSet = otherwise.optJSONObject("RuleSetId");
		// The normal action becomes the Otherwise branch, used when no contact group or anonymous
		// If matches.
		otherwiseRuleSet.put("_", normalRuleSet);

		// The phones, always in this order. Also create a destination group ringing all of them, kept in a hidden profile

		if (mNumbers != null)
		{
			JSONArray personalDestinations = profiles.optJSONArray("PersonalDestinations");
			int index = 0;
			for (SimpleICMPhoneNumber phone : mNumbers)
			{
				// Null entries are skipped without using up an index, so destinations stay
				// numbered without gaps. Ringer arrays are indexed by position in mNumbers and
				// mapped to these numbers when the groups are written.
				if (phone != null)
				{
					personalDestinations.put(formatPersonalDestination(PERSONAL_DESTINATION_PHONES+index, phone.mNumber, phone.mName));
					sLog.debug("Personal destination "+phone.mName+" "+phone.mNumber);
					index++;
				}
			}

			// A group ringing every phone is added so each personal destination is referenced even
			// if no action rings it; it goes in a hidden profile.
			boolean ringers[] = new boolean[mNumbers.length];
			Arrays.fill(ringers, true);
			JSONObject ringerGroup = innerAddRingers("hidden", ringers, profiles);
			addToHiddenProfile(ringerGroup, "numbers", profiles);
		}

		// Now the DND and Forward profiles


		for (int i=0;i<2;i++)
		{
			boolean isDnd = i==0;
			JSONObject profileSettings = objectFromString("{\"_CLASS\":\"ICM_Profile\",\"PresentationName\":{\"_\": \""+(isDnd ? "ECM Do Not Disturb" : "ECM Forward All Calls")+"\"},"+
				"\"Id\":{\"_\" : \""+(isDnd ? PROFILE_DND : PROFILE_FORWARDING)+
				"\"},"+
				"\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \""+
					(isDnd ? RULESET_VOICEMAIL : (RULESET_FORWARD+"@forward"))+
				"\"}}}}");
			profilesArray.put(profileSettings);
			if (isDnd)
			{
				addVoicemailRuleSet(profiles);
			}
			else
			{
				addForwardingRuleSet(RULESET_FORWARD+"@forward", RULE_FORWARD+"@forward", "forward", "PersonalDestinationForward", profiles);
			}

			// For DND and Forward, pick up the "rejection" settings from the main profile and use them here.

			JSONObject profileAction = profileSettings.optJSONObject("Action");
			JSONArray profileIfs = profileAction.optJSONArray("Ifs");

			// Only Ifs that load the reject rule set are copied, so rejected callers are still
			// rejected under DND and Forward; all other Ifs are left to the profile's Otherwise.
			for (int j=0;j<mainIfs.length();j++)
			{
				JSONObject ifEntry = mainIfs.optJSONObject(j);
				String ruleSetId = getString(ifEntry, "Action.RuleSetId._");
				if (RULESET_REJECT.equals(ruleSetId))
				{
					profileIfs.put(ifEntry);
				}
			}
		}

		// The PersonalDestinationForward one is always added to the Personal Destinations. Its presentation name holds
		// the forward-on-busy and forward-on-no-answer flags.

		String forwardingPrefs = (mForwardOnBusy ? "1" : "0") + (mForwardOnNoAnswer ? "1" : "0") + "OK";
		// Added even when mForward is null, in which case it becomes a this-device destination.
		JSONObject fwdingDest = formatPersonalDestination("PersonalDestinationForward", mForward, forwardingPrefs);
		JSONArray personal = profiles.optJSONArray("PersonalDestinations");
		personal.put(fwdingDest);
		sLog.debug("Forwarding number "+mForward);
		addToHiddenProfile(fwdingDest, "forward", profiles);

		// Copy the built arrays into the returned structure, alongside the MasterNarrative

		String example[] = { "PersonalDestinations", "Rules", "RuleSets",	"Profiles", "DestinationGroups" };

		for (String item : example)
		{
			JSONArray arr = profiles.optJSONArray(item);
			if (arr != null)
			{
				topLevel.put(item, arr);
			}
		}
		sLog.verbose("Returning "+topLevel);

		return topLevel.toString();
	}

	/**
	 * Very short function to turn strings into JSON objects, with logging
	 *
	 * @param json The JSON text
	 * @return The parsed object, or null if the text isn't valid JSON
	 */
	private JSONObject objectFromString(String json)
	{
		JSONObject obj = null;
		try
		{
			obj = new JSONObject(json);
		}
		catch (JSONException je)
		{
			sLog.warn("Error in JSON "+json);
		}
		return obj;
	}

	private JSONObject formatPersonalDestination(String id, String number, String name)
	{
		String className = "ICM_ThisDevice";
		String numberSpecific = "";
		if (number != null)
		{
			className = "ICM_TelephoneNumber";
			// JSONObject.quote escapes the number so quotes or backslashes in it can't break the
			// JSON text.
			numberSpecific = ",\"Number\":{\"_\":"+JSONObject.quote(number)+"}";
		}

		// Okay, this personal destination is very fixed

		JSONObject det = objectFromString("{"+
			(name != null ? ( "\"PresentationName\":{ _ : "+JSONObject.quote(name)+"},"): "")+
			"\"_CLASS\":\"ICM_PersonalDestination\",\"Id\":{\"_\":\""+id+"\"},"+
			"\"Action\":{\"_CLASS\":\"ICM_ICMDo\",\"Id\":{\"_\":\"$Do"+id+"\"},\"Args\":["+
			"{\"_CLASS\":\"ICM_SetNoCallScreening\",\"Id\":{\"_\":\"$SetNoCallScreening"+id+"\"}}]},"+
			"\"Number\":{\"Id\":{\"_\":\"$TelephoneNumber"+id+"\"},\"_CLASS\":\""+className+"\""+numberSpecific+"}}");
		return det;
	}

	/**
	 * Adds an If to the Choose structure of the profile. The If loads the rule set for the action, on condition
	 * that the caller is in the given contact group, or that the caller is anonymous if no group is given.
	 * A "normal" action also gets a second If, with the suffix "-normal", which goes to voicemail.
	 *
	 * @param ifs The If array
	 * @param type The action to perform
	 * @param which The action's name, e.g. "vip"
	 * @param jsonObject Top-level JSON
	 * @param containingGroup The service tag of the contact group, or null for anonymous callers
	 */
	private void addIf(JSONArray ifs, SimpleICMAction type, String which, JSONObject jsonObject, String containingGroup)
	{
		// Find the ruleset id for normal/VIP/unwanted/withheld, and use that
		String ruleSetId = determineActionRuleSet(type, which, jsonObject);

		JSONObject anif = objectFromString("{\"_CLASS\":\"ICM_ICMIf\","+
			"\"Action\": {"+
				"\"_CLASS\":\"ICM_LoadRuleSet\","+
				"\"RuleSetId\":{\"_\":\""+ruleSetId+"\"}},"+
			"\"Condition\":"+
				(containingGroup != null ?
					("{\"_CLASS\":\"ICM_InContactGroup\",\"ContactGroupId\":{\"_\":\""+mContactGroups.findGroupIdByTag(containingGroup)+"\"}}") :
						"{\"_CLASS\":\"ICM_IsAnonymousCall\"}")+
			"}"+
		"}");
		ifs.put(anif);

		// A NORMAL action gets a second If under "which-normal" loading voicemail. Its type is
		// switched to VOICEMAIL only for the recursive call and put back afterwards, so it isn't
		// changed once this method returns.
		if (type.mType == SimpleICMActionType.NORMAL)
		{
			String name = which+"-normal";
			type.mType = SimpleICMActionType.VOICEMAIL;
			addIf(ifs, type, name, jsonObject, containingGroup);
			type.mType = SimpleICMActionType.NORMAL;
		}
	}

	private String determineActionRuleSet(SimpleICMAction type, String which, JSONObject jsonObject)
	{
		String ruleSetId = null;

		// A "normal" action takes the normal action's settings, overridden by its own
		SimpleICMAction myType = type;
		// A NORMAL action is built as a copy of mNormal with this action's destination, name and
		// ringers laid on top where set. The screening flag always comes from this action.
		if (type.mType == SimpleICMActionType.NORMAL)
		{
			myType = new SimpleICMAction();
			myType.mDestination = mNormal.mDestination;
			myType.mInternalName = mNormal.mInternalName;
			myType.mScreenFirst =  mNormal.mScreenFirst;
			myType.mRingers = mNormal.mRingers;
			myType.mType = mNormal.mType;
			if (type.mDestination != null)
			{
				myType.mDestination = type.mDestination;
			}
			if (type.mInternalName != null)
			{
				myType.mInternalName = type.mInternalName;
			}
			myType.mScreenFirst = type.mScreenFirst;
			if (type.mRingers != null)
			{
				myType.mRingers = type.mRingers;
			}
			// From here on type may be a copy, so changes below don't reach the caller's action.
			type = myType;
		}


		String destination = type.mDestination;
		String destName = PERSONAL_DESTINATION_FORWARD + "@" + which;

		// First create the ringers
		JSONObject ringersJSON = addRingers(which, type, jsonObject);

		// Is it a screening group?
		String screeningRuleName = RULE_SCREEN_CHALLENGE;
		boolean screened = type.mScreenFirst;
		if (screened)
		{
			screeningRuleName += "@" + which;
		}
		else
		{
			screeningRuleName = "ChallengeRuleDefault";
		}

		// Anything which isn't used by a ring rule set goes in a Hidden profile

		if (screened)
		{
			String screenName = RULE_SCREEN_CHALLENGE + "@"+ which;
			String screen = "{\"_CLASS\":\"ICM_ChallengeRule\","+
				"\"Id\":{\"_\":\""+ screenName+"\"},"+
				"\"Action\":{\"_CLASS\":\"ICM_AnnouncedCaller\"}}";
			JSONObject jsonScreen = addToArray(jsonObject, "Rules", screen);
			// Screening rules and ringer groups not used by a ring rule set are put in hidden
			// profiles so the elements stay referenced by some profile.
			if (type.mType != SimpleICMActionType.RING)
			{
				addToHiddenProfile(jsonScreen, which+"1", jsonObject);
			}
		}

		if ((ringersJSON != null) && (type.mType != SimpleICMActionType.RING))			// ...likewise with the ringer group
		{
			addToHiddenProfile(ringersJSON, which+"2", jsonObject);
		}

		// Setting up the guts, depending on what you want your call to do
		if (type.mType == SimpleICMActionType.RING)
		{
			ruleSetId = RULESET_RING +"@"+which;
			String forwardingRule;
			// With no ringer group, the ring rule set uses the default forwarding rule, which
			// rings this device.
			if (ringersJSON == null)
			{
				forwardingRule = "ForwardingRuleDefault";
			}
			else
			{
				forwardingRule = RULE_RING_FORWARD + "@" + which;
				String fwding = "{\"_CLASS\":\"ICM_ForwardingRule\","+
					"\"Id\":{\"_\":\""+ forwardingRule +"\"},"+
					"\"Action\":{\"_CLASS\":\"ICM_Group\",\"Id\":{\"_\":\"$Group@"+which+"\"},"+
					"\"DestinationGroup\":{\"_\":\""+getString(ringersJSON, "Id._")+"\"}"+
					"}}";
				addToArray(jsonObject, "Rules", fwding);
			}


			String ruleSet = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},"+
				"{\"_\":\"RejectionRuleDefault\"},{\"_\":\""+
				forwardingRule+"\"},{\"_\":\""+
				screeningRuleName+"\"}],\"Id\":{\"_\":\""+
				ruleSetId+
				"\"}}";
			addToArray(jsonObject, "RuleSets", ruleSet);
		}
		else if (type.mType == SimpleICMActionType.FORWARD)
		{
			ruleSetId = RULESET_FORWARD + "@"+which;
			// Uses the action's own destination when it has one, otherwise the shared
			// PersonalDestinationForward.
			addForwardingRuleSet(ruleSetId, RULE_FORWARD+"@"+which, which, destination != null ? destName : PERSONAL_DESTINATION_FORWARD, jsonObject);
		}
		else if (type.mType == SimpleICMActionType.VOICEMAIL)
		{
			addVoicemailRuleSet(jsonObject);

			ruleSetId = RULESET_VOICEMAIL;
		}
		else if (type.mType == SimpleICMActionType.REJECT)
		{
			ruleSetId = RULESET_REJECT;
			// The reject rule set and its rule are shared, so they are added only once however
			// many actions reject.
			if (!isRulesetPresent(ruleSetId, jsonObject))
			{
				String rejectRuleSet = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},"+
					"{\"_\":\"RejectionRuleReject\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":"+
					"\"ChallengeRuleDefault\"}],\"Id\":{\"_\":\""+ruleSetId+"\"}}";
				addToArray(jsonObject, "RuleSets", rejectRuleSet);

				// Reject the call with an announcement.

				String rejection = "{\"Action\":{\"_CLASS\":\"ICM_RejectAnnouncement\"},\"_CLASS\":\"ICM_RejectionRule\",\"Id\":{\"_\":\"RejectionRuleReject\"}}";
				addToArray(jsonObject, "Rules", rejection);
			}
		}
		else
		{
			sLog.debug("Unexpected type " +type.mType);
		}

		// A destination on a non-forwarding action is otherwise unused, so it is kept reachable
		// through a hidden profile.
		if (destination != null)
		{
			JSONObject fwdingDest = formatPersonalDestination(destName, destination, null);
			JSONArray personal = jsonObject.optJSONArray("PersonalDestinations");
			personal.put(fwdingDest);

			if (type.mType != SimpleICMActionType.FORWARD)
			{
				addToHiddenProfile(fwdingDest, which, jsonObject);
			}
		}

		return ruleSetId;
	}

	/**
	 * Adds a JSON snippet to an array within jsonObject.
	 *
	 * @param jsonObject The JSON structure
	 * @param key The array name, e.g. "Rules"
	 * @param item The JSON object as a textual string
	 * @return The JSON-ized translation of the object
	 */
	private JSONObject addToArray(JSONObject jsonObject, String key, String item)
	{
		JSONObject obj = objectFromString(item);
		JSONArray array = jsonObject.optJSONArray(key);
		// The array must already exist in jsonObject; a missing array throws here.
		array.put(obj);
		sLog.debug(key+" are now "+array);

		return obj;
	}

	/**
	 * Create a hidden profile, with its own rule set, which refers to the given element
	 *
	 * @param ruleSetSpecific The challenge rule, destination group or personal destination to refer to
	 * @param ruleSetSpecificSuffix Used to name the profile and the forwarding rule
	 * @param jsonObject Top-level JSON
	 */
	private void addToHiddenProfile(JSONObject ruleSetSpecific, String ruleSetSpecificSuffix, JSONObject jsonObject)
	{
		sLog.debug("Adding "+ruleSetSpecificSuffix+" with hidden data "+ruleSetSpecific);
		// This hides away a ruleset
		String ruleSetSpecificId = getString(ruleSetSpecific, "Id._");
		String hiddenRuleSet = RULESET_HIDDEN + "@"+ruleSetSpecificId;
		String ruleId = null;
		String ruleSetId = null;
		String elementType = ruleSetSpecific.optString("_CLASS");
		// A challenge rule goes in the challenge slot of the rule set, with the default forwarding
		// rule; anything else gets a new forwarding rule and the default challenge rule.
		if ("ICM_ChallengeRule".equals(elementType))
		{
			ruleId = "ForwardingRuleDefault";
			ruleSetId = ruleSetSpecificId;
		}
		else
		{
			ruleId = RULE_FORWARD_HIDDEN+"@"+ruleSetSpecificSuffix;
			ruleSetId = "ChallengeRuleDefault";

			String rule ="{\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"" + ruleId+"\"},"+
				"\"Action\":"+
					("ICM_DestinationGroup".equals(elementType) ?
						("{\"_CLASS\":\"ICM_Group\",\"Id\":{\"_\":\"$GroupHidden@"+ruleSetSpecificSuffix+"\"},"+
							"\"DestinationGroup\":{\"_\":\""+ruleSetSpecificId+"\"}}") :
						("{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$DestinationHidden@"+ruleSetSpecificSuffix+"\"},\"PersonalDestination\":"+
							"{\"_\":\""+ruleSetSpecificId+"\"}}"))+
				"}";
			addToArray(jsonObject, "Rules", rule);
		}

		String profile = "{\"_CLASS\":\"ICM_Profile\",\"PresentationName\":{\"_\": \"ECM hidden:"+ruleSetSpecificSuffix+"\"},\"Id\":{\"_\":\"" + PROFILE_HIDDEN +"@"+ruleSetSpecificId+"\"},"+
			"\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \""+hiddenRuleSet+"\"}}}}";
		addToArray(jsonObject, "Profiles", profile);
		String ruleSet = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},"+
			"{\"_\":\""+ruleId+"\"},{\"_\":\""+ruleSetId+"\"}],\"Id\":{\"_\":\""+hiddenRuleSet+"\"}}";
		addToArray(jsonObject, "RuleSets", ruleSet);
	}

	private JSONObject addRingers(String type, SimpleICMAction typeToRing, JSONObject jsonObject)
	{
		JSONObject ringers = null;
		if (typeToRing.mRingers != null)
		{
			ringers = innerAddRingers(type, typeToRing.mRingers, jsonObject);
		}
		return ringers;

	}


	/**
	 * The group rings every selected phone at once (ICM_Par), each for the ring timeout or 30000
	 * when none is set. The phone at position i of mNumbers is referred to as PersonalDestinationRing
	 * followed by its destination number, which skips null entries.
	 */
	private JSONObject innerAddRingers(String type, boolean whoToRing[], JSONObject jsonObject)
	{
		String id = DESTINATION_GROUP + "@" + type;
		JSONObject destinationGroupQueue = objectFromString("{\"_CLASS\":\"ICM_DestinationGroup\","+
			"\"Pattern\":{\"_CLASS\":\"ICM_Pattern\",\"Pattern\":{\"Args\":[],"+
				"\"_CLASS\":\"ICM_Par\"},"+
				"\"CommitType\":{\"Value\":{\"_\":\"explicit\"},"+
					"\"_CLASS\":\"ICM_DestinationCommitType\"}},"+
			"\"Id\":{\"_\":\""+
			id+
			"\"},"+
			"\"OnBusy\":"+
				ringerForward(mForwardOnBusy, "OnBusy", type)+","+
			"\"OnNoAnswer\":"+
				ringerForward(mForwardOnNoAnswer, "OnNoAnswer", type)+
			"}");


		JSONArray ringers = destinationGroupQueue.optJSONObject("Pattern").optJSONObject("Pattern").optJSONArray("Args");

		int destination = 0;
		for (int i=0;i<whoToRing.length;i++)
		{
			if (mNumbers[i] == null)
			{
				continue;
			}
			if (whoToRing[i])
			{
				String args =
					"{\"_CLASS\":\"ICM_ICMTry\",\"Duration\":{\"_\" : "+ (mRingTimeout != null ? mRingTimeout : 30000)+"},"+
					"\"StartDelay\":{\"_\":0},"+
					"\"PersonalDestination\":{\"_\":\""+PERSONAL_DESTINATION_PHONES+destination+"\"}"+
					",\"ForwardingPermitted\":{\"_\":false}}";
				ringers.put(objectFromString(args));
			}
			destination++;
		}
		JSONArray groups = jsonObject.optJSONArray("DestinationGroups");
		// The base template has no DestinationGroups array, so the first group creates it.
		if (groups == null)
		{
			groups = new JSONArray();
			try
			{
				jsonObject.put("DestinationGroups", groups);		// If there's no such group, then add it here
			}
			catch (JSONException e)
			{	// Can't happen
			}
		}
		groups.put(destinationGroupQueue);
		return destinationGroupQueue;
	}


	/**
	 * When forwarding is on, busy or no answer goes to PersonalDestinationForward with voicemail
	 * turned off; otherwise it goes to voicemail.
	 */
	private String ringerForward(boolean forward, String type, String reason)
	{
		String forwardStuff = null;
		if (forward)
		{
			forwardStuff = "{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$Destination"+type+"@"+reason+"\"},\"VoicemailOnBusy\":{\"_\":false},\"VoicemailOnNoAnswer\":{\"_\":false},\"ForwardingPermitted\":{\"_\":false},\"PersonalDestination\":"+
				"{\"_\":\"PersonalDestinationForward\"}}";
		}
		else
		{
			forwardStuff = "{\"_CLASS\":\"ICM_Voicemail\"}";
		}
		return forwardStuff;
	}


	private void addVoicemailRuleSet(JSONObject jsonObject)
	{
		String ruleSetId;
		// The voicemail rule set and its rule are shared and added only once.
		if (!isRulesetPresent(RULESET_VOICEMAIL, jsonObject))
		{
			ruleSetId = RULESET_VOICEMAIL;
			String ruleSet = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},"+
				"{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleVoicemail\"},{\"_\":\"ChallengeRuleDefault\"}],"+
					"\"Id\":{\"_\":\""+ruleSetId+"\"}}";
			addToArray(jsonObject, "RuleSets", ruleSet);


			// The forwarding rule which sends calls to voicemail

			String forward = "{\"Action\":{\"_CLASS\":\"ICM_Voicemail\"},\"_CLASS\":\"ICM_ForwardingRule\","+
				"\"Id\":{\"_\":\"ForwardingRuleVoicemail\"}}";
			addToArray(jsonObject, "Rules", forward);
		}
	}

	/**
	 * Adds a rule set which forwards calls, and its forwarding rule
	 *
	 * @param ruleSet The id of the rule set to add
	 * @param rule The id of the forwarding rule to add
	 * @param type e.g. "vip", "forward", etc
	 * @param destination The id of the personal destination to forward to
	 * @param jsonObject Top-level JSON
	 */
	private void addForwardingRuleSet(String ruleSet, String rule, String type, String destination, JSONObject jsonObject)
	{
		String ruleJson = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},"+
			"{\"_\":\""+ rule+"\"},{\"_\":\"ChallengeRuleDefault\"}],\"Id\":{\"_\":\"" + ruleSet +"\"}}";
		addToArray(jsonObject, "RuleSets", ruleJson);

		String forwarder = "{\"Action\":{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$Destination@"+type+"\"},"+
			"\"VoicemailOnBusy\":{\"_\":true},\"VoicemailOnNoAnswer\":{\"_\":true},\"ForwardingPermitted\":{\"_\":true},"+
			"\"PersonalDestination\":{\"_\":\""+
			destination+
			"\"}},\"_CLASS\":\"ICM_ForwardingRule\","+
			"\"Id\":{\"_\":\""+rule+"\"}}";
		addToArray(jsonObject, "Rules", forwarder);
	}

	private boolean isRulesetPresent(String ruleSetName, JSONObject jsonObject)
	{
		return isIdPresent("RuleSets", ruleSetName, jsonObject);
	}

	/**
	 * Stops at the first entry whose Id matches; entries that aren't objects are skipped.
	 */
	private boolean isIdPresent(String arrayName, String ruleSetName, JSONObject jsonObject)
	{
		boolean rulePresent = false;
		JSONArray array = jsonObject.optJSONArray(arrayName);
		if (array != null)
		{
			for (int i=0;!rulePresent && i<array.length();i++)
			{
				JSONObject child = array.optJSONObject(i);
				if (child != null)
				{
					String id = getString(child, "Id._");
					rulePresent = ruleSetName.equals(id);
				}
			}
		}
		return rulePresent;
	}

	public class SimpleICMError extends Throwable
	{
		SimpleICMErrorType mError;
		String mHint;

		SimpleICMError(SimpleICMErrorType type, String hint)
		{
			mError = type;
			mHint = hint;
		}

		public String toString()
		{
			return mError + " on "+mHint;
		}
	}

	enum SimpleICMErrorType
	{
		ERROR_MISSING_NORMAL,
		ERROR_REQUIRES_DESTINATION,
		ERROR_INVALID_TYPE,
		ERROR_INVALID_RINGERS,
		ERROR_MISSING_RINGER,
		ERROR_MISSING_DESTINATION

	}



	/**
	 * Check the data as it stands.
	 *
	 * If it's OK, just return. If it's in error, throw an error with exactly what went wrong.
	 * Apart from setting the actions' internal names, doesn't do anything else.
	 *
	 * Order in which things go wrong:
	 * 1. The validity of "normal". If normal doesn't exist, or if its type is "normal", then that's an error
	 *
	 * 2. The group actions, which can be "ring" "voicemail" or "forward". If there's no
	 * destination number for a forwarding action, and no global forwarding number, that's an error
	 *
	 * 3. The ringers must match the phone numbers, with at least one set (or be unset, in which case there's no
	 * specific ringers for this group)
	 *
	 * 4. Forwarding on busy, on no answer, or in the Forward profile needs a forwarding number
	 * @throws SimpleICMError Describes what's wrong with the setup. Also has an error type and a hint
	 *
	 */

	public void validate() throws SimpleICMError
	{
		if (mNormal != null)
		{
			mNormal.mInternalName = "normal";
		}
		if (mVIP != null)
		{
			mVIP.mInternalName = "vip";
		}
		if (mUnwanted != null)
		{
			mUnwanted.mInternalName = "unwanted";
		}
		if (mWithheld != null)
		{
			mWithheld.mInternalName = "withheld";
		}

		if (mNormal == null)
		{
			throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_NORMAL, "normal");
		}
		validateAction(mNormal);

		// Now all of them validate

		validateAction(mVIP);
		validateAction(mUnwanted);
		validateAction(mWithheld);

		// Phones are numbers too, so validate them

		if (mNumbers != null)
		{
			for (int i=0;i<mNumbers.length;i++)
			{
				if (mNumbers[i] != null)
				{
					validateNumber(mNumbers[i].mNumber, "numbers["+i+"].number");
				}
			}
		}

		// And the forwarding number, force-forward and busy-forward

		if (mForward != null)
		{
			validateNumber(mForward, "forward");
		}
		else if (mForwardOnBusy || mForwardOnNoAnswer || SimpleICMProfile.FORWARD.equals(mProfile))		// if we're in the Forward profile, we have to have a forwarding number. Otherwise, we need it when we forward.
		{
			String what = "profile";
			if (mForwardOnNoAnswer)
			{
				what = "forwardOnNoAnswer";
			}
			else if (mForwardOnBusy)
			{
				what = "forwardOnBusy";
			}
			throw new SimpleICMError(SimpleICMErrorType.ERROR_REQUIRES_DESTINATION, what);
		}
	}

	private void validateAction(SimpleICMAction action) throws SimpleICMError
	{
		if (action != null)
		{
			// Is it a valid type?

			if ((action.mType.equals(SimpleICMActionType.NORMAL)) && (action == mNormal))
			{
				throw new SimpleICMError(SimpleICMErrorType.ERROR_INVALID_TYPE, action.mInternalName+".type");
			}

			boolean validRinger = false;

			int numNumbers = (mNumbers == null) ? 0 : mNumbers.length;

			if (action.mRingers != null)
			{
				// A ringer array must have one entry per phone number and at least one entry set;
				// a null array means the action has no ringers of its own.
				if (action.mRingers.length != numNumbers)
				{
					throw new SimpleICMError(SimpleICMErrorType.ERROR_INVALID_RINGERS, action.mInternalName+".ringers");
				}

				// At least one needs to be set, otherwise it's not a valid profile.

				for (int i=0;!validRinger && i<action.mRingers.length;i++)
				{
					validRinger |= action.mRingers[i];
				}
				if (!validRinger)
				{
					throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_RINGER, action.mInternalName+".ringers");
				}
			}
			// A forwarding action needs its own destination or the shared forwarding number.
			if ((action.mType.equals(SimpleICMActionType.FORWARD)) && (mForward == null) && (action.mDestination == null))
			{
				throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_DESTINATION, action.mInternalName+".destination");
			}
			if (action.mDestination != null)
			{
				validateNumber(action.mDestination, action.mInternalName+".destination");
			}
		}
	}

	private void validateNumber(String number, String valueName)
	{
		// No checks are made on numbers yet
	}


}
