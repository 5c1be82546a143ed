/*
 * Holds one selector row: an enabled flag the adapter's checkbox handlers change, plus a key,
 * display name and in-book flag fixed at construction.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

public class ItemSelectorDialogListItem
{
  private boolean enabled;
  private String key;
  private String displayName;
  private boolean inBook;
  
  public ItemSelectorDialogListItem(boolean enabled, String key, String displayName, boolean inBook)
  {
    this.enabled = enabled;
    this.key = key;
    this.displayName = displayName;
    this.inBook = inBook;
  }
  
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public String getKey() { return key; }
  public String getDisplayName() { return displayName; }
  public boolean isInBook() { return inBook; }
}
