package com.ellelia.xtest.common.ui.chooser;

/**
 * Validates chooser items.
 */
public interface IChooserItemValidator {

  
  /**
   * Validates given item.
   * @param item Item to validate.
   * @return <code>ValidationResult</code> specifying validation status
   *         and message describing an issue found during validation.
   */
  ValidationResult validateItem(IChooserItem item);
}
