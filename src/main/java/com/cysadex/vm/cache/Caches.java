package com.cysadex.vm.cache;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.cysadex.vm.common.Logger;
import com.cysadex.vm.engine.DBAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Holds one Cache per mailbox id and reconciles the caches with the file system whenever writable
 * media is mounted. Call shutdown() to unregister the receiver set up in the constructor.
 */
public class Caches {
	private static Logger sLog = new Logger("Caches");
	private Context mContext;
	private DBAdapter mDb;
	private Executor mExecutor;
	private CacheUtils mUtils;
	private HashMap<Long, Cache> mCaches = new HashMap<Long, Cache>();
	
	private StorageBroadcastReceiver mStorageBroadcastReceiver;

	public Caches(Context context, DBAdapter db, CacheUtils utils, Executor executor) {
		mDb = db;
		mContext = context;
		mUtils = utils;
		mExecutor = executor;
		
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addDataScheme("file");
		mStorageBroadcastReceiver = new StorageBroadcastReceiver(this);
		// Registering here means every constructed instance must call shutdown() to unregister, or
		// the context keeps a reference to this object.
		mContext.registerReceiver(mStorageBroadcastReceiver, intentFilter);
	}
	
	/**
	 * Find a cache with the given mailbox id. If there is no such cache it will return null.
	 * Note that this does not create a cache. If there is no cache then one will be created
	 * next time you call findOrCreate cache.
	 * @param mailboxId
	 * @return The cache or null.
	 */
	public synchronized Cache findCache(long mailboxId) {
		return mCaches.get(mailboxId);
	}
	
	/**
	 * Find or create a cache with the given mailbox id. This is the normal way to create a cache.
	 * 
	 * @param mailboxId The mailbox ID.
	 * @return The cache. This will never be null.
	 */
	public synchronized Cache findOrCreateCache(long mailboxId){
		Cache cache = findCache(mailboxId);
		if(cache == null){
			sLog.info("Creating a new cache for mailbox " + mailboxId);
			
			CacheData cacheData = new CacheData(mDb, mailboxId);
			CachePolicy cachePolicy = new CachePolicy(mDb, mailboxId, mContext, mUtils);
			cache = new Cache(mailboxId, cacheData, cachePolicy, mUtils);

			
			// The map only grows; a mailbox's Cache lives until this object is discarded, so
			// repeat calls return the same instance.
			mCaches.put(mailboxId, cache);
		}
		
		return cache;
	}

	/**
	 * Returns a list of all the caches.
	 * @return The list. This will never be null, but could be empty.
	 */
	public synchronized List<Cache> getAllCaches(){
		sLog.debug("getAllCaches");
		List<Cache> result = new ArrayList<Cache>();
		Cursor cursor = null;
		try
		{
			// The cursor must be non-null; if this call throws, cursor.close() in the finally
			// block would throw NullPointerException and hide the original error.
			cursor = mDb.getAllMailboxes();
			int index = cursor.getColumnIndex("_id");
			while(cursor.moveToNext()){
				sLog.debug("next item");
				long mailboxId = cursor.getLong(index);
				// This re-enters the monitor that is already held, which Java allows, so missing
				// caches are created while listing.
				Cache cache = findOrCreateCache(mailboxId);
				result.add(cache);
			}
		}
		finally
		{
			sLog.debug("close cursor");
			cursor.close();
		}
		
		return result;
	}

	/**
	 * Deletes any directory under either cache root whose name is not a known mailbox number.
	 * Plain files are left alone, and deletions run asynchronously through rm.
	 */
	public void deleteOldCaches() {
		sLog.info("Removing any out of date cache directories");
		
		// Get the list of mailboxes.
		Cursor cursor = mDb.getAllMailboxes();

		Set<String> knownNumbers = new HashSet<String>();
		int index = cursor.getColumnIndex("number");
		while(cursor.moveToNext()){
			String number = cursor.getString(index);
			sLog.verbose("Found mailbox ", number);
			knownNumbers.add(number);
		}
		
		cursor.close();
		
		// Find the cache folders.
		File[] cacheRoots = new File[2];
		cacheRoots[0] = mUtils.getExternalCacheDir(mContext);
		// The external root may be null and is skipped below; the internal root from getCacheDir
		// is also checked before use.
		cacheRoots[1] = mContext.getCacheDir();
		
		// Find any caches which are not for a mailbox in our database.
		for(int i = 0 ; i < cacheRoots.length ; i++ ){
			File cacheRoot = cacheRoots[i];
			if(cacheRoot != null){
				// Cache roots are either the external cache dir or the app specific cache dir.
				sLog.debug("Looking for missing mailboxes in " + cacheRoot);
				String[] children = cacheRoot.list();
				if(children != null){
					for(String child : children){
						// Directory names are compared against the mailbox "number" column, not
						// the id, so a mailbox directory must be named exactly by its number.
						if(!knownNumbers.contains(child)){
							// There is a directory which is not a mailbox which we know about.
							// We don't delete anything that's not a directory.
							if(new File(cacheRoot, child).isDirectory()){
								sLog.debug("Deleting unknown mailbox " + child);
		
								// Delete the mailbox directory.
								File directoryToDelete = new File(cacheRoot, child);
		
								try{
									mUtils.deleteDirAndContents(directoryToDelete);
								}catch (IOException e) {
									sLog.exception("Exception while trying to delete " + directoryToDelete, e);
								}
							}
						}
					}
				}
			}else{
				sLog.debug("Cache root not present, skipping");
			}
		}
	}

	public void reconcileAllCaches() {
		// All work runs on the executor so the broadcast receiver's thread never blocks on
		// database or file work.
		mExecutor.execute(new Runnable(){

			@Override
			public void run() {
				sLog.info("Reconciling caches");
				// Stale directories are removed before the per-mailbox reconcile runs.
				deleteOldCaches();
				
				// For each of the caches, let our local state know if the user deleted our cached messages.
				List<Cache> caches = getAllCaches();
				for(Cache cache : caches){
					sLog.debug("Reconciling cache: " + cache);
					cache.reconcileDeletedFiles();
				}
			}
			
		});
	}
	
	/**
	 * Notification that media has been mounted. If the media is writable, we reconcile our
	 * knowledge of the filesystem with the caches.
	 * 
	 * @param mediaReadOnly - true if media is read only, in which case nothing is done.
	 */
	public void onMediaMounted(boolean mediaReadOnly){
		sLog.info("Media was mounted");
		// A read-only mount is ignored, since reconciling may delete files.
		if(!mediaReadOnly){
			sLog.debug("Media is writable");
			reconcileAllCaches();
		}
	}
	
	public void shutdown(){
		sLog.info("Shutting down Caches " + this);
		mContext.unregisterReceiver(mStorageBroadcastReceiver);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Unregistering here as well as in shutdown() means an explicit shutdown() followed by
		// finalization unregisters twice.
		shutdown();
		super.finalize();
	}
}
