/*
 * Converts between symbolic integer and string constants for C++ analysis. Integers become strings
 * of the dialect's string type ending in a terminator, and strings are cut at their first
 * terminator and then parsed back into integers.
 */
package com.ellelia.xtest.flowanalysis.lang.cpp;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.IStringOperations;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.language.api.IModelGeneralType;

public final class CppStringMethods implements IStringOperations {

  @Override
  public StringConstant convertToString( IntegerConstant integer ) {
    IModelGeneralType stringType = integer.getType().getLanguageDialect().getStringType();
    // Returns null when the dialect defines no string type. Otherwise the terminator is appended
    // so the text reads as a C string, e.g. 42 becomes "42" followed by the terminator.
    return (stringType == null) ? null
                                : StringConstant.get( stringType, integer.getValue().toString() + StringConstant.TERMINATOR );
  }

  @Override
  public IntegerConstant convertToInteger( StringConstant string ) {
    String value = (String)string.getValueObject();
    int indexOfEOL = UStringsSimulation.getTerminatorIndex( value ).intValue();
    // Only the text before the terminator is parsed; Integer.parseInt throws NumberFormatException
    // if that text is not a decimal integer.
    value = value.substring( 0, indexOfEOL );

    return UConstant.get( Integer.parseInt( value ), string.getType().getLanguageDialect() );
  }

}
