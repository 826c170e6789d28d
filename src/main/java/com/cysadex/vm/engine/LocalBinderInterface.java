package com.cysadex.vm.engine;

/*
 * Defines an interface for fetching different interfaces from the MessageList service.
 */

public interface LocalBinderInterface {
    /**
     * Returns a LoginInterface from the MessageListService.
     */
    public LoginInterface getLoginInterface();

    /**
     * Returns an AccountManagementInterface from the MessageListService.
     */
    public AccountManagementInterface getAccountInterface();

    /**
     * Returns a CallManagerInterface from the MessageListService.
     */
    public CallManagerInterface getCallManagerInterface();

    /**
     * Returns a CTDCallInterface from the MessageListService.
     */
    public CTDCallInterface getCTDCallInterface();

    /**
     * Returns a MessageListInterface from the MessageListService.
     */
    public MessageListInterface getMessageListInterface();

    /**
     * Returns a ContactsInterface from the MessageListService.
     */
    public ContactsInterface getContactsInterface();
}
