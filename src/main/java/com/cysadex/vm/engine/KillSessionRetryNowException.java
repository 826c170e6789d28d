package com.cysadex.vm.engine;

/**
 * Subclass of TryLaterException which causes a retry now.
 */
@SuppressWarnings("serial")
class KillSessionRetryNowException extends TryLaterException {
}
