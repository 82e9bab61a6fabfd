/*
 * Copies every selected element that supports clipboard copying and whose contents type the
 * clipboard accepts. Enablement, copying and the selection snapshot all start from the action's
 * current selection. getElementsInSelection filters it, runCopyInternal(IClipboard) copies that
 * list at once, and getSelectedObjects hands the same list to cut operations, which later pass it
 * back through runCopyInternal(IClipboard, Object). When several elements yield contents, the
 * whole list goes onto the clipboard as one object.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.clipboard.IClipboard;
import com.ellelia.xtest.common.ui.clipboard.IClipboardCopySupportElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Delegate that copies multiple selected elements to clipboard.
 */
public class CopyMultipleToClipboardActionDelegate extends AbstractCopyToClipboardActionDelegate {
    
    @Override
    protected boolean calculateIsEnabled( IClipboard clipboard_)
    {
        Object [] aSelectedObjects = _action.getSelection();
        
        if( aSelectedObjects != null && aSelectedObjects.length > 0) // every selected data provider must be copyable
        {  
            // Stays false until at least one copy-support element passes, so a selection with no
            // such element, such as only containers, disables the action. A single failing element
            // disables it regardless of its position.
            boolean bIsEnabled = false;
            for( int i = 0; i < aSelectedObjects.length; i++) 
            {
                if( aSelectedObjects[ i] instanceof IClipboardCopySupportElement)
                {  
                    IClipboardCopySupportElement copySupportElement = (IClipboardCopySupportElement)aSelectedObjects[ i];
                    int contentsType = copySupportElement.getContentsType();
                    if( !clipboard_.supportsDataType( contentsType) || copySupportElement.getContents() == null) 
                    {
                        return bIsEnabled = false;
                    } 
                    
                    bIsEnabled = true;
                }
            } 
            return bIsEnabled;
        }
        else // nothing selected
        {   
            return !_action.getContentsList().isEmpty();
        }
    }
    
    protected List getElementsInSelection( IClipboard clipboard_) {
        Object [] selectedObjects = _action.getSelection();
        // null, not an empty list, marks an empty selection; a selection whose elements are all
        // filtered out gives an empty list instead.
        if( selectedObjects == null || selectedObjects.length == 0) {return null;}
        
        List elements = new ArrayList();
        // get clipboard copy supported elements
        for( int i = 0; i < selectedObjects.length; i++) {
            if( selectedObjects[ i] instanceof IClipboardCopySupportElement) {
                int contentsType = ((IClipboardCopySupportElement)selectedObjects[ i]).getContentsType();
                if( clipboard_.supportsDataType( contentsType)) {
                    elements.add( selectedObjects[ i]);
                }
            }
        }
        
        return elements;
    }
    
    @Override
    protected boolean runCopyInternal( IClipboard clipboard_) {
        boolean ret = false;
        List elementsInSelection = getElementsInSelection( clipboard_);
        // Any non-null list, even an empty one, counts as handled, so the base action's text
        // fallback in run() is used only when nothing is selected.
        if( elementsInSelection != null) {
            runCopyInternal( clipboard_, elementsInSelection);
            ret = true;
        }
        return ret;
    }
    
    protected void runCopyInternal( IClipboard clipboard_, List elementsInSelection_) {
        if( elementsInSelection_ == null || elementsInSelection_.isEmpty()) {
            return;
        }
        
        // get contents from some elements
        List<Object> contentsDataList = new ArrayList<Object>();
        // Ends as the type of the last copy-support element in the list, and that one type labels
        // whatever goes onto the clipboard.
        int contentsType = 0;
        
        int size = elementsInSelection_.size(); 
        for( int i = 0; i < size; i++) {
            Object obj = elementsInSelection_.get(i);
            
            if( obj instanceof IClipboardCopySupportElement) {
                IClipboardCopySupportElement copySupport = (IClipboardCopySupportElement)obj;
                
                // prepareToCopy is called before getContents on each element, including elements
                // whose contents then turn out null.
                copySupport.prepareToCopy();
                
                Object contentsData = copySupport.getContents();
                if( contentsData != null) {
                    contentsDataList.add( contentsData);
                }
                
                contentsType = copySupport.getContentsType();
            }
        }
        if( contentsDataList.size() == 1) {// copy multiple, if only one element has contents is equal to copy first element 
            clipboard_.setContents( new Object[] {contentsDataList.get( 0)}, new int[] { contentsType});
        } 
        else if( !contentsDataList.isEmpty()) {
            // Two or more contents go on as a single List object; with none, the clipboard is left
            // untouched. For example, three elements with contents a, null and c yield the list
            // [a, c].
            clipboard_.setContents( new Object[] {contentsDataList}, new int[] { contentsType});
        }      
    }
    
    @Override
    protected Object getSelectedObjects( IClipboard clipboard_) {
        return getElementsInSelection( clipboard_);
    }

    @Override
    protected void runCopyInternal( IClipboard clipboard_, Object elementsInSelection_) {
        // Anything other than a List, such as a snapshot of the wrong shape, is only logged.
        if( elementsInSelection_ instanceof List) {
            runCopyInternal( clipboard_, (List)elementsInSelection_);
        } else {
            Logger.getLogger().warn( "Expected List but got " + (elementsInSelection_ != null ? elementsInSelection_.getClass().toString() : "null"));
        }
    }
}
