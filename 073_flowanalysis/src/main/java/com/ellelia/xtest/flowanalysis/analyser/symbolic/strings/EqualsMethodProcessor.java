/*
 * Models an equality call by deciding its boolean result from the nullness of its arguments.
 * process reads the actual parameter regions of the current call. Exactly two regions are compared
 * with each other; any other count examines the first region alone. A definite true or false comes
 * out only in the null cases; everything else gives a fresh unknown. Every result is wrapped in a
 * NewValueAssignmentSimulator with the same assignment info.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.IModelProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;

public class EqualsMethodProcessor implements IModelProcessor {

   /**
    * The constructor is private, so instances come only from INSTANCE.
    */
   private EqualsMethodProcessor() {}

   @Override
   public IAssignmentSimulator process( SimulationModelDescriptor modelDescriptor,
                                        ISimulationContext context ) {

      PathSimulationState state = context.getSimulationState();
      Region[] regions = state.getEnvironment().peekCallStackVariables().getActualParameterRegions();

      IModelGeneralType boolType = context.getLanguageDialect().getPrimitiveBoolean();
      // Any count other than two goes to the single-parameter path, which reads regions[0]. An
      // empty array would therefore raise ArrayIndexOutOfBoundsException.
      return ( regions.length == 2 )
         ? processTwoParametersEquality(state, boolType, regions[0], regions[1])
         : processOneParameterEquality(state, boolType, regions[0]);
   }

   /**
    * A null argument makes the result false. Any other value gives an unknown result, because
    * contents are never compared.
    */
   private IAssignmentSimulator processOneParameterEquality( PathSimulationState state,
                                                             IModelGeneralType boolType,
                                                             Region paramRegion ) {

      Value value = USimulationStateReading.getRegionValue(state, paramRegion);
      if(value instanceof NullReference) {
         return
            new NewValueAssignmentSimulator(BooleanConstant.get(boolType, false), RegionAssignmentInfo.getOrCreate(4L));
      }

      return new NewValueAssignmentSimulator(state.createUnknownValue(), RegionAssignmentInfo.getOrCreate(4L));
   }

   /**
    * Examples: (null, null) gives true. (null, a reference with a known target) gives false.
    * (null, a reference without a known target) gives unknown, since that reference might itself
    * be null.
    */
   private IAssignmentSimulator processTwoParametersEquality( PathSimulationState state,
                                                              IModelGeneralType boolType,
                                                              Region r0, Region r1 ) {

      Value value0 = USimulationStateReading.getRegionValue(state, r0);
      Value value1 = USimulationStateReading.getRegionValue(state, r1);
      if(value0 instanceof NullReference && value1 instanceof NullReference) {
         return
            new NewValueAssignmentSimulator(BooleanConstant.get(boolType, true), RegionAssignmentInfo.getOrCreate(4L)) ;
      }
      // A null on one side proves inequality only when the other side is known to point at
      // something. The mirrored check below covers the opposite order.
      if( value0 instanceof NullReference &&
          USimulationStateReading.getReferenceTarget(state, r1) != null ) {

         return new NewValueAssignmentSimulator(
            BooleanConstant.get(boolType, false), RegionAssignmentInfo.getOrCreate(4L));
      }
      if( value1 instanceof NullReference &&
          USimulationStateReading.getReferenceTarget(state, r0) != null ) {

         return new NewValueAssignmentSimulator(
            BooleanConstant.get(boolType, false), RegionAssignmentInfo.getOrCreate(4L));
      }

      // Two values that are not null are not compared, so the result stays unknown.
      return new NewValueAssignmentSimulator(state.createUnknownValue(), RegionAssignmentInfo.getOrCreate(4L));
   }

   /**
    * One shared instance, since the processor holds no state.
    */
   public static IModelProcessor INSTANCE = new EqualsMethodProcessor();
}
