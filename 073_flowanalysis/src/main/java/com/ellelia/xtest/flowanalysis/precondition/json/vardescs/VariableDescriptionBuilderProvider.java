/*
 * Picks the description builder from a global property: the wrapped builder, which assigns IDs and
 * parent links, when the method-call description format is on, and the flat builder otherwise.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.vardescs;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

public class VariableDescriptionBuilderProvider {

   public static IVariableDescriptionBuilder createBuilder() {
      if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
         return new WrappedVariableDescriptionBuilder();
      }
      return new UnwrappedVariableDescriptionBuilder();
   }

}
