package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.flowanalysis.api.Messages;

import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Builds display names for values that flow in or out of a method, using the localized patterns
 * from Messages.
 */
public final class UMessageFormatter {
  /**
   * Not instantiable; all members are static.
   */
  private UMessageFormatter() {}

  /**
   * Delegates on the method's name only, so overloads with the same name give the same text.
   */
  public static String formatReturnedValueName(IModelMethod method) {
    return formatReturnedValueName(method.getName());
  }

  public static String formatReturnedValueName(String sMethodName) {
    return UFormat.format(Messages.RETURNED_VALUE_PATTERN, sMethodName);
  }

  /**
   * As with the returned-value name, only the method name is used, so overloads give the same
   * text.
   */
  public static String formatParameterName(IModelMethod method, int nParameterNumber) {
    return formatParameterName(method.getName(), nParameterNumber);
  }

  /**
   * The number is passed as the first argument and the method name as the second, so the pattern's
   * placeholders must follow that order.
   */
  public static String formatParameterName(String sMethodName, int nParameterNumber) {
    return UFormat.format(Messages.PARAMETER_PATTERN, Integer.toString(nParameterNumber),
        sMethodName);
  }
}
