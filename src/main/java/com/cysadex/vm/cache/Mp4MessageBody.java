/*
 * Downloads MP4 message bodies into the cache. MessageBody.downloadFromStream calls createPump,
 * registers itself as the progress listener and runs the returned IdentityPump, which is given the
 * HTTP content length.
 */
package com.cysadex.vm.cache;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.io.IdentityPump;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class Mp4MessageBody extends MessageBody {
	private static Logger sLog = new Logger("Videomail");

	public Mp4MessageBody(long mailboxId, long messageId, boolean external, File file, boolean complete, CacheData cacheData) {
		super(mailboxId, messageId, external, file, complete, cacheData);
	}

	@Override
	protected Pump createPump(InputStream in, ReadWriteFile out, long contentLength) throws IOException {
		sLog.debug("createPump");
		return new IdentityPump(in, out, contentLength);
	}
}
