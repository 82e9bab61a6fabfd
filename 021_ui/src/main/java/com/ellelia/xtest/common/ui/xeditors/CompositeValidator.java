package com.ellelia.xtest.common.ui.xeditors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Composite validator contains list of other validators and when any of that validators validates
 * value as not valid then this value is also treated as not valid. Only if value is accepted by
 * all validators it will be marked as valid.
 */

public class CompositeValidator implements IXEditorValidator {

  /** List of validators */
  private final List<IXEditorValidator> _validators = new CopyOnWriteArrayList<IXEditorValidator>();

  /**
   * New instance of composite validator.
   *
   * @param validators Validators which will be used by composite validator.
   */
  public CompositeValidator( IXEditorValidator... validators ) {
    // Validators run in the order given here; the first failing one decides the result.
    _validators.addAll( Arrays.asList( validators ) );
  }

  /**
   * Adds new validator to list.
   *
   * @param validator Validator to add.
   */
  public void addValidator( IXEditorValidator validator ) {
    _validators.add( validator );
  }

  /**
   * Adds new validator to list on specified index.
   *
   * @param validator Validator to add.
   * @param index Index on which one should be added.
   */
  public void addValidator( int index, IXEditorValidator validator ) {
    _validators.add( index, validator );
  }

  public List<IXEditorValidator> getValidators() {
    return Collections.unmodifiableList( _validators );
  }

  @Override
  public XEditorValidatorResult validate( Object value ) {
    // Stops at the first failing result and returns it unchanged, so later validators are not
    // called; an empty list always returns an OK result.
    for( IXEditorValidator validator : _validators ) {
      XEditorValidatorResult result = validator.validate( value );
      if( !result.getResult() ) {
        return result;
      }
    }
    return XEditorValidatorResult.createOkResult();
  }

}
