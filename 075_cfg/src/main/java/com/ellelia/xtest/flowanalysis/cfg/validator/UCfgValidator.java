/*
 * Checks single control-flow elements against a fixed series of rules: links that agree with
 * neighbours, duplicate-free neighbour lists, declaration flags on temporaries, type compatibility
 * of assignments and calls, membership in the given graph and a containing block with a leader.
 * Each rule is an IGraphElementValidator held in a static field. validateCfe walks them in array
 * order and reports the message of the first one that fails. The type check is the one validator
 * that keeps state: its isValid builds the text that its getErrorMessage then returns.
 */
package com.ellelia.xtest.flowanalysis.cfg.validator;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;

public final class UCfgValidator {

  /**
   * Stops at the first failing validator, so later rules are not evaluated for that element and
   * only one message comes back; a null result means every rule passed.
   */
  public static String validateCfe(IMethodCfg cfg, IControlFlowElement cfe) {
    for (int i = 0; i < _ELEMENT_VALIDATORS.length; i++) {
      final IGraphElementValidator gdv = _ELEMENT_VALIDATORS[i];
      // getErrorMessage is read right after isValid because the type validator's message depends
      // on the element it has just checked.
      if (!gdv.isValid(cfe, cfg))
        return gdv.getErrorMessage();
    }
    return null;
  }

  ////////////////////////////// graph validators settings

