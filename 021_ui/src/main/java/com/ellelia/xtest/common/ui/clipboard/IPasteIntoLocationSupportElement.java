package com.ellelia.xtest.common.ui.clipboard;

/**
 * Extended clipboard elements for paste support allow pasting objects before or 
 * after objects of same type. 
 */
public interface IPasteIntoLocationSupportElement 
  extends IClipboardPasteSupportElement {
  
  /**
   * Returns true if supplied contents can be pasted in reference to 'values' of this element.
   * This does not test for same <code>locator</code> contents, which is tested by the caller, 
   * but tests for acceptable spacial contents (like file paths of parent directories).
   */
  public boolean acceptsLocatedContents( Object newContents );
  
  /**
   * Applies <code>contents</code> before an object specified by the <code>locator</code>.
   * The <code>locator</code> is defined in similar way as <copy>IClipboardPasteSupportElement.containsContents()</code>.
   * Returns null if operation was not successful, in case it was it returns implementation-specific object.
   */
  public Object applyBefore( Object toApply, Object locator, boolean redo );
  
  /**
   * Applies <code>contents</code> after an object specified by the <code>locator</code>.
   * The <code>locator</code> is defined in similar way as <copy>IClipboardPasteSupportElement.containsContents()</code>.
   * Returns null if operation was not successful, in case it was it returns implementation-specific object.
   */
  public Object applyAfter( Object toApply, Object locator, boolean redo );
  
}
