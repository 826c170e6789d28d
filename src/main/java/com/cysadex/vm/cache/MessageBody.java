package com.cysadex.vm.cache;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.interfaces.DownloadProgressListener;
import com.cysadex.vm.io.Pump;
import com.cysadex.vm.io.ReadWriteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a message body, which is downloaded into a file in the cache.
 */
public abstract class MessageBody implements DownloadProgressListener{

	private Logger sLog = new Logger("MessageBody");
	
	/** The file that this downloads into */
	private File mFile;
	
	/** The message ID */
	private final long mMessageId;
	
	/** The message's mailbox **/
	private final long mMailboxId;
	
	/** Information about the cache which this message belongs to, so that deletions can be reported back (or retrieved). */
	private final CacheData mCacheData;
	
	/** True if the download is known to be complete. */
	protected volatile boolean mComplete;
	
	/** The number of bytes written to the file, or an estimate if mCalculatedFileLength is -1 */
	protected volatile long mBytesWritten = 0;
	
	/**
	 * The number of bytes that we expect to write to the file, or -1 if this is not yet known.
	 */
	protected volatile long mCalculatedFileLength = -1;
	
	/**
	 * If the abortDownload method is called, then
	 * this will be set to true, and the next time we
	 * receive an update on download progress we'll
	 * abort the download.
	 */
	private boolean mWasAborted;
	
	/** The listener to which we will notify derived types. */
	private DownloadProgressListener mListener;
	
	/** True if the file is stored in an external cache location, otherwise it will be an internal location. */
	private boolean mExternal;
	
	/**
	 * Creates a message body for the given message and file, for use from the cache.
	 */
	MessageBody(long mailboxId, long messageId, boolean external, File file, boolean complete, CacheData cacheData) {
		mMailboxId = mailboxId;
		mMessageId = messageId;
		mExternal = external;
		mFile = file;
		mCacheData = cacheData;
		mComplete = complete;
		if(mComplete){
			// If we know about a complete file, also set the length - it's the file size.
			mBytesWritten = (int) mFile.length();
			mCalculatedFileLength = mBytesWritten;
		}
	}

	/**
	 * Downloads the message body from the supplied input stream, using the supplied http 
	 * content length.
	 * 
	 * @param in - The input stream to download from
	 * @param contentLength - Length of the data. This doesn't necessarily match the length of the final file.
	 * @throws IOException 
	 */
	public void downloadFromStream(InputStream in, long contentLength) throws IOException
	{
		sLog.debug("Downloading from stream " + in + " of length " + contentLength);
		
		// Both flags are reset so that state from an earlier attempt cannot mark this download
		// complete or abort it.
		mComplete = false;
		mWasAborted = false;

		//	Start the chain of pumps and wait for the result
		ReadWriteFile out = null;
		try
		{	
			out = ReadWriteFile.getReadWriteFile(mFile);
			Pump pump = createPump(in, out, contentLength);
			pump.setDownloadProgressListener(this);
			// Progress arrives through onDownloadProgress; mComplete becomes true there once the
			// bytes written equal the total.
			pump.pump();
		} 
		catch (IOException ex)
		{
			sLog.exception("IOException while downloading file", ex);
			mComplete = false;
			throw ex;
		} 
		finally
		{
			try
			{
				// Any exit without completion, including an exception or an abort, tells the
				// listener the download failed.
				if(!mComplete){
					sLog.warn("The download did not complete normally");
					notifyDownloadFailed();
				}
			}
			finally
			{
				if(out != null){
					sLog.debug("We opened a file, decrement its use count");
					// This runs even if notifying the listener throws, so the file's use count is
					// always released.
					out.decrementUseCountAndCloseIfUnused();
				}
			}
		}
	}

		
	/**
	* This method stops a download from happening, by
	* setting a flag that tells the next update to stop.
	*/
	public void abortDownload()
	{
		sLog.debug("abortDownload");
		// The flag is not volatile or synchronized, so the downloading thread sees it the next
		// time it reads the field.
		mWasAborted = true;
	}

    /**
     * Notifies the listener, if set, that the download failed, and clears
     * the abort flag.
     */
    protected synchronized void notifyDownloadFailed() {
		if(mListener != null){
			mListener.onDownloadFailed();
		}
		
		// Clearing the flag here means the next download starts without an abort pending.
		mWasAborted = false;
	}
	
	/**
	 * This method calls onDownloadProgress on the listener.
	 * @return the listener's result, or false if no listener is set.
	 */
	protected synchronized boolean updateListener() {
		if(mListener != null){
			return mListener.onDownloadProgress(mBytesWritten, mCalculatedFileLength);
		}else{
			return false;
		}
	}

