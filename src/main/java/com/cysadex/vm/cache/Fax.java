package com.cysadex.vm.cache;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.io.IdentityPump;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a fax.
 */
public class Fax extends MessageBody {

	/**
	 * Normal way to create a fax, for use from the cache.
	 * @param mailboxId The mailbox the message belongs to.
	 * @param messageId The message ID.
	 * @param external The location where the file will be stored.
	 * @param file The file.
	 * @param complete True if the file is fully downloaded. False if it's partly downloaded or you aren't sure.
	 * @param cacheData The cache this message belongs to, in order that the db can be updated when the file is added or deleted.
	 */
	public Fax(long mailboxId, long messageId, boolean external, File file, boolean complete, CacheData cacheData) {
		// Faxes are stored byte-for-byte, so contentLength is also the expected file length.
		super(mailboxId, messageId, external, file, complete, cacheData);
	}
	
	private Logger sLog = new Logger("MessageBody");

	@Override
	protected Pump createPump(InputStream in, ReadWriteFile out, long contentLength) throws IOException {
		sLog.debug("Creating an identity pump");
		// The identity pump copies the stream unchanged, so the file ends up exactly contentLength
		// bytes long.
		return new IdentityPump(in, out, contentLength);
	}

}
