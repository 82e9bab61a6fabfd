/*
 * Copies one selected element, taken from the action's single selection, to the clipboard under
 * that element's own contents type. getElementInSelection is the shared filter:
 * runCopyInternal(IClipboard) copies what it returns, and getSelectedObjects hands it to cut
 * operations, which pass it back through runCopyInternal(IClipboard, Object). Enablement also
 * accepts a selected container when any of its children can be copied. getElementInSelection
 * returns null for a container, so run() then falls back to the action's text contents list.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.clipboard.IClipboard;
import com.ellelia.xtest.common.ui.clipboard.IClipboardCopyParentElement;
import com.ellelia.xtest.common.ui.clipboard.IClipboardCopySupportElement;

/**
 * Delegate that copies a single selected element to clipboard.
 */
public class CopyToClipboardActionDelegate extends AbstractCopyToClipboardActionDelegate {
    
    @Override
    protected boolean calculateIsEnabled( IClipboard clipboard_) {
        Object selectedObject = _action.getSingleSelection();
        if( selectedObject != null)
        {
            // A direct element must both be accepted by the clipboard and have contents at this
            // moment.
            if( selectedObject instanceof IClipboardCopySupportElement) //if(selectedObject_ is a data provider)
            {
                IClipboardCopySupportElement copySupportElement = (IClipboardCopySupportElement)selectedObject;
                int contentsType = copySupportElement.getContentsType();
                if( !clipboard_.supportsDataType( contentsType) || copySupportElement.getContents() == null) {
                    return false;
                }
            } 
            else {//if(selectedObject_ is a container of that holds at least one data provider)
                if( selectedObject instanceof IClipboardCopyParentElement) {
                    IClipboardCopyParentElement elements = (IClipboardCopyParentElement)selectedObject;
                    
                    // One copyable child is enough; a container with none, or any other kind of
                    // object, disables the action.
                    for( IClipboardCopySupportElement element : elements.getClipboardElements()) {
                        int contentsType = element.getContentsType();
                        if( clipboard_.supportsDataType( contentsType) && 
                            element.getContents() != null) {
                            return true;
                        }
                    }
                } 
                return false;
            }
            
            return true;
        }
        else // no single selection
        {
            // When getSingleSelection gives null, enablement depends on whether the selection
            // yields any text contents (type 1) through the action's contents list.
            return !_action.isContentsListEmpty(); 
        }
    }
    
    protected IClipboardCopySupportElement getElementInSelection( IClipboard clipboard_) {
        Object selectedObject = _action.getSingleSelection();
        if( selectedObject == null) return null;
        
        if( !(selectedObject instanceof IClipboardCopySupportElement)) return null;
        
        IClipboardCopySupportElement copySupport = (IClipboardCopySupportElement)selectedObject;
        int contentsType = copySupport.getContentsType();
        // Unlike calculateIsEnabled, contents are not checked here, so an element with null
        // contents is still returned.
        if( !clipboard_.supportsDataType( contentsType)) return null;
        
        return copySupport;
    }
    
    @Override
    protected boolean runCopyInternal( IClipboard clipboard_) {
        boolean ret = false;
        IClipboardCopySupportElement copySupport = getElementInSelection( clipboard_);
        // Returns true as soon as an element is found, even if runCopyInternal then puts nothing
        // because its contents are null; run() then skips its text fallback.
        if( copySupport != null) {
            runCopyInternal( clipboard_, copySupport);
            ret = true;
        }
        return ret;
    }
    
    protected void runCopyInternal( IClipboard clipboard_, IClipboardCopySupportElement copySupport_) {
        // prepareToCopy is called before the contents are read, and a null result after it leaves
        // the clipboard unchanged.
        copySupport_.prepareToCopy();
        
        Object contentsData = copySupport_.getContents();
        if( contentsData == null) {
            return;
        }
        
        clipboard_.setContents( new Object[] {contentsData}, new int[] { copySupport_.getContentsType()});
    }
    
    @Override
    protected Object getSelectedObjects( IClipboard clipboard_) {
        return getElementInSelection( clipboard_);
    }

    @Override
    protected void runCopyInternal( IClipboard clipboard_, Object elementsInSelection_) {
        // The cut snapshot from getSelectedObjects is either this type or null; null is only
        // logged.
        if( elementsInSelection_ instanceof IClipboardCopySupportElement) {
            runCopyInternal( clipboard_, (IClipboardCopySupportElement)elementsInSelection_);
        } else {
            Logger.getLogger().warn( "Expected IClipboardCopySupportElement but got" + (elementsInSelection_ != null ? elementsInSelection_.getClass().toString() : "null"));
        }
    }
}
