/*
 * Base for audio message bodies. MessageBody.downloadFromStream calls createPump, registers itself
 * as the progress listener and runs this u-Law to 16 bit pump into the cache file.
 */
package com.cysadex.vm.cache;

import com.cysadex.vm.audio.ULawTo16BitPcmPump;
import com.cysadex.vm.common.Logger;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class WavMessageBody extends MessageBody {
	private static Logger sLog = new Logger("Voicemail");

	public WavMessageBody(long mailboxId, long messageId, boolean external, File file, boolean complete, CacheData cacheData) {
		super(mailboxId, messageId, external, file, complete, cacheData);
	}

	@Override
	protected Pump createPump(InputStream in, ReadWriteFile out, long contentLength) throws IOException {
		sLog.debug("Creating a u-Law to 16 bit pump");
		// Unlike the identity pump, this pump is not given contentLength.
		return new ULawTo16BitPcmPump(in, out);
	}
}
