/*
 * Videomail bodies download through the IdentityPump that Mp4MessageBody creates, adding no
 * behaviour.
 */
package com.cysadex.vm.cache;

import java.io.File;

public class Videomail extends Mp4MessageBody {
	public Videomail(long mailboxId, long messageId, boolean external, File file, boolean complete, CacheData cacheData) {
		super(mailboxId, messageId, external, file, complete, cacheData);
	}
}
