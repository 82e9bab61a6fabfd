/*
 * Decides whether two control-flow elements taken from separately built program models describe
 * the same content, since they are never the same objects. equalsContent runs cheap checks first:
 * same reference, same runtime class, matching ids from two identifier providers (one per model),
 * and matching containing exception blocks. Only then does it run a per-call CfeComparatorVisitor
 * on the first element, which casts the second to the same interface and compares the
 * type-specific parts. Expressions are compared through the injected IExpressionComparator, while
 * the ids come from providers that live as long as this comparator.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.common.IdentifierProvider;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.api.cfg.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IAssert;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IConditional;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDeallocation;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.IMultiDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.INoOp;
import com.ellelia.xtest.flowanalysis.api.cfg.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IReturnStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeEnd;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeStart;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IThrowStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IUnprocessedCodeElement;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Arrays;

public class CfeContentComparator {

   /**
    * Shared by every visit method for comparing expressions, expression arrays, defined variables
    * and parameters.
    */
   private final IExpressionComparator     _expressionComparator;
   /**
    * Each provider lives as long as this comparator, so every equalsContent call on one instance
    * uses the same two providers; elements of the first model always go to this one and elements
    * of the second model to _idProvider2.
    */
   private final IdentifierProvider        _idProvider1 = new IdentifierProvider();
   private final IdentifierProvider        _idProvider2 = new IdentifierProvider();

   public CfeContentComparator( IExpressionComparator expressionComparator_p ) {
      _expressionComparator = expressionComparator_p;
   }

   /**
    * Returns true if two IControlFlowElements seems to have the same content (both elements have
    * been obtained from different program model - hence they will not be "equal" object).
    */
   public boolean equalsContent( IControlFlowElement cfe1_p, IControlFlowElement cfe2_p ) {
      // Identical references, including two nulls, match at once. If only one argument is null,
      // the getClass call below throws, so both must be non-null unless they are the same object.
      if( cfe1_p == cfe2_p ) {
         return true;
      }
      // This class check is what makes the unchecked casts of _other inside the visitor safe,
      // because both elements then implement the same visited interface.
      if( cfe1_p.getClass() != cfe2_p.getClass() ) {
         return false;
      }
      // Each element's id is drawn from its own model's provider, and the check passes only when
      // both providers return the same id.
      if( _idProvider1.getId( cfe1_p ) != _idProvider2.getId( cfe2_p ) ) {
         return false;
      }

      if( !compareContainingBlocks( cfe1_p.getContainingBlock(), cfe2_p.getContainingBlock() ) ) {
         return false;
      }

      // A new visitor is made on each call because it holds the other element and its own result
      // flag.
      CfeComparatorVisitor visitor = new CfeComparatorVisitor( cfe2_p );
      // The visit method that runs sets the visitor's result.
      cfe1_p.accept( visitor );
      return visitor.getResult();
   }

   /**
    * Checks only that the blocks have the same shape, not the same content. Both null or the same
    * reference gives true, exactly one null gives false, and otherwise the result is true only
    * when both blocks share a runtime class.
    */
   private static boolean compareContainingBlocks( IExceptionBlock containingBlock1_p,
         IExceptionBlock containingBlock2_p ) {
      if( containingBlock1_p == containingBlock2_p ) {
         return true;
      }

      // we want to compare if both containing blocks are non-null and of the same type
      if( containingBlock1_p == null || containingBlock2_p == null ) {
         return false;
      }
      if( containingBlock1_p.getClass() != containingBlock2_p.getClass() ) {
         return false;
      }

      return true;
   }

   /**
    * Double-dispatch helper: the first element picks the visit method, and that method compares
    * the first element against _other, which has already been checked to be of the same class.
    */
   private final class CfeComparatorVisitor implements ICfgElementVisitor {

      private final IControlFlowElement _other;
      /**
       * Starts false and is overwritten by whichever visit method the element dispatches to.
       */
      private boolean                   _bResult = false;

      /**
       * Creates a new instance of this CfeComparatorVisitor.
       *
       * @param other_p ControlFlowElement to compare.
       */
      CfeComparatorVisitor( IControlFlowElement other_p ) {
         _other = other_p;
      }

      /**
       * Result of comparison.
       *
       * @return boolean value.
       */
      public boolean getResult() {
         return _bResult;
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IMethodCall)
       */
      public void visit( IMethodCall methodCall_p ) {
         // The comparisons are chained with &&, so once one fails the remaining expression
         // comparisons are skipped. The target method comes from the source descriptor, while the
         // target object, defined variable and parameters come from the binary descriptor.
         final IMethodCall other = (IMethodCall)_other;
         _bResult = compareMethods( methodCall_p.getSourceDescriptor().getTargetMethod(),
            other.getSourceDescriptor().getTargetMethod() );
         _bResult = _bResult
            && _expressionComparator.compare(
               methodCall_p.getBinaryDescriptor().getTargetObject(),
               other.getBinaryDescriptor().getTargetObject() );
         _bResult = _bResult
            && _expressionComparator.compare(
               methodCall_p.getBinaryDescriptor().getDefinedVariable(),
               other.getBinaryDescriptor().getDefinedVariable() );
         _bResult = _bResult
            && _expressionComparator.compare(
               methodCall_p.getBinaryDescriptor().getParameters(),
               other.getBinaryDescriptor().getParameters() );
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * ISwitchStatement)
       */
      public void visit( ISwitchStatement switchStatement_p ) {
         final ISwitchStatement other = (ISwitchStatement)_other;
         // Case values are compared element by element with Arrays.equals, in order, so a
         // reordered case array does not match even if the control values do.
         _bResult = compareConditionals( switchStatement_p, other )
            && Arrays.equals( switchStatement_p.getCases(), other.getCases() );
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IIfStatement)
       */
      public void visit( IIfStatement ifStatement_p ) {
         // Apart from the control value, an if statement also needs its then and else successors
         // to line up by id.
         _bResult = compareIfStatements( ifStatement_p, (IIfStatement)_other );
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IAssert)
       */
      public void visit( IAssert assertElement_p ) {
         _bResult = compareConditionals( assertElement_p, (IAssert)_other );
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IScopeStart)
       */
      public void visit( IScopeStart scopeStart_p ) {
         // A scope start carries nothing more to compare here. Class, id and containing block were
         // already checked in equalsContent, so it matches.
         _bResult = true;
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IScopeEnd)
       */
      public void visit( IScopeEnd scopeEnd_p ) {
         _bResult = true;
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IAcquireLockElement)
       */
      public void visit( IAcquireLockElement acquireLockElement_p ) {
         // Lock elements are treated like scope markers: once the earlier checks in equalsContent
         // pass, they match without looking at any lock object.
         _bResult = true;
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IReleaseLockElement)
       */
      public void visit( IReleaseLockElement releaseLockElement_p ) {
         _bResult = true;
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IThrowStatement)
       */
      public void visit( IThrowStatement throwStatement_p ) {
         // The thrown values are compared only through the expression comparator.
         _bResult = _expressionComparator.compare(
            throwStatement_p.getThrownValue(),
            ((IThrowStatement)_other).getThrownValue() );
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IReturnStatement)
       */
      public void visit( IReturnStatement returnStatement_p ) {
         _bResult = _expressionComparator.compare(
            returnStatement_p.getReturnedValue(),
            ((IReturnStatement)_other).getReturnedValue() );
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * ISimpleAssignment)
       */
      public void visit( ISimpleAssignment definition_p ) {
         final ISimpleAssignment other = (ISimpleAssignment)_other;
         // First the defining expressions must match, then the single defined variable.
         _bResult = compareDefinitions( definition_p, other );
         _bResult = _bResult
            && _expressionComparator.compare(
               definition_p.getDefinedVariable(),
               other.getDefinedVariable() );
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * IMultiDefinitionCfe)
       */
      public void visit( IMultiDefinitionCfe definition_p ) {
         final IMultiDefinitionCfe other = (IMultiDefinitionCfe)_other;
         // Same as for a simple assignment, except that the whole array of defined variables goes
         // to the expression comparator.
         _bResult = compareDefinitions( definition_p, other );
         _bResult = _bResult
            && _expressionComparator.compare(
               definition_p.getDefinedVariables(),
               other.getDefinedVariables() );
      }

      /*
       * @see
       * com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow
       * )
       */
      public void visit( IJumpInFlow jumpInFlow_p ) {
         // Jumps match without comparing their targets. Only the id and containing-block checks in
         // equalsContent decide them.
         _bResult = true;
      }

      /*
       * @see com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.
       * INoOp)
       */
      public void visit( INoOp noOp_p ) {
         _bResult = true;
      }

      /*
       * @see
       * com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor#visit(com.ellelia.xtest.flowanalysis.api.cfg.IDeallocation
       * )
       */
      public void visit( IDeallocation deallocation_p ) {
         // Only the deallocated object is compared.
         _bResult = _expressionComparator.compare(
            deallocation_p.getDeallocatedObject(),
            ((IDeallocation)_other).getDeallocatedObject() );
      }

      public void visit( IUnprocessedCodeElement unprocessedCodeElement_p ) {
         // Unprocessed code has no structure to compare, so its description is the only content
         // and is compared with UObject.equals.
         _bResult = UObject.equals( unprocessedCodeElement_p.getDescription(),
            ((IUnprocessedCodeElement)_other).getDescription() );
      }

      private boolean compareIfStatements( IIfStatement ifStatement1_p, IIfStatement ifStatement2_p ) {
         // Successor elements of the first model get ids from _idProvider1 and those of the second
         // model from _idProvider2. For example, then-elements with ids 7 and 7 pass, but ids 7
         // and 8 fail before the condition is looked at.
         if( _idProvider1.getId( ifStatement1_p.getThenFlowElement() ) != _idProvider2
            .getId( ifStatement2_p.getThenFlowElement() ) ) {
            return false;
         }
         if( _idProvider1.getId( ifStatement1_p.getElseFlowElement() ) != _idProvider2
            .getId( ifStatement2_p.getElseFlowElement() ) ) {
            return false;
         }
         // The condition is compared last, only after both successor ids have matched.
         return compareConditionals( ifStatement1_p, ifStatement2_p );
      }

      /**
       * Shared by if statements, switch statements and asserts. For all three, only the control
       * value is compared here.
       */
      private boolean compareConditionals( IConditional conditional1_p, IConditional conditional2_p ) {
         return _expressionComparator.compare( conditional1_p.getControlValue(),
            conditional2_p.getControlValue() );
      }

      private boolean compareDefinitions( IDefinition definition1_p, IDefinition definition2_p ) {
         return _expressionComparator.compare( definition1_p.getDefiningExpression(),
            definition2_p.getDefiningExpression() );
      }

      private boolean compareMethods( IModelMethod method1_p, IModelMethod method2_p ) {
         // Methods are compared with UObject.equals on the model method objects instead of through
         // the expression comparator.
         return UObject.equals( method1_p, method2_p );
      }

   }

}
