/*
 * Maps a CDAP page name to its full request URL, as implemented by CDAPURL and called by the CDAP
 * threads.
 */
package com.cysadex.vm.engine;

public interface CDAPURLInterface
{
  /**
   * The callers pass CDAPURL.LIST, BRANDING or POLL as cdapType.
   */
  public String getCDAPUrl(String cdapType);
}
