/*
 * Supplies an IShell to callers through its single accessor method.
 */
package com.ellelia.xtest.common.ui.xeditors.page;

import com.ellelia.xtest.common.ui.IShell;

public interface IShellProvider {

  IShell getXShell();
}
