/*
 * Represents an array element access whose index is not a fixed value but is tracked through
 * references to the region holding it. getIndexValue resolves the first visible reference in the
 * given path simulation state and reads the index value there. createCopy builds a new operation
 * with the same array type and the same references object.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public final class UnknownIndexArrayElementAccessOperation extends ArrayElementAccessOperation {

   private final References _referencesToIndex;

   public UnknownIndexArrayElementAccessOperation(RefineableGeneralType arrayType,
                                                  References referencesToIndex) {
      super(arrayType);
      _referencesToIndex = referencesToIndex;
   }

   @Override
   public void accept(IRegionOperationVisitor visitor) {
      visitor.visit(this);
   }

   /**
    * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementAccessOperation#getIndexValue(com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState)
    */
   @Override
   public Value getIndexValue(PathSimulationState simulationState) {
      //assume only one index as _referencesToIndex is now an approximation
      References.Reference ref =
         _referencesToIndex.visibleReferences().iterator().next();
      // The localized reference is resolved against the state passed in, so one operation can
      // yield different index values in different simulation states.
      Region indexRegion = ref.getLocalizedReference().getRegion(simulationState);
      return simulationState.getValue(indexRegion);
   }

   public References getReferencesToIndex() {
      return _referencesToIndex;
   }

   @Override
   protected ArrayElementAccessOperation createCopy() {
      return new UnknownIndexArrayElementAccessOperation(getArrayType(), _referencesToIndex);
   }

}
