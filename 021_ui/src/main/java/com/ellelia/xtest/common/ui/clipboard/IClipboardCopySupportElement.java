package com.ellelia.xtest.common.ui.clipboard;

/**
 * Interface for elements which support copying to clipboard.
 */
public interface IClipboardCopySupportElement {
  
  /**
   * Returns object which will be used as contents for clipboard.
   * @return <code>Object</code> or <code>null</code> if element could not 
   * be copied currently.
   * @see #getContentsType()
   */
  public Object getContents();
  
  /**
   * Returns type of contents this element can put into clipboard.
   * @return Integer value from <code>IClipboard</code>.
   * @see #getContents()
   */
  public int getContentsType();
  
  /**
   * This method should be called immediately before getContents() is called. 
   * During it implementing clipboard object which is selection 
   * can do any work necessary to return proper contents to getContents() method.
   * <p>
   * Currently this method is used in drag-n-drop support - the dragged object uses it 
   * to do data processing in background thread just before copying it to clipboard.
   * @see #getContents()
   */
  public void prepareToCopy();
  
}
