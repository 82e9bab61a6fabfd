package com.ellelia.xtest.language.api.models.security;

import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;

/**
 * Descriptor of a method that is a source of tainted data: the affected values hold tainted data of
 * the category; the message describes the source in violations.
 */
public class TaintedDataMethodDescriptor extends ModelMethodDescriptor {

  private static final long serialVersionUID = 1L;

  /**
   * May be null. EnabledCategoriesMatcher then never filters the descriptor.
   */
  private final TaintedDataCategory _category;
  private final String _sMessage;

  public TaintedDataMethodDescriptor( ModelAspectId aspect, LValueDescriptor[] aParameters, LValueDescriptor returnedValue,
                                      LValueDescriptor thisValue, TaintedDataCategory category, String sMessage ) {
    super( aspect, aParameters, returnedValue, thisValue );
    _category = category;
    _sMessage = sMessage;
  }

  public TaintedDataMethodDescriptor( ModelAspectId aspect, IParametersDescriptorsProvider parameters,
                                      LValueDescriptor returnedValue, LValueDescriptor thisValue,
                                      TaintedDataCategory category, String sMessage ) {
    super( aspect, parameters, returnedValue, thisValue );
    _category = category;
    _sMessage = sMessage;
  }

  public TaintedDataCategory getCategory() {
    return _category;
  }

  /**
   * Returns the message describing the source; the legacy form names the category instead when the
   * descriptor has no message.
   */
  public String getMessage( boolean bLegacyMessage ) {
    // Example: with no message, bLegacyMessage true and category TAINTED_DATA_SOURCE_FILES, the
    // result is "TAINTED_DATA_SOURCE_FILES". With bLegacyMessage false, the null or empty message
    // is returned as stored.
    if( ( _sMessage == null || _sMessage.length() == 0 ) && bLegacyMessage && _category != null ) {
      return _category.getId();
    }
    return _sMessage;
  }
}
