/*
 * Sorts a mixed list of trace elements into three typed lists by visiting each element during
 * construction. The lists are filled once, keep the input order within each kind, and are handed
 * out directly by the getters, so callers share them and can change them. Their types match the
 * inputs of the grouping entry points.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.visitor;

import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.AllocationTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.ArrayIndexesTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.ITraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.MethodCallArgumentTraceElement;

import java.util.ArrayList;
import java.util.List;

public class TraceElementCollector implements ITraceElementVisitor {

   private List<ArrayIndexesTraceElement> _arrayAccesses = new ArrayList<>();

   private List<MethodCallArgumentTraceElement> _methodCalls = new ArrayList<>();

   private List<AllocationTraceElement> _allocationTraceElements = new ArrayList<>();

   /**
    * An empty input leaves all three lists empty.
    */
   public TraceElementCollector(List<ITraceElement<?>> traceElements) {
      for (ITraceElement<?> te : traceElements) {
         // Passing this lets the element pick which visit method runs, so the collector needs no
         // instanceof checks.
         te.accept(this);
      }
   }

   public List<ArrayIndexesTraceElement> getArrayAccesses() {
      return _arrayAccesses;
   }

   public List<MethodCallArgumentTraceElement> getMethodCalls() {
      return _methodCalls;
   }

   public List<AllocationTraceElement> getAllocationTraceElements() {
      return _allocationTraceElements;
   }

   @Override
   public void visitArrayIndexesTraceElement(ArrayIndexesTraceElement traceElement) {
      _arrayAccesses.add(traceElement);
   }

   @Override
   public void visitMethodCallTraceElement(MethodCallArgumentTraceElement traceElement) {
      _methodCalls.add(traceElement);
   }

   @Override
   public void visitAllocationTraceElement(AllocationTraceElement allocationTraceElement) {
      _allocationTraceElements.add(allocationTraceElement);
   }

}
