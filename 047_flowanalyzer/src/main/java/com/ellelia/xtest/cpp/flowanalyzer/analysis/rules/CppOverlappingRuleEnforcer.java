/*
 * Detects calls whose source and destination buffers may overlap. The constructor loads a method
 * model with buffer_dest, buffer_src and buffer_byte_size aspects and builds one matcher per
 * aspect. After each simulated method exit, the matchers find the call's source argument,
 * destination argument and byte size. Both buffers must resolve to scalar regions that hold
 * distinct unknown values with a known numeric difference. That difference is scaled by the
 * element size of the source's type and compared with the size argument. When the size can exceed
 * that distance, a violation naming both expressions is raised and the flow continues.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateNumeric;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.LValueSimpleConstraint;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;
import java.math.BigInteger;

public class CppOverlappingRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    /**
     * Each matcher maps a call to the model descriptor for one aspect; all three are fixed in the
     * constructor, the only place the model stream is read.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _srcBufferMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> _dstBufferMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> _sizeBufferByteMatcher;

    public CppOverlappingRuleEnforcer( InputStream model, ParameterizableMap parameters,
            IRuleDescriptor descriptor ) {
        super( parameters, descriptor );

        // Binds each aspect id to the tag name used for it in the model stream.
        IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] {
            new SimpleModelAspectInterpreter( ModelAspectId.BUFFER_DEST,
                "buffer_dest" ),
            new SimpleModelAspectInterpreter( ModelAspectId.BUFFER_SRC,
                "buffer_src" ),
            new SimpleModelAspectInterpreter( ModelAspectId.BUFFER_BYTE_SIZE,
                "buffer_byte_size" )
        };

        // The single model stream supplies all three aspects.
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(
            new InputStream[] { model }, aModelInterpreters );
        _srcBufferMatcher = new MethodCallMatcher<>( builder.getModeler( ModelAspectId.BUFFER_SRC ) );
        _dstBufferMatcher = new MethodCallMatcher<>( builder.getModeler( ModelAspectId.BUFFER_DEST ) );
        _sizeBufferByteMatcher = new MethodCallMatcher<>( builder.getModeler( ModelAspectId.BUFFER_BYTE_SIZE ) );
    }

    protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
        return new CppOverlappingVD( ruleState );
    }

    private class CppOverlappingVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        protected CppOverlappingVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
            super( ruleState );
        }

        @Override
        public void postSimulation( IPathElement element ) {
            super.postSimulation( element );
            // Only MethodExit elements are examined; every other element gets just the base
            // post-simulation step.
            if( !( element instanceof MethodExit ) ) {
                return;
            }
            IMethodCall call = ( ( MethodExit )element ).getMethodCall();
            Pair<ILValue, ScalarRegion> srcPariRegion = getAccesedObjectRegion( call, _srcBufferMatcher );
            Pair<ILValue, ScalarRegion> dstPariRegion = getAccesedObjectRegion( call, _dstBufferMatcher );
            // The size is computed before the null checks and can be null when the size argument
            // is neither a Value nor an ILValue.
            Value bufferSizeValue = getBufferSizeValue( call );

            // The call is skipped unless both the source and the destination resolve to an lvalue
            // with a scalar region.
            if( srcPariRegion == null || dstPariRegion == null ) {
                return;
            }

            if( areOverlapped( srcPariRegion.getSecond(), dstPariRegion.getSecond(), bufferSizeValue ) ) {
                String sSrc = UExpressionDumper.getPresentationForExpression(
                    getPath(), srcPariRegion.getFirst() );
                String sDest = UExpressionDumper.getPresentationForExpression(
                    getPath(), dstPariRegion.getFirst() );
                // Pattern 0 receives the source presentation first and the destination second.
                String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[] { sSrc, sDest } );
                violateAndContinueFlow( sMessage );
            }
        }

        private Value getBufferSizeValue( IMethodCall methodCall ) {
            IMethodDescriptor descriptor =
                _sizeBufferByteMatcher.getAssociatedObject( methodCall, methodCall.getTargetMethod(),
                    getState().getPath().getSimulationState() );
            // The size aspect picks out one argument. A constant Value is returned as is, and an
            // ILValue is resolved to its current simulated value.
            ISimpleExpression affectedExpression = UAffectedElement.getSingleAffectedElement(
                descriptor, methodCall, getState() );
            if( affectedExpression instanceof Value ) {
                return ( Value )affectedExpression;
            }

            if( affectedExpression instanceof ILValue ) {
                return USimulationStateReading.getValue(
                    getPath().getSimulationState(), ( ILValue )affectedExpression );
            }
            return null;
        }

        private Pair<ILValue, ScalarRegion> getAccesedObjectRegion( IMethodCall methodCall,
                IMethodCallMatcher<ModelMethodDescriptor> methodMatcher ) {
            IMethodDescriptor descriptor =
                methodMatcher.getAssociatedObject( methodCall, methodCall.getTargetMethod(),
                    getState().getPath().getSimulationState() );
            ISimpleExpression affectedExpression = UAffectedElement.getSingleAffectedElement(
                descriptor, methodCall, getState() );

            // No single matched argument means there is nothing to check, so null tells the caller
            // to skip.
            if( affectedExpression == null ) {
                return null;
            }

            // A non-lvalue expression leaves the region null, which fails the ScalarRegion test
            // below and returns null.
            Region affectedRegion = null;
            if( affectedExpression instanceof ILValue ) {
                affectedRegion = USimulationStateReading.getRegion(
                    getPath().getSimulationState(), ( ILValue )affectedExpression );
            }

            if( !( affectedRegion instanceof ScalarRegion ) ) {
                return null;
            }

            return new Pair<>( ( ILValue )affectedExpression, ( ScalarRegion )affectedRegion );
        }

        private boolean areOverlapped( ScalarRegion srcRegion, ScalarRegion dstRegion,
                Value buferSizeValue ) {
            UnknownValue srcValue = getUnknownValue( srcRegion );
            UnknownValue dstValue = getUnknownValue( dstRegion );

            // Buffers are compared through the unknown values stored in their regions. Concrete
            // values give null and are not handled, and identical values are not reported.
            if( srcValue == null || dstValue == null || srcValue.equals( dstValue ) ) {
                return false;
            }

            // Null when the simulation state cannot give a fixed offset between the two values.
            Integer diff = USimulationStateNumeric.getDifference(
                getPath().getSimulationState(), srcValue, dstValue );
            IModelGeneralType generalType = srcRegion.getType();
            // Only array or pointer types have an element size to scale by; all other types are
            // rejected.
            if( diff == null || !( generalType.isArray() || generalType.isPointer() ) ) {
                return false;
            }
            // -1 marks a missing element type. Only the source region's type is used for both
            // buffers.
            int size = generalType.getElementType() != null ? generalType.getElementType().getSize() : -1;
            if( size != -1 ) {
                // For example, a diff of -3 and an element size of 4 give a distance of 12 bytes.
                // Overlap is reported if the size value can be greater than 12 on this path, which
                // would break "size <= 12".
                return ULValueConstraint.canConstraintBeBroken(
                    getState(), buferSizeValue, new LValueSimpleConstraint(
                        LValueSimpleConstraint.SimpleConstraintType.LESS_THAN_OR_EQUAL,
                        BigInteger.valueOf( Math.abs( diff.intValue() * size ) ) ) );
            }
            else {
                return false;
            }
        }

        /**
         * Returns null for any value that is not an UnknownValue, which areOverlapped treats as no
         * overlap.
         */
        private UnknownValue getUnknownValue( Region region ) {
            Value value = USimulationStateReading.getRegionValue( getPath().getSimulationState(), region );
            return ( value instanceof UnknownValue ? ( UnknownValue )value : null );
        }
    }

}