	/**
	 * Sets the listener for this message. If the listener is set, then it's updated with the current
	 * number of bytes written.
	 *
	 * Only one listener may be set at a time.
	 * @param listener The listener, or null to clear the listener.
	 */
	public synchronized void setDownloadProgressListener(DownloadProgressListener listener){
			
		mListener = listener;
		// The new listener gets the current progress straight away; its return value is ignored.
		updateListener();
	}


	/**
	 * If the listener is set, this notifies it that the download is complete. The listener will not
	 * be cleared.
	 */
	private synchronized void notifyDownloadComplete(){
			if(mListener != null){
				mListener.onDownloadComplete();
			}	
	}
	
	public boolean isComplete(){
		return mComplete;
	}
	
	public ReadWriteFile getReadWriteFile() throws FileNotFoundException {
		return ReadWriteFile.getReadWriteFile(mFile);
	}
	
	public File getFile(){
		return mFile;
	}

	/**
	 * Gets the number of bytes written.
	 * 
	 * @return The number of bytes written. If isFileSizeKnown is false, this may be an estimate.
	 */
	public long getNumBytesWritten(){
		return mBytesWritten;
	}
	
	/**
	 * Returns true if the file size can be calculated at this moment.
	 * If this is true, then {@link #getNumBytesWritten} will return the exact number
	 * of bytes written, rather than an estimate.
	 * @return True if the file size is known, false otherwise.
	 * 
	 */
	public boolean isFileSizeKnown(){
		return mCalculatedFileLength != -1;
	}
	
	/**	
	 * This method gets the calculated file size, waiting until it is known.
	 * @return The file length.
	 * @throws InterruptedException 
	 * 			Thrown if this thread is interrupted before the file size is known.
	 */
	public long getCalculatedFileLength() throws InterruptedException{
		synchronized (this) {
			// This waits until onDownloadProgress supplies a length; with no download running it
			// blocks until the thread is interrupted.
			while(mCalculatedFileLength == -1){
				wait();
			}
		}
		
		return mCalculatedFileLength;
	}
	
	/**
	 * Returns the percentage written.
	 * @return The percentage written, 100 if the file length is zero, or 0 if the file size is unknown.
	 */
	public float getPercentageWritten(){
		
		float percentageWritten;
		if(isFileSizeKnown()){
			if(mCalculatedFileLength != 0){
				// For example, 250 bytes written out of 1000 gives 25.0.
				percentageWritten = (((float)mBytesWritten * 100) / mCalculatedFileLength);
			}else{
				percentageWritten = 100f;
			}
		}else{
			percentageWritten = 0f;
		}
		
		return percentageWritten;
	}
	
	public long getMessageId(){
		return mMessageId;
	}
	
	public long getMailbox(){
		return mMailboxId;
	}

    @Override
	public boolean onDownloadProgress(long numBytesWritten, long totalFileSize) {
		synchronized(this){
			mBytesWritten = numBytesWritten;
			mCalculatedFileLength = totalFileSize;
			// Completion is judged only by the bytes written equalling the total; for instance, 0
			// of 0 counts as complete.
			mComplete = mCalculatedFileLength == mBytesWritten;
	
			notifyAll();
		}

		updateListener();

		// Returning true asks the pump to stop the download.
		return mWasAborted;
	}

	@Override
	public void onDownloadFailed() {
		sLog.warn("The download failed");
	
		mComplete = false;
		// The database is told the file is gone, so a partial file is never recorded as cached.
		mCacheData.onFileRemoved(mMessageId);
		notifyDownloadFailed();
	}

	@Override
	public void onDownloadComplete() {
		sLog.info("The download finished");

		mComplete = true;
		// The database records whether the file was stored externally, so the mExternal value set
		// at that moment is what gets saved.
		mCacheData.onFileDownloaded(mMessageId, mExternal);
		notifyDownloadComplete();
	}

	protected abstract Pump createPump(InputStream in, ReadWriteFile out, long contentLength) throws IOException;

	/**
	 * Run during reconciling: if a file believed complete was deleted outside the app, the
	 * database and the size state are reset to unknown.
	 */
	public void checkFileAsExpected() {
		if(mComplete){
			sLog.debug("We expect the file to be complete, check it really exists");
			if(!mFile.exists()){
				sLog.warn("The cached file has been removed");
				mCacheData.onFileRemoved(mMessageId);
				
				mComplete = false;
				mCalculatedFileLength = -1;
				mBytesWritten = 0;
			}
		}
	}

	/**
	 * Sets the file info. This is used when trying to download to a different folder.
	 * 
	 * This should be set to the same file as you are trying to download. This is not the same thing as saying "setFileExternal" - you would also need to change the file.
	 * @param fileInfo The file info to set
	 */
	public void setFileInfo(CachePolicy.FileInfo fileInfo){
		// The path and the external flag change together so the value later reported by
		// onFileDownloaded matches the file's real location.
		mFile = fileInfo.getPath();
		mExternal = fileInfo.isExternal();
	}
}
