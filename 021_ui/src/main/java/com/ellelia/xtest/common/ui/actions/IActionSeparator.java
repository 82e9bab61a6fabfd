/*
 * Marker type for a separator among menu items; it adds no methods.
 */
package com.ellelia.xtest.common.ui.actions;

public interface IActionSeparator extends IMenuItem {

}
