/*
 * Resolves ${name:variable} references from two tables: fixed strings, and calculators that
 * compute a value from optional parameters.
 */
package com.ellelia.xtest.cpp.util.variable;

import java.util.HashMap;
import java.util.Map;

public class VariableResolver extends AbstractVariableResolver {

   private final Map<String, String> _staticVariables = new HashMap<String, String>();
   private final Map<String, ValueCalculator> _dynamicVariables = new HashMap<String, ValueCalculator>();

   public VariableResolver( String sName ) {
      super(sName);
   }

   public void addStaticVariable(String sName, String sValue) {
      _staticVariables.put(sName, sValue);
   }

   public void addDynamicVariable(String name, ValueCalculator calculator) {
      _dynamicVariables.put(name, calculator);
   }

   @Override
   public String resolveValue(String sVariableName) {
      // Only the first colon splits the text, so locale:a:b gives the name locale and the
      // parameters a:b.
      int colonIdx = sVariableName.indexOf(':');
      String name = colonIdx >= 0 ? sVariableName.substring(0, colonIdx) : sVariableName;
      String parameters = colonIdx >= 0 ? sVariableName.substring(colonIdx + 1) : null;

      String potentialStaticValue = _staticVariables.get(name);
      // A static entry wins over a dynamic one of the same name and ignores any parameters. A name
      // in neither table yields null, so the reference stays as written.
      if (potentialStaticValue != null) {
         return potentialStaticValue;
      } else {
         ValueCalculator calculator = _dynamicVariables.get(name);
         return calculator != null ? calculator.calculateValue(parameters) : null;
      }
   }

   public interface ValueCalculator {

      String calculateValue(String parameters);

   }
}
