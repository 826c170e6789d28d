/*
 * Reminder bodies download through the u-Law to 16 bit pump that WavMessageBody creates.
 */
package com.cysadex.vm.cache;

import java.io.File;

public class Reminder extends WavMessageBody {
	public Reminder(long mailboxId, long messageId, boolean external, File file, boolean complete, CacheData cacheData) {
		super(mailboxId, messageId, external, file, complete, cacheData);
	}
}
