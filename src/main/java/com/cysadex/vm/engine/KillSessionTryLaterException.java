package com.cysadex.vm.engine;

/**
 * Subclass of TryLaterException which causes a retry later.
 */
@SuppressWarnings("serial")
class KillSessionTryLaterException extends TryLaterException {
}
