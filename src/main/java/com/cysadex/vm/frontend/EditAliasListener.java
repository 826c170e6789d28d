package com.cysadex.vm.frontend;

/**
 * Notified when the user confirms or cancels editing a mailbox alias.
 */
public interface EditAliasListener
{
  /**
   * Either method receives the id of the mailbox whose alias was being edited.
   */
  public abstract void onEditAliasOK(long mailboxId, String alias);
  public abstract void onEditAliasCancel(long mailboxId);
}
