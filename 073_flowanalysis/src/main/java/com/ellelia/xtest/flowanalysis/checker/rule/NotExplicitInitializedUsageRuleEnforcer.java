/*
 * Narrows uninitialized-usage checking to definitions. Only IDefinition elements can be suspicious
 * points. The matcher tracks a newly allocated region only when its initial value provider is
 * unknown. Structures of empty types, arrays known to have a length below zero, and arrays whose
 * component type declares no fields are not tracked. Violations are found by
 * IncorrectUsageDetector, and subclasses decide which types are function pointers.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.IncorrectUsageRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.NotInitializedUsageRuleEnforcer;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelField;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("deprecation")
public abstract class NotExplicitInitializedUsageRuleEnforcer extends NotInitializedUsageRuleEnforcer{

    protected NotExplicitInitializedUsageRuleEnforcer( IDefaultValuesFactory defaultValuesFactory, ParameterizableMap params ){
        super( defaultValuesFactory,params );
    }

    /**
     * Implemented by subclasses; the anonymous enforcer in NotExplicitInitializedUsageRule returns
     * false.
     */
    protected abstract boolean isFunctionPointerType( IModelGeneralType type );
    
    @Override
    public boolean canBeSuspiciousPointImpl(IPathElement element) {
        return element instanceof IDefinition;
    }

    /**
     * Tracks allocations whose initial value is unknown.
     */
    @Override
    protected final SuspiciousPointMatcher createSuspiciousPointMatcher( final SimulationBasedRuleEnforcer.RuleState state ) {
        return new NotInitializedUsageRuleEnforcer.DefaultDefinitionMatcher(state) {
            
            @Override
            public void scalarAllocation( ScalarRegion scalarRegion, IValueProvider valueProvider ) {
                // Scalars are tracked whenever their initial value is unknown.
                addTracked( scalarRegion, valueProvider );
            }
            
            @Override
            public void structureAllocation( StructureRegion structureRegion, IValueProvider valueProvider ) {
                // Structures are tracked only when their value is unknown and their type is not
                // empty by isEmptyStructureRegion.
                if( USimulationState.isUnknown( valueProvider ) && !isEmptyStructureRegion( structureRegion ) ) {
                    addTracked( structureRegion );
                }
            }

            @Override
            public void arrayAllocation( ArrayRegion arrayRegion, IValueProvider valueProvider ) {
                //do not track empty array
                //array C[0] - GCC extension for flexible array members 
                ISimulationContext context = getSimulationContext();
                SimulationState state = context.getSimulationState();
                Value length = arrayRegion.getLength();
                IntegerConstant zero = UConstant.getZero( getState().getLanguageDialect() );
                // An array whose length is known to be zero or less than zero is skipped; a null
                // comparison means the relation is unknown and tracking proceeds.
                InequalityOperator cmp = state.getInequalitiesGraph().compare( length, zero );
                if( cmp != null && InequalityOperator.LESS_THAN.equals( cmp.getStrict() ) ) {
                    return;
                }
                RefineableGeneralType componentType = arrayRegion.getGeneralType();
                IModelGeneralType initialComponentType = componentType != null ? componentType.getInitialComponentType() : null;
                IModelType simpleInitialType = initialComponentType != null ? initialComponentType.getSimpleType() : null;
                // An array is tracked only if its component's simple type, or one of its
                // supertypes, declares a field. If any step of the type lookup yields null, this
                // check is skipped and tracking continues.
                if( simpleInitialType != null && !containsFields( simpleInitialType ) ) {
                    return;
                }
                // a tracked array is assumed to have a positive length
                state.assertInequality( context, length, zero, InequalityOperator.GREATER_THAN );
                addTracked( arrayRegion, valueProvider );
            }
            
            private boolean containsFields( IModelType modelType ) {
                if( modelType.getFields().length > 0 ) {
                    return true;
                }
                // Searches supertypes recursively; one field anywhere in the hierarchy is enough.
                for( IModelType superType : modelType.getAllSupertypes() ) {
                    if( containsFields( superType ) ) {
                        return true;
                    }
                }
                return false;
            }

            
            private void addTracked( Region scalarRegion, IValueProvider valueProvider ) {
                // A known initial value means the region was initialized, so it is not tracked.
                if( USimulationState.isUnknown( valueProvider ) ) {
                    addTracked( scalarRegion );
                }
            }
            
            private boolean isEmptyStructureRegion( StructureRegion region ) {
                RefineableType type = region.getType();
                IModelType defined = type.getDefined();
                return isEmptyStructureType( defined, new ArrayList<IModelType>() );
            }
            
            private boolean isEmptyStructureType( IModelType defined, List<IModelType> visitedValues ) {
                // A type seen earlier on this search counts as not empty. This ends recursion on
                // self-referencing types and leaves such structures tracked.
                if( visitedValues.contains( defined ) ) {
                    return false;
                }
                visitedValues.add( defined );
                Collection< IModelField > fields = UModelField.getAllInstanceFields( defined ); 
                for( IModelField field : fields ) {
                    IModelGeneralType type = field.getGeneralType();
                    // A field makes the type non-empty if its type is not simple, or if its simple
                    // type is itself non-empty by this same test. A type with no instance fields
                    // is empty.
                    if( type.isSimple() ) {
                        if( !isEmptyStructureType( type.getSimpleType(), visitedValues ) ) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
        };
    }
    
    @Override
    protected final ViolationDetector createViolationDetector(final SimulationBasedRuleEnforcer.RuleState state) {
        // Violations are detected by the shared incorrect-usage detector, which is given the rule
        // state and this enforcer.
        return new IncorrectUsageRuleEnforcer.IncorrectUsageDetector(state,this);
    }


}
