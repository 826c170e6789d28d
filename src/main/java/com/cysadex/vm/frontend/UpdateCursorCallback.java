package com.cysadex.vm.frontend;

/**
 * Implemented by views that refresh their cursor on request.
 */
public interface UpdateCursorCallback {

  /**
   * Called when the cursor should be updated.
   *
   * @param folderHasChanged Has the folder changed (e.g. because of tab navigation)
   *                         or is it still the same since the last cursor update?
   */
  public void onUpdate(boolean folderHasChanged);
}
