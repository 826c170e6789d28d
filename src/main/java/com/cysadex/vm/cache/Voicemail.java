/*
 * Voicemail bodies download through the u-Law to 16 bit pump that WavMessageBody creates.
 */
package com.cysadex.vm.cache;

import java.io.File;

public class Voicemail extends WavMessageBody {
	public Voicemail(long mailboxId, long messageId, boolean external, File file, boolean complete, CacheData cacheData) {
		super(mailboxId, messageId, external, file, complete, cacheData);
	}
}
