/*
 * Extra search settings with non-null defaults: empty block lists, EBAY-US as the locale, and an
 * empty uid and searchId.
 */
package com.drarivia.app.classes.websocket;

public class ExtraSearchData {
  public String[] blockedSellers = {};
  public String[] blockedCountries = {};
  public String[] blockedItems = {};
  public String preferredLocale = "EBAY-US";
  public String uid = "";
  public String searchId = "";
}
