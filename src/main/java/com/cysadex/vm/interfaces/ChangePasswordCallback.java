package com.cysadex.vm.interfaces;

/**
 * Interface for classes to be notified when a password change request is
 * completed. If the request succeeds, onChangePasswordSuccess() will be
 * called, and if the request fails, onChangePasswordFailure() will be called.
 */
public interface ChangePasswordCallback {
    /**
     * Called once when the password change request has completed successfully.
     */
    public void onChangePasswordSuccess();

    /**
     * Called once when the password change request fails, with a reason string describing the
     * failure.
     */
    public void onChangePasswordFailure(String reason);
}
