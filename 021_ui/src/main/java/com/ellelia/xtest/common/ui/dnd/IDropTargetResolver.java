package com.ellelia.xtest.common.ui.dnd;

/**
 * Interface used to resolve actual drop targets.
 */
public interface IDropTargetResolver {
  
  /**
   * Resolves actual element which can be used to paste before <code>target</code>.
   * Returns <code>IPasteIntoLocationSupportElement</code> instance.
   */
  public Object resolveDropBefore( Object target );
  
  /**
   * Resolves actual element which can be used to paste after <code>target</code>.
   * Returns <code>IPasteIntoLocationSupportElement</code> instance.
   */
  public Object resolveDropAfter( Object target );
  
  /**
   * Resolves actual element which is used as a locator for the <code>target</code>.
   */
  public Object resolveLocatorChild( Object target );
  
}
