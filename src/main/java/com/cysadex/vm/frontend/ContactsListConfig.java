package com.cysadex.vm.frontend;

/**
 * State of a contacts list kept across a configuration change such as rotation: it is returned
 * from onRetainNonConfigurationInstance and read back in onCreate. Subclasses add their own state
 * (ChooseContactNumberActivity keeps its open number chooser this way).
 */
public class ContactsListConfig
{
  // The search prefix the user had typed
  final String mLastPrefix;
  // Whether the search box had the focus
  final boolean mLastSearchFocused;
  // Whether the mailbox allowed CommPortal contacts integration, so the list knows before the
  // service reconnects
  final boolean mCPContactIntegrationAllowed;

  ContactsListConfig(String lastPrefix, boolean lastSearchFocused,
      boolean cpContactIntegrationAllowed)
  {
    mLastPrefix = lastPrefix;
    mLastSearchFocused = lastSearchFocused;
    mCPContactIntegrationAllowed = cpContactIntegrationAllowed;
  }
}
