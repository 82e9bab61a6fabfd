/*
 * Adapts the generic null-pointer enforcer to C++ by filtering which elements may introduce null.
 * Dynamic casts are excluded when the parameter manager disables them, checks inside macros are
 * excluded when macro checks are skipped, and assignment instanceof expressions are always
 * excluded. A region may be null when its simulated value can break a "not equal to zero"
 * constraint. An expression counts as null only when it is a simple expression that may represent
 * null.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.SimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.npe.NullPointerRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.models.LValueSimpleConstraint;

import java.math.BigInteger;

public class CppNullPointerRuleEnforcer extends NullPointerRuleEnforcer {

    /**
     * Also kept here under its concrete type so the C++-specific switches can be queried.
     */
    private final NullPointerDereferenceRule.CppNpeParametersManager _cppNpeParametersManager;

    /**
     * One shared "!= 0" constraint is reused by every canBeNull call; if it can be broken, zero is
     * a feasible value on the path.
     */
    final private LValueSimpleConstraint _notEqualZeroConstraint =
        new LValueSimpleConstraint( LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL,
            BigInteger.ZERO );

    public CppNullPointerRuleEnforcer( NullPointerDereferenceRule.CppNpeParametersManager cppNpeParametersManager,
            IRuleDescriptor descriptor ) {
        super( cppNpeParametersManager,
            descriptor );
        _cppNpeParametersManager = cppNpeParametersManager;
    }

    protected boolean assignmentCanBeSourceOfNull( IPathElement element ) {
        // An assignment is rejected only when it is a dynamic cast and the manager says dynamic
        // casts cannot be a source of null; every other assignment is accepted.
        if( !_cppNpeParametersManager.isDynamicCastCanSourceOfNull() &&
                UCfeFlags.isDynamicCast( element.getCfgElement().getFlags() ) ) {
            return false;
        }
        return true;
    }

    protected boolean canNullCheckCanBeSourceOfNull( IPathElement element ) {
        // flag 2048 marks elements skipped when checks in macros are ignored
        if( _cppNpeParametersManager.shouldSkipChecksInMacro() &&
                UCfeFlags.testFlag( element.getCfgElement(), UCfeFlags.MACROS ) ) {
            return false;
        }

        // Elements matched by isAssignmentInstanceOfExpression are rejected whatever the macro
        // setting is.
        if( isAssignmentInstanceOfExpression( element ) ) {
            return false;
        }

        return true;
    }

    protected boolean canBeNull( Region region, SimulationBasedRuleEnforcer.RuleState state ) {
        PathSimulationState simState = state.getSimulationState();
        Value value = USimulationStateReading.getRegionValue( simState, region );
        // Reads the region's current value from the path's simulation state and asks whether that
        // state still allows it to be zero.
        return ULValueConstraint.canConstraintBeBroken(
            state,
            value,
            _notEqualZeroConstraint );
    }

    protected boolean isNull( IExpression expression ) {
        // Expressions that are not simple expressions are never treated as null here.
        if( !( expression instanceof SimpleExpression ) ) {
            return false;
        }
        return( ( SimpleExpression )expression ).mayRepresentNull();
    }

    /**
     * A constant true, so dereferences of modelled parameters are reported.
     */
    protected boolean shouldReportOnModelledParameterDerefence() {
        return true;
    }

}
