/*
 * Chooses the builder from the global method-call-description flag: the wrapped builder when it is
 * set, otherwise the unwrapped one, with a new instance on every call.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.vardescs;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

public class VariableDescriptionBuilderProvider
{

    public static IVariableDescriptionBuilder createBuilder()
    {
        if( FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ) {
            return new WrappedVariableDescriptionBuilder();
        }

        return new UnwrappedVariableDescriptionBuilder();
    }
}
