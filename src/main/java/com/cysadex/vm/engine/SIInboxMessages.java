package com.cysadex.vm.engine;

/**
 * Class representing the inbox folder of the server.
 */
class SIInboxMessages extends SIMessages {
  /**
   * Uses the unfiltered message query, unlike the Trash folder variant.
   */
  SIInboxMessages(EngineContext context, long id, String mailboxNumber,
                  SIAccountSettings siAccountSettings) {
    super("SubscriberAllMessages", context, id, mailboxNumber,
          siAccountSettings);
  }
}
