package com.ellelia.xtest.common.ui.clipboard;

/**
 * Interface for elements which support pasting from clipboard.
 * @see IClipboard
 */
public interface IClipboardPasteSupportElement {
  
  /**
   * Returns content type this element supports pasting. This is one of values defined in 
   * <code>IClipboard</code>.
   * @see IClipboard#getContents(int)
   */
  public int getContentsType();
  
  /**
   * Returns true if element accepts this type of contents. 
   * Should return true if there exists logic to handle the type content provided.
   */
  public boolean acceptsContents( Object content );
  
  /**
   * Returns true if element already contains this content.
   * Should test for the same content and not equality.
   */
  public boolean containsContents( Object content );
  
  /**
   * Applies passed contents to the element, ie. pastes them in some way.
   * @return If operation was successful returns object which element now contains, 
   * but it also may be a wrapper or object to be removed. 
   * Returns null if operation failed.
   */
  public Object applyContents( Object content );
  
}
