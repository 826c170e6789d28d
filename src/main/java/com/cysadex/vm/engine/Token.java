package com.cysadex.vm.engine;

import android.os.Build;
import android.provider.Settings;

import com.cysadex.cp.R;
import com.cysadex.vm.common.DeviceUUIDFactory;
import com.cysadex.vm.common.Logger;

import java.util.List;

/**
 * Object to identify a device
 */
public class Token
{
	private static final Logger sLog = new Logger("Token");

	private static Token mToken = null;

	private String mAppID;
	private String mUUID;
	private String mAndroidID;

	private String mManufacturer;
	private String mModel;
	private String mProduct;
	private String mDevice;
	private String mBranding;
	private String mBoard;
	private long mTime;
	private boolean mNew;

	private boolean mNewFormat;

	/**
	 * Generate from registration string e.g. "1:abc:1444903603"
	 *
	 * Cast back to the old format of just UUID if none of the new fields
	 * are set
	 *
	 * @param reg registration string
	 */
	public Token(String reg)
	{
		// Example "1:abc:1444903603" gives three parts: app ID "1", UUID "abc" and time
		// 1444903603. With two or fewer parts every field stays null and mTime stays 0.
		String[] parts = reg.split(":");

		mNewFormat = false;

		if (parts.length > 2)
		{
			mAppID = parts[0];

			// to support different formats, split the first part again
			String[] idParts = parts[1].split("\\|");

			// new format
			if (idParts.length == 8)
			{
				mNewFormat = true;
				mUUID = sanitize(idParts[0]);
				mAndroidID = sanitize(idParts[1]);
				mManufacturer = sanitize(idParts[2]);
				mModel = sanitize(idParts[3]);
				mProduct = sanitize(idParts[4]);
				mDevice = sanitize(idParts[5]);
				mBranding = sanitize(idParts[6]);
				mBoard = sanitize(idParts[7]);
			}
			// old format
			else
			{
				mUUID = parts[1];
			}

			// parseLong throws NumberFormatException if the last part is not a number.
			mTime = Long.parseLong(parts[parts.length - 1]); // Time is the
			                                                 // final field
		}

		sLog.info("Constructed token from registration: " + toString());
	}

	/**
	 * Generate from components
	 *
	 * @param id application ID
	 * @param uuid UUID of the app instance
	 * @param androidId Android ID (generated when the device first boots)
	 * @param manufacturer Manufacturer of the device (e.g. HTC)
	 * @param model Model of the device (e.g. ONE_M8)
	 * @param product Product name (made by manufacturer)
	 * @param dev Design name of the device (e.g. m8)
	 * @param brand Brand name (e.g. htc_m8wl)
	 * @param board Board name (e.g. m8)
	 */
	public Token(String id,
	             String uuid,
	             String androidId,
	             String manufacturer,
	             String model,
	             String product,
	             String dev,
	             String brand,
	             String board)
	{
		mNewFormat = true;
		// Tokens built from components are marked new, so newer() never orders them by time, and
		// mTime stays 0.
		mNew = true;
		mAppID = sanitize(id);
		mUUID = sanitize(uuid);
		mAndroidID = sanitize(androidId);
		mManufacturer = sanitize(manufacturer);
		mModel = sanitize(model);
		mProduct = sanitize(product);
		mDevice = sanitize(dev);
		mBranding = sanitize(brand);
		mBoard = sanitize(board);

		sLog.info("Created token from components: " + toString());
	}

	@Override
	public String toString()
	{
		// The output omits the app ID and time, so it is not the full registration string that the
		// parsing constructor reads.
		String out = (mUUID != null) ? mUUID : "";

		// only print the other fields if we're in the new format,
		// otherwise cast back to old token (i.e. just the UUID)
		if (mNewFormat)
		{
			out += "|";
			if (mAndroidID != null)
			{
				out += mAndroidID;
			}

			out +=  "|";
			if (mManufacturer != null)
			{
				out += mManufacturer;
			}

			out +=  "|";
			if (mModel != null)
			{
				out += mModel;
			}

			out +=  "|";
			if (mProduct != null)
			{
				out += mProduct;
			}

			out +=  "|";
			if (mDevice != null)
			{
				out += mDevice;
			}

			out +=  "|";
			if (mBranding != null)
			{
				out += mBranding;
			}

			out +=  "|";
			if (mBoard != null)
			{
				out += mBoard;
			}
		}

		sLog.verbose("toString " + out);
		return out;
	}

	private boolean matchUUID(Token candidate)
	{
		sLog.debug("Matching UUID for " + this.toString() + " against " + candidate.toString());
		boolean match = false;

		// A null or empty UUID never matches, so blank registrations cannot pair with each other.
		if ((mUUID != null) && (candidate.mUUID != null) && !"".equals(mUUID) &&
		    mUUID.equals(candidate.mUUID))
		{
			if ((mAppID != null) && (candidate.mAppID != null) && !"".equals(mAppID) &&
			    mAppID.equals(candidate.mAppID))
			{
				match = true;
			}
			else
			{
				sLog.debug("AppID doesn't match");
			}
		}
		else
		{
			sLog.debug("UUID doesn't match");
		}
		return match;
	}

