/*
 * Gathers variable description arguments from recipes, taken from each recipe's conditions and,
 * only when the global method-call-description output flag is on, from its trace. The "unique"
 * methods collapse duplicates into sets. The "all" methods keep every occurrence in lists, so the
 * same argument can appear several times. The two families also use different collectors on the
 * conditions: first-and-second argument collection versus all-argument collection. Trace arguments
 * are always added after the condition arguments of the same recipe.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.utils;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.utils.UCondition;
import com.ellelia.xtest.flowanalysis.precondition.io.output.Recipe;
import com.ellelia.xtest.flowanalysis.precondition.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class URecipe
{
    public static Set<VariableDescriptionArgument> collectUniqueArgumentsFromConditionsAndTrace( List<Recipe> recipes )
    {
        // A LinkedHashSet keeps the order in which arguments are first seen, so results follow
        // recipe order, and an argument repeated across recipes is kept once at its first
        // position.
        Set<VariableDescriptionArgument> results = new LinkedHashSet<VariableDescriptionArgument>();
        for( Recipe recipe : recipes ) {
            Set<VariableDescriptionArgument> varArguments = collectUniqueArgumentsFromConditions( recipe );
            results.addAll( varArguments );
            results.addAll( collectUniqueArgumentsFromTrace( recipe.getTrace() ) );
        }
        return results;
    }

    /**
     * Only conditions are read here; trace arguments are not included.
     */
    public static Set<VariableDescriptionArgument> collectUniqueArgumentsFromConditions( Recipe recipe )
    {
        Set<VariableDescriptionArgument> result = new LinkedHashSet<VariableDescriptionArgument>();
        List<Condition> conditions = recipe.getConditions();
        Set<Argument> allArguments = UCondition.collectFirstAndSecondArguments( conditions );
        for( Argument argument : allArguments ) {
            Set<VariableDescriptionArgument> varArguments = argument.collectVarDescArguments();
            result.addAll( varArguments );
        }
        return result;
    }

    /**
     * Duplicates are kept: each recipe's list, condition arguments first and then trace arguments,
     * is appended in recipe order.
     */
    public static List<VariableDescriptionArgument> collectAllArguments( List<Recipe> recipes )
    {
        List<VariableDescriptionArgument> results = new ArrayList<VariableDescriptionArgument>();
        for( Recipe recipe : recipes ) {
            List<VariableDescriptionArgument> varArguments = collectAllArguments( recipe );
            results.addAll( varArguments );
        }
        return results;
    }

    private static List<VariableDescriptionArgument> collectAllArguments( Recipe recipe )
    {
        List<VariableDescriptionArgument> result = new ArrayList<VariableDescriptionArgument>();
        List<Condition> conditions = recipe.getConditions();
        List<Argument> allArguments = UCondition.collectAllArguments( conditions );
        for( Argument argument : allArguments ) {
            Set<VariableDescriptionArgument> varArguments = argument.collectVarDescArguments();
            result.addAll( varArguments );
        }
        // Appended after the condition arguments, so within one recipe the condition arguments
        // always come first.
        result.addAll( collectAllArgumentsFromTrace( recipe.getTrace() ) );
        return result;
    }

    private static List<VariableDescriptionArgument> collectAllArgumentsFromTrace( Trace trace )
    {
        // When the flag is off, the trace adds nothing and an immutable empty list is returned;
        // callers here only read it through addAll.
        if( !FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ) {
            return Collections.emptyList();
        }
        List<VariableDescriptionArgument> result = new ArrayList<VariableDescriptionArgument>();
        List<Argument> allArguments = trace.collectAllArguments();
        for( Argument argument : allArguments ) {
            Set<VariableDescriptionArgument> varArguments = argument.collectVarDescArguments();
            result.addAll( varArguments );
        }
        return result;
    }

    private static Set<VariableDescriptionArgument> collectUniqueArgumentsFromTrace( Trace trace )
    {
        // A HashSet drops duplicates but gives no stable order, so in the combined result the
        // trace arguments of one recipe come in hash iteration order.
        return new HashSet<VariableDescriptionArgument>( collectAllArgumentsFromTrace( trace ) );
    }
}
