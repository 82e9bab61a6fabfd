/*
 * Adapts one SDK diff edit to IEdit. Source and target positions pass straight through, and the
 * SDK's integer action code is turned into a one-character code.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IEdit;
import com.starbase.diff.Edit;

public class EditImpl implements IEdit {

  private final Edit _edit;

  public EditImpl(Edit edit_) {
    _edit = edit_;
  }

  /**
   * {@inheritDoc}
   */
  public char getAction() {
    return getEditConst(_edit.getAction());
  }

  /**
   * Maps SDK action codes 0, 1, 2 and 3 onto 'u', 'a', 'd' and 'c'. For example, code 2 yields
   * 'd'. Any other code logs a warning with a stack trace and returns the zero char, so callers
   * must handle a char outside those four.
   */
  private static char getEditConst(int constType_) {
    switch (constType_) {
      case 0: {
        return 'u';
      }
      case 1: {
        return 'a';
      }
      case 2: {
        return 'd';
      }
      case 3: {
        return 'c';
      }
      default: {
        Logger.getLogger().warnTrace("Got unknown const type!");
        return 0;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public int endSource() {
    return _edit.endSource();
  }

  /**
   * {@inheritDoc}
   */
  public int endTarget() {
    return _edit.endTarget();
  }

  /**
   * {@inheritDoc}
   */
  public int startSource() {
    return _edit.startSource();
  }

  /**
   * {@inheritDoc}
   */
  public int startTarget() {
    return _edit.startTarget();
  }

}
