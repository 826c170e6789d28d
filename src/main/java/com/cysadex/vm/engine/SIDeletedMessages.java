package com.cysadex.vm.engine;

/**
 * Class representing messages in the deleted folder of the server's inbox.
 *
 * Only supported if the class of service allows undelete.
 */
class SIDeletedMessages extends SIMessages {
  private final SICos mSICos;

  SIDeletedMessages(EngineContext context, long id, String mailboxNumber,
                    SICos cos, SIAccountSettings siAccountSettings) {
    // The folder query is already URL-encoded, as "?folder=Trash".
    super("SubscriberAllMessages%3Ffolder%3DTrash", context, id, mailboxNumber, siAccountSettings);
    mSICos = cos;
  }

  /**
   * Trash is only queried when the CoS keeps expired messages, so this depends on the CoS having
   * been processed first.
   */
  @Override
  protected boolean isSupportedByServer() {
    return mSICos.mUndeleteAllowed;
  }
}