	private boolean matchAndroidID(Token candidate)
	{
		sLog.debug("Matching AndroidID for " + this.toString() + " against " + candidate.toString());
		boolean match = false;

		// Android ID match
		if ((mAndroidID != null) && (candidate.mAndroidID != null) && !"".equals(mAndroidID) &&
		    mAndroidID.equals(candidate.mAndroidID))
		{
			if ((mAppID != null) && (candidate.mAppID != null) && !"".equals(mAppID) &&
			    mAppID.equals(candidate.mAppID))
			{
				// Generic token found
				if (mAndroidID.equals("9774d56d682e549c"))
				{
					sLog.info("Generic token found");
				}
				else
				{
					match = true;
				}
			}
			else
			{
				sLog.debug("App ID doesn't match");
			}
		}
		else
		{
			sLog.debug("Android ID doesn't match");
		}

		return match;
	}

	private boolean newer(Token candidate)
	{
		sLog.debug("Comparing age of token " + this.toString() + " against " + candidate.toString());
		boolean newer = false;

		// When either token is new, it returns false and the token chosen first is kept.
		if (!mNew && !candidate.mNew)
		{
			if (mTime > candidate.mTime)
			{
				newer = true;
			}
		}
		// Don't compare tokens that were newly created
		else
		{
			sLog.error("Comparing new tokens!");
		}
		return newer;
	}

	private boolean matchFingerprint(Token candidate)
	{
		sLog.debug("Matching fingerprint for " + this.toString() + " against " + candidate.toString());
		boolean match = false;

		boolean validApp =
		    ((mAppID != null) && (candidate.mAppID != null) && !"".equals(mAppID) && mAppID.equals(candidate.mAppID));

		// The count starts at 1 and drops to 0 only if the manufacturer matches, so a null or
		// differing manufacturer counts as one unequal field. Example: same manufacturer with a
		// different model and board gives 2, which still matches.
		int unequalFields = 1;

		if ((mManufacturer != null) && (candidate.mManufacturer != null) &&
		    mManufacturer.equals(candidate.mManufacturer))
		{
			unequalFields--;
		}

		if ((mModel == null) || (candidate.mModel == null) || !mModel.equals(candidate.mModel))
		{
			unequalFields++;
		}

		if ((mProduct == null) || (candidate.mProduct == null) || !mProduct.equals(candidate.mProduct))
		{
			unequalFields++;
		}

		if ((mDevice == null) || (candidate.mDevice == null) || !mDevice.equals(candidate.mDevice))
		{
			unequalFields++;
		}

		if ((mBranding == null) || (candidate.mBranding == null) || !mBranding.equals(candidate.mBranding))
		{
			unequalFields++;
		}

		if ((mBoard == null) || (candidate.mBoard == null) || !mBoard.equals(candidate.mBoard))
		{
			unequalFields++;
		}

		if (unequalFields > 2)
		{
			sLog.debug("Match failed");
		}
		else if (validApp)
		{
			match = true;
		}

		return match;
	}

	private String sanitize(String str)
	{
		// Null becomes an empty string. The ":" and "|" separators are stripped so that a field
		// cannot break the registration format.
		String out = "";

		if (str != null)
		{
			out = str.replaceAll(":", "");
			out = out.replaceAll("\\|", "");
		}

		return out;
	}

	/**
	 * Choose the token from the registration list that matches ours, matching
	 * on UUID as first attempt, then Android ID, then by hardware fingerprint.
	 * If matches are found get the token with the most recent timestamp.
	 *
	 * If a token is found then adopt the UUID to make sure it is set.
	 *
	 * @param ctx engine context
	 * @param regs list of available token registrations
	 */
	public static synchronized Token retrieve(EngineContext ctx, List<Token> regs)
	{
		Token token = null;

		// The device's own token is built once per process. After the first call it holds
		// whichever token was chosen last.
		if (mToken == null)
		{
			String brand = ctx.getBrandString(R.string.BRAND_APPLICATION_ID);
			String uuid = DeviceUUIDFactory.getOrGenerate(ctx);
			String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			mToken = new Token(brand, uuid, androidID, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT,
					Build.DEVICE, Build.BRAND, Build.BOARD);
			sLog.info("Token generated: " + mToken.toString());
		}

		sLog.info("Available token: " + mToken.toString());

		// Check for a UUID match first
		for (Token reg : regs)
		{
			if (reg.matchUUID(mToken))
			{
				sLog.info("Token with matching UUID found: " + reg.toString());
				// Within each pass the registration with the largest time wins. Later passes run
				// only if the earlier ones found nothing.
				if ((token == null) || reg.newer(token))
				{
					sLog.info("Choosing token: " + reg.toString());
					token = reg;
				}
			}
		}

		// Otherwise, check for an Android ID match
		if (token == null)
		{
			for (Token reg : regs)
			{
				if (reg.matchAndroidID(mToken))
				{
					sLog.info("Token with matching Android ID found: " + reg.toString());
					if ((token == null) || reg.newer(token))
					{
						sLog.info("Choosing token: " + reg.toString());
						token = reg;
					}
				}
			}
		}

		// Otherwise, check if the hardware fingerprint matches
		// Two or fewer fields may differ, with the same app ID
		if (token == null)
		{
			for (Token reg : regs)
			{
				if (reg.matchFingerprint(mToken))
				{
					sLog.info("Token with matching fingerprint found: " + reg.toString());
					if ((token == null) || reg.newer(token))
					{
						sLog.info("Choosing token: " + reg.toString());
						token = reg;
					}
				}
			}
		}

		if (token == null)
		{
			sLog.info("Using new token: " + mToken.toString());
			token = mToken;
		}

		mToken = token;

		// Adopt the matching token to ensure we have it saved
		DeviceUUIDFactory.save(ctx, mToken.mUUID);

		return token;
	}
}
