package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.clipboard.IClipboard;

/**
 * Delegate that performs the work of copy to clipboard actions.
 */
public abstract class AbstractCopyToClipboardActionDelegate {
    /**
     * This is set by the owning action's constructor. It is null until then, so no method here may
     * run before the delegate is attached.
     */
    protected AbstractCopyToClipboardAction _action;
    
    /**
     * A null clipboard is passed through unchecked from the action's provider.
     */
    protected abstract boolean calculateIsEnabled( IClipboard clipboard_);
    
    protected void setAction( AbstractCopyToClipboardAction action_) {
        _action = action_;
    }
    
    /**
     * Runs copy operation using clipboard and selection.
     * @param clipboard_ Clipboard to put data to.
     * @return <code>true</code> if the operation is valid, <code>false</code> otherwise
     */
    protected abstract boolean runCopyInternal( IClipboard clipboard_);
    
    /**
     * Runs copy operation.
     * @param clipboard_ Clipboard to put data to.
     * @param copySupportElement_ Data provider object, cannot be <code>null</code>.
     * @see #getSelectedObjects(IClipboard)
     * @see #runCopyInternal(IClipboard)
     */
    protected abstract void runCopyInternal( IClipboard clipboard_, Object copySupportElement_);    

    /**
     * Get selected objects that meet copy aspects.
     * @return Selected objects.
     * @see #runCopyInternal(IClipboard, Object)
     */
    protected abstract Object getSelectedObjects( IClipboard clipboard_);
}
