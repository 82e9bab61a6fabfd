package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.clipboard.IClipboard;
import com.ellelia.xtest.common.ui.clipboard.IClipboardCopyParentElement;
import com.ellelia.xtest.common.ui.clipboard.IClipboardCopySupportElement;
import com.ellelia.xtest.common.ui.clipboard.IClipboardProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for copying selected data to clipboard.
 */
public abstract class AbstractCopyToClipboardAction extends ParasoftEnableOnSelectionAction
{
  
  private IClipboardProvider _clipboardProvider = null;
  
  protected AbstractCopyToClipboardActionDelegate _delegate;
  /**
   * Create instance of action that copies data to a clipboard.
   */
  protected AbstractCopyToClipboardAction( IClipboardProvider clipboardProvider_,
                                           AbstractCopyToClipboardActionDelegate delegate_)
  {
    _clipboardProvider = clipboardProvider_;
    _delegate = delegate_;
    
    // The delegate gets its back-reference before this constructor returns, so it can read the
    // selection through this action from the start.
    delegate_.setAction(this);
    setImage( UCommonImageProvider.getInstance().getImage("actions/copy.gif"));
  }
  
  /**
   * The action is shown only while it is enabled.
   */
  public boolean isVisible() {
      return isEnabled();
  }
  
  protected boolean calculateIsEnabled()
  {
    // This is delegated, so copy and cut actions that share a delegate type use the same
    // enablement rule.
    return _delegate.calculateIsEnabled(_clipboardProvider.getClipboard());
  }

  
  protected List getContentsList()
  {
    return getContentsList( false);
  }
  
  /**
   * This stops at the first collected text item, so checking for emptiness does not read every
   * selected element.
   */
  protected boolean isContentsListEmpty()
  {
    return getContentsList( true).isEmpty();
  }
  
  /**
   * Builds the text contents of the selection, and also of the children of any selected parent
   * element. An element reached twice, directly and through a parent or through two parents, is
   * collected once. A null selection gives an empty list.
   */
  private List<Object> getContentsList( boolean bGetOnlyFirst_)
  {
    Object [] aSelectedObjects = getSelection();
    if( aSelectedObjects == null) {return Collections.emptyList();}
    
    Set<Object> aProcessedObjects = new HashSet<Object>();
    List<Object> result = new ArrayList<Object>( aSelectedObjects.length);
    
    for( int i = 0; i < aSelectedObjects.length; i++) 
    {
      Object selectedObject = aSelectedObjects[ i];
      if( selectedObject instanceof IClipboardCopySupportElement) //if(selectedObject_ is a data provider)
      {
        // The set holds elements that were already visited, even when they added nothing, so no
        // element's contents are read twice.
        if( aProcessedObjects.contains( selectedObject)) {continue;}
        
        aProcessedObjects.add( selectedObject);
        
        boolean bAdded = addData( result, (IClipboardCopySupportElement)selectedObject);
        // In first-only mode, return as soon as one item is actually added. Elements that were
        // skipped do not end the scan.
        if( bAdded && bGetOnlyFirst_) {return result;}
      } 
      else //if(selectedObject_ is a container of that holds at least one data provider)
      {
        // Objects that are neither a copy element nor a parent element are ignored.
        if( selectedObject instanceof IClipboardCopyParentElement)
        {
          for( IClipboardCopySupportElement child : ((IClipboardCopyParentElement)selectedObject).getClipboardElements())
          {
            if( aProcessedObjects.contains( child)) {continue;}
            
            aProcessedObjects.add( child);
            
            boolean bAdded = addData( result, child);
            if( bAdded && bGetOnlyFirst_) {return result;}
          }
        } 
      }    
    }
    return result;  
  }
  
  /**
   * Returns true only when the element had non-null contents of type 1. Other types and null
   * contents are dropped silently.
   */
  private static boolean addData( List<Object> result_, IClipboardCopySupportElement element_)
  {
    Object contentsData = element_.getContents();
    if( contentsData != null) 
    {
      //only text contents (type 1) are collected
      int contentsType = element_.getContentsType();
      if( contentsType == 1)
      {
        result_.add( contentsData);
        return true;
      }         
    }
    return false;
  }
  
  /**
   * Get clipboard.
   * @return clipboard or <code>null</code> if no clipboard is available.
   */
  protected IClipboard getClipboard() {
    return _clipboardProvider.getClipboard();
  }
  
  /**
   * Runs copy operation using clipboard and selection.
   * @param clipboard_ Clipboard to put obtaned contents to.
   * @return <code>true</code> if copy operation was performed, <code>false</code> otherwise.
   */
  final protected boolean runCopyInternal(IClipboard clipboard_) {
      return _delegate.runCopyInternal(clipboard_);
  }

  /**
   * Runs copy operation.
   * @param clipboard_ Clipboard to put obtained contents to.
   * @param copySupportElements_ Elements in selection. 
   * @see #runCopyInternal(IClipboard)
   */
  final protected void runCopyInternal(IClipboard clipboard_, Object copySupportElements_) {
      _delegate.runCopyInternal(clipboard_, copySupportElements_);
  }

  /**
   * Convert list of contents data to string.
   *
   * @param contentsList_ List of contents data (Strings).
   * @return Contents string.
   * @see #getContentsList()
   */
  protected String toContentsString( List contentsList_) {
      // Sort
      Collections.sort( contentsList_);
      // The list is sorted in place, so the caller's list is reordered. Elements must be mutually
      // comparable, or sorting throws. Each entry is followed by two line separators, which leaves
      // a blank line between entries. For ["b","a"] the result is a, blank line, b, blank line.
      StringBuffer sbResult = new StringBuffer();
      for (int i = 0, size = contentsList_.size(); i < size; i++){
          sbResult.append( contentsList_.get(i));
          sbResult.append( IStringConstants.LINE_SEPARATOR);
          sbResult.append( IStringConstants.LINE_SEPARATOR);
      }
      String aSortedContentsData = sbResult.toString();

      return aSortedContentsData;
  }

  public void run() {
    IClipboard clipboard = getClipboard();
    
    // With no clipboard there is nothing to copy to.
    if(clipboard == null) {return;} //get clipboard or bailout if it is not available
    
    // The delegate's own copy comes first. The merged text fallback runs only when the delegate
    // reports that it did nothing.
    if( runCopyInternal( clipboard)) {return;}
     
    List contentsList = getContentsList();
    if(contentsList.isEmpty()) {return;}
    
    // Only the sorted text is written, as type 1, which matches the filter in addData.
    clipboard.setContents( new Object[] { toContentsString( contentsList)}, new int[] { 1});
  }

}
