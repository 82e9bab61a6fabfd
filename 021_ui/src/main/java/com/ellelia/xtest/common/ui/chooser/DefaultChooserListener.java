package com.ellelia.xtest.common.ui.chooser;

/**
 * Default implementation of {@link IChooserListener}. 
 */
public class DefaultChooserListener implements IChooserListener {

  
  private String _sSeparator = DEFAULT_SEPARATOR; 
  private boolean _bAppend = false;
  
  public static final String DEFAULT_SEPARATOR  = ";";
  
  
  /**
   * Creates DefaultChooserListener object.
   */
  public DefaultChooserListener() {
    super();
  }
 
  /** 
   * Sets string used as a separator between selected items.
   * Default value is same as {@link #DEFAULT_SEPARATOR}.
   * @param sSeparator string used as a separator between selected items
   */
  public void setSeparator(String sSeparator) {
    _sSeparator = sSeparator;
  }

  /**
   * Set whether chosen items should be appended to the end of 
   * existing value (irrelevant of external modifications)
   * Default value is <code>false</code>.
   * @param bAppend Set to <code>true</code> if items appending is to be enabled.
   */
  public void setAppend(boolean bAppend) {
    _bAppend = bAppend;
  }
  
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.ui.chooser.IChooserListener#changePressed(java.lang.String, com.ellelia.xtest.common.ui.chooser.IChooserItem[])
   */
  @Override
  public String changePressed(String sOldValue, IChooserItem[] aSelectedItems) {
    StringBuffer sbResult = new StringBuffer();
    
    // Appending only happens for a non-blank old value; with append off, null or whitespace-only
    // input, the result holds just the selected labels.
    if ( _bAppend && sOldValue!=null && sOldValue.trim().length()>0) {
      sbResult.append(sOldValue.trim());
      // Avoids a doubled separator when the old value already ends with one, e.g. old "a;" plus
      // item "b" gives "a;b", and old "a" gives "a;b" too.
      if (!sOldValue.trim().endsWith(_sSeparator)) {
        sbResult.append(_sSeparator);
      }
    }
    
    // An empty selection yields either the trimmed old value plus a trailing separator, or an
    // empty string when nothing is appended.
    for (int i=0; i<aSelectedItems.length; ++i) {
      if (i!=0) {
        sbResult.append(_sSeparator);
      }
      // A null short label is appended as the text "null" by StringBuffer.
      sbResult.append(aSelectedItems[i].getShortLabel());
    }
    
    return sbResult.toString();
  }
}
