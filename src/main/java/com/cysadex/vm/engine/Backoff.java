package com.cysadex.vm.engine;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

/**
 *  Tracks count of successive failures and whether or not a delay is desired
 *
 */
public class Backoff  {
  
  /*************************************************
   * Private variables
   *************************************************/
  
  private static Logger sLog = new Logger("Backoff");
  
  // configuration variables
  private int mMaxFailures;
  private int mInitialSleep;
  private int mMaxDoubles;
  private int mSoftFailuresPerHardFailure;
  
  // current status variables
  private int mFailCount;
  private int mSoftFailures;
  private boolean mSleepDone = false;
  
  /*************************************************
   * Public methods
   *************************************************/
  
  /**
   * constructor, uses EngineContext settings
   */
  Backoff(EngineContext context) {
    mMaxFailures = context.getBrandInt(R.integer.BRAND_MAX_NET_FAILURES);
    mMaxDoubles  = context.getBrandInt(R.integer.BRAND_MAX_NET_BACKOFF);
    mInitialSleep = context.getBrandInt(R.integer.BRAND_NET_FAILURE_SLEEP);
    mSoftFailuresPerHardFailure = context.getBrandInt(R.integer.BRAND_NET_SOFT_FAILURES_PER_HARD_FAILURE);
  }
  
  /**
   * Returns desired delay, 0 if no delay required, or -1 if there have been
   * too many successive failures.
   * Returns 0 once after sleepDone() has been called.
   */
  public long getDelay() {
    
    // Gives one zero-delay answer after a sleep so the caller retries straight away instead of
    // sleeping twice for the same failure.
    if (mSleepDone) {
      mSleepDone = false;
      return 0;
    }
    
    if (mFailCount == 0) {
      // caller just called to see if a delay was required
      return 0;
    }
    
    // Past the failure limit -1 tells the caller to give up; only noteSuccess clears mFailCount.
    if (mFailCount > mMaxFailures) {
      // indicate too many successive error conditions
      return -1;
    }
      
    // Back off in power of 2 increments
    // Generate values of 1x, 2x, 4x, 8x, ... up to 2^(mMaxDoubles - 1)
    int pow = ((mFailCount > mMaxDoubles) ? mMaxDoubles : mFailCount) - 1;
    return mInitialSleep * (1 <<  pow);
  }

  public void noteFailure() {
    sLog.warn("increment failure count");
    mFailCount++;
  }
  
  public void noteSuccess() {
    sLog.debug("noteSuccess");
    if (mFailCount > 0) {
      sLog.warn("reset failure count");
      mFailCount = 0;
    }
    
    mSoftFailures = 0;
  }
  
  /*
   * Call this after getDelay() requests a sleep and a sleep occurs 
   */
  public void sleepDone() {
    sLog.debug("sleepDone");
    // set flag that a sleep was done
    // causes getDelay to return a 0, indicating no sleep required
    mSleepDone = true;
  }

  
  /*
   * Call this after a temporary failure condition, such as no contact with the server
   * Only causes the overall backoff count to increment periodically, to avoid the
   * number of successive overall failures getting too large, as this doesn't reset
   * until there's successful contact with the right server.
   */
  public void noteSoftFailure()
  {
    sLog.debug("Bumping soft backoff count");
    // With 3 soft failures per hard failure, every third soft failure counts as one real failure
    // and the soft count starts again.
    if (++mSoftFailures >= mSoftFailuresPerHardFailure)
    {
      sLog.warn("Too many soft backoffs, bumping the real backoff count");
      noteFailure();
      mSoftFailures = 0;
    }
  }

}
