package com.ellelia.xtest.common.ui.xeditors;

/**
 * Validator interface, objects of this type can be used to allow only particular types of values
 * in some cases.
 *
 */
public interface IXEditorValidator {

  /**
   * Method used to verify if given object is acceptable for user. This method should has no
   * side effects and should not change passed object.
   *
   * @param newValue Value that user want to set.
   * @return Result holds validation result i.e if value is ok it is marked as true, otherwise as
   * false. Result also contains description of error (action which should be performed)
   */
  XEditorValidatorResult validate( Object newValue );
}
