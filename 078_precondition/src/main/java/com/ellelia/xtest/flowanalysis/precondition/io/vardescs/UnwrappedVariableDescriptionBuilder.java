package com.ellelia.xtest.flowanalysis.precondition.io.vardescs;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.io.output.Recipe;
import com.ellelia.xtest.flowanalysis.precondition.io.utils.URecipe;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds descriptions for arguments collected from conditions and trace; each description uses
 * the full name, signature, kind and type of the argument including its parents, e.g.:<br/>
 * <pre>
 * a1.a2.a3
 * c1.c2.c3.name
 * </pre>
 * <br/>
 * {@link UnwrappedVariableDescriptionBuilder} DOES NOT support call description style e.g. a1.a2.a3(a4.a5)()()
 */
public class UnwrappedVariableDescriptionBuilder implements IVariableDescriptionBuilder
{

    /**
     * Builds one flat description per distinct argument, in the order in which
     * collectUniqueArgumentsFromConditionsAndTrace returns them.
     */
    @Override
    public Set<VariableDescription> buildVariableDescriptions( List<Recipe> recipes )
    {
        // LinkedHashSet keeps that order and folds descriptions that are equal on name, kind, type
        // and signature.
        Set<VariableDescription> result = new LinkedHashSet<VariableDescription>();
        Set<VariableDescriptionArgument> varArgs = URecipe.collectUniqueArgumentsFromConditionsAndTrace( recipes );
        for( VariableDescriptionArgument vArg : varArgs ) {
            String sName = UArgument.getNameWithParent( vArg );
            String sSig = UArgument.getSignatureWithParent( vArg );
            String sKind = UArgument.getKindWithParent( vArg );
            String sType = UArgument.getVarDescTypeWithParent( vArg );
            // The constructor order is name, kind, type, signature, which differs from the order
            // the values are computed in above.
            VariableDescription vDesc = new VariableDescription( sName, sKind, sType, sSig );
            result.add( vDesc );
        }
        return result;
    }

}