  private static final IGraphElementValidator _CONTAINING_GRAPH_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg) {
      // Identity comparison: an element that reports an equal but distinct graph object still
      // fails.
      return cfe.getCfg() == cfg;
    }

    public String getErrorMessage() {
      return "Element containing the graph is different"; //$NON-NLS-1$
    }
  };

  private static final IGraphElementValidator _TEMPVARS_DECLARATIONS_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg) {
      // Elements that define nothing pass.
      if(!(cfe instanceof IDefinition)) {
        return true;
      }
      ILValue[] definedVars = ((IDefinition)cfe).getDefinedVariables();
      // Only the first temporary without full-scope life matters: its flag test decides the result
      // and later defined variables are not looked at. Temporaries with full-scope life and
      // ordinary variables never require the DECLARATION flag.
      for (int i = 0; i < definedVars.length; ++i) {
        if(definedVars[i] instanceof TemporaryVariable && !((TemporaryVariable)definedVars[i]).hasFullScopeLife()) {
            return UCfeFlags.testFlag(cfe, UCfeFlags.DECLARATION);
        }
      }
      return true;
    }

    public String getErrorMessage() {
      return "Temporary variable definition is not a declaration."; //$NON-NLS-1$
    }
  };

  private static final IGraphElementValidator _NEXT_ELEMENTS_UNIQUE_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg) {
      return UArrays.isUnique(cfe.getPossibleNextFlowElements());
    }

    public String getErrorMessage() {
      return "The next set of elements contains duplicate entries."; //$NON-NLS-1$
    }
  };

  private static final IGraphElementValidator _PREV_ELEMENTS_UNIQUE_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg) {
      return UArrays.isUnique(cfe.getPreviousFlowElements());
    }

    public String getErrorMessage() {
      return "The previous set of elements contains duplicate entries."; //$NON-NLS-1$
    }
  };
  
  private static final IGraphElementValidator _NEXT_ELEMENTS_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg) {
      // Both link checks delegate to UControlFlowElement; together they require the edge lists on
      // the two ends of each link to agree, as their messages state.
      return UControlFlowElement.areNextFlowElementsOk(cfe);
    }

    public String getErrorMessage() {
      return "The element is not one of the previous elements of its next elements."; //$NON-NLS-1$
    }
  };

  private static final IGraphElementValidator _PREV_ELEMENTS_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg) {
      return UControlFlowElement.arePreviousFlowElementsOk(cfe);
    }

    public String getErrorMessage() {
      return "The element is not one of the next elements of its previous elements."; //$NON-NLS-1$
    }
  };
  
  private static final IGraphElementValidator _CONTAINING_BLOCK_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg) {
      // An element with no containing block passes; one with a block fails only when that block
      // has no leader, which the message reports as an empty block.
      return cfe.getContainingBlock() == null || cfe.getContainingBlock().getLeader() != null;
    }

    public String getErrorMessage() {
      return "Containing block is empty."; //$NON-NLS-1$
    }
  };
  
  /**
   * A single shared instance keeps the last failure text in _sErrorMessage, so getErrorMessage is
   * only meaningful for the most recent isValid call.
   */
  private final static class TypeCompatibililyValidator implements IGraphElementValidator {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg cfg) {
      // Reset on every call so the message from an earlier failing element never survives a later
      // pass.
      _sErrorMessage = "no errors"; //$NON-NLS-1$
      if(cfe instanceof ISimpleAssignment) {
        ISimpleAssignment def = (ISimpleAssignment)cfe;
        IModelGeneralType lhsType = def.getDefinedVariable().getType();
        IExpression definingExpr = def.getDefiningExpression();
        // An untyped defining expression cannot be compared, so the assignment is accepted.
        if(definingExpr instanceof ITyped) {
          IModelGeneralType rhsType = ((ITyped)definingExpr).getType();
          boolean bResult = checkTypesCompatibility(lhsType, rhsType);
          if(!bResult) {
            _sErrorMessage = "Incompatible types for the definition: [" + def + "], LHS Type: " + lhsType + ", RHS Type: " + rhsType; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
          }
          return bResult;
        }
        else {
          return true;
        }
      }
      else if(cfe instanceof IMethodCall) {
        IMethodCall methodCall = (IMethodCall)cfe;
        StringBuilder sbErrorMessagePart = new StringBuilder();
        // The && short-circuits: parameter types are checked only when the return type is
        // compatible, so a failure message holds either return-type or parameter problems, not
        // both.
        boolean bResult = isMethodReturnTypeOk(sbErrorMessagePart, methodCall) &&
            areMethodParameterTypesOk(sbErrorMessagePart, methodCall);
        if(!bResult) {
          StringBuilder errorMessage = new StringBuilder("Failed type compatibility for method call "); //$NON-NLS-1$
          SourceLocation elementLocation = methodCall.getSourceLocation();
          // The header names the call by source location when known, otherwise by the target
          // method's name, followed by CRLF and the collected detail lines.
          if(elementLocation != null) {
            errorMessage.append(elementLocation.toString());
          }
          else {
            errorMessage.append(methodCall.getTargetMethod().getName());
          }
          errorMessage.append("\r\n"); //$NON-NLS-1$
          errorMessage.append(sbErrorMessagePart);
          _sErrorMessage = errorMessage.toString();
        }
        return bResult;
      }
      return true;
    }
    
    private static boolean areMethodParameterTypesOk(StringBuilder sbErrorMessage, IMethodCall methodCall) {
      IModelMethod targetMethod = methodCall.getTargetMethod();
      ISimpleExpression[] aActualParameters = methodCall.getParameters();
      final int actualParametersLength = aActualParameters.length;
      // A call with no actual parameters passes before the formal list is read, even if the target
      // method declares formal parameters.
      if(actualParametersLength == 0) {
        return true;
      }
      boolean bAreParameterTypesOk = true;
      IModelGeneralType[] aFormalParameterTypes = targetMethod.getParameterGeneralTypes();
      final int formalParameterTypesLength = aFormalParameterTypes.length;
      
      // Fewer actuals than formals fails at once. More actuals than formals is accepted and the
      // extra actuals stay unchecked; for example, 3 actuals against 2 formals checks indices 0
      // and 1 only.
      if(actualParametersLength < formalParameterTypesLength) {
        sbErrorMessage.append(" - the number of actual parameters (").append(actualParametersLength).append(") is less than the number of formal parameters (").append(formalParameterTypesLength).append(')'); //$NON-NLS-1$ //$NON-NLS-2$
        return false;
      }
      
      // Unlike the return-type check, this loop does not stop at the first mismatch: each
      // incompatible typed parameter adds its own line with its zero-based index, and untyped
      // parameters are skipped.
      for(int i=0; i<formalParameterTypesLength; i++) {
        final ISimpleExpression param = aActualParameters[i];
        if(param instanceof ITyped && !checkTypesCompatibility(aFormalParameterTypes[i], ((ITyped)param).getType())) {
          bAreParameterTypesOk = false;
          sbErrorMessage.append(" - incompatible type for the parameter #").append(i).append(" (").append(param).append("). Expected-[").append(aFormalParameterTypes[i]).append("], but received-[").append(((ITyped)param).getType()).append(']'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
          sbErrorMessage.append("\r\n"); //$NON-NLS-1$
        }
      }
      return bAreParameterTypesOk;
    }
    
    private static boolean isMethodReturnTypeOk(StringBuilder sbErrorMessage, IMethodCall methodCall) {
      IModelMethod targetMethod = methodCall.getTargetMethod();
      boolean bIsReturnTypeOk = true;
      ILValue definedVariable = methodCall.getDefinedVariable();
      // Calls that define no variable pass, and so does a target method whose return type is null.
      if(definedVariable != null) {
        IModelGeneralType lhsType = null;
        IModelGeneralType rhsType = null;
        lhsType = definedVariable.getType();
        rhsType = targetMethod.getReturnGeneralType();
        if(rhsType != null) {
          bIsReturnTypeOk = checkTypesCompatibility(lhsType, rhsType);
          if(!bIsReturnTypeOk) {
            sbErrorMessage.append(" - incompatible return type: LHS Type: ").append(lhsType).append(", RHS Type: ").append(rhsType).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          }
        }
      }
      return bIsReturnTypeOk;
    }
    
    /**
    * Checks whether the second type can be converted to the first one.
    */
   private static boolean checkTypesCompatibility(IModelGeneralType expectedType, IModelGeneralType checkedType) {
     // 1) check array type compatibility
     if(checkedType.isArray()) {
       // An array may go to a target named System.Array, or to a non-array target that
       // UModelGeneralType accepts for arrays; otherwise the comparison continues on the element
       // type.
       if("System.Array".equals(expectedType.getName())) { //$NON-NLS-1$
         return true;
       }
       if(!expectedType.isArray() && UModelGeneralType.isArrayTypeAssignableToNonArrayType(expectedType)) {
         return true;
       }
       checkedType = checkedType.getElementType();
     }
     // Expected array types are reduced on their own, so one level of array is removed from each
     // side; an expected int[] against a checked int compares int with int.
     if(expectedType.isArray()) {
       expectedType = expectedType.getElementType();
     }
     // For two primitives, only the boolean category has to match once typedefs, volatile, const
     // and atomic are removed: int into char passes, bool into int fails.
     if(checkedType.isPrimitive() && expectedType.isPrimitive()) {
       checkedType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(checkedType);
       expectedType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(expectedType);
       return UModelGeneralType.isBoolean(expectedType) == UModelGeneralType.isBoolean(checkedType);
     }
     else if(checkedType.isSimple() && expectedType.isSimple()) {
       // Simple non-primitive pairs defer to UModelGeneralType.isAssignableFrom; all other
       // combinations are accepted.
       return UModelGeneralType.isAssignableFrom(expectedType, checkedType);
     }
     return true;
    }
    
    public String getErrorMessage() {
      return _sErrorMessage;
    }
    
    /**
     * Holds "no errors" after a passing call and null before the first call.
     */
    private String _sErrorMessage = null;
  }
  
  private static final IGraphElementValidator _TYPE_COMPATIBILITY_CHECK = new TypeCompatibililyValidator();


  /**
   * Must stay declared after the validator fields, because static fields initialize in textual
   * order and an earlier array would be filled with nulls. The order decides which message wins
   * when several rules fail, and the link checks come first.
   */
  private static final IGraphElementValidator[] _ELEMENT_VALIDATORS = { 
    _NEXT_ELEMENTS_CHECK, 
    _PREV_ELEMENTS_CHECK, 
    _NEXT_ELEMENTS_UNIQUE_CHECK,
    _PREV_ELEMENTS_UNIQUE_CHECK,
    _TEMPVARS_DECLARATIONS_CHECK,
    _TYPE_COMPATIBILITY_CHECK, 
    _CONTAINING_GRAPH_CHECK,
    _CONTAINING_BLOCK_CHECK
  };
}
