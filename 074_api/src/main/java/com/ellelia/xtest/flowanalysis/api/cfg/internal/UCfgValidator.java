/*
 * Checks one control flow element of a method graph against a fixed list of structural and type
 * rules, and reports the first broken rule as a message. Most rules pair a test with a fixed
 * message. The type compatibility rule instead builds its message during the test and keeps it in
 * a field until the next test. The rules cover graph membership, the symmetry and uniqueness of
 * next and previous links, declaration flags on temporary definitions, non-empty containing
 * blocks, and type matching for simple assignments and for method call return values and
 * parameters.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;

public final class UCfgValidator {

  /**
   * Checks CFE for errors. 
   * 
   * @param graph
   * @param cfe
   * @return test result or <code>null</code> if ok or error message if test fails .
   */
  public static String validateCfe(IMethodCfg graph, IControlFlowElement cfe) {
    // Validators run in array order and the loop stops at the first failure, so at most one
    // message is returned. The message is read right after that validator's isValid, which the
    // type check needs because it sets its message during the test.
    for (int i =0; i< _ELEMENT_VALIDATORS.length; i++) {
      IGraphElementValidator validator = _ELEMENT_VALIDATORS[i];
      if (!validator.isValid(cfe,  graph)) {
        return validator.getErrorMessage();
      }
    }
    // Null means every validator passed.
    return  null;
  }
  
  private static final IGraphElementValidator _CONTAINING_GRAPH_CHECK = new IGraphElementValidator() {
    
    public  boolean isValid(IControlFlowElement element, IMethodCfg graph) {
      // Compared by identity, not equals, so the element must point at this very graph object.
      return element.getCfg() == graph;
    }

    public String getErrorMessage() {
      return "Element's containing graph is different";
    }
  } ;
  
  private static final IGraphElementValidator _TEMPVARS_DECLARATIONS_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg graph) {
      if( !( cfe instanceof IDefinition ) ) {
        return true;
      }
      
      ILValue[] aDefinedVar = ( (IDefinition)cfe ).getDefinedVariables();
      for( int i = 0; i < aDefinedVar.length; i++ ) {
        // Only temporaries without full scope life need the declaration flag. The first such
        // variable decides the result, and later variables are not looked at.
        if((aDefinedVar[i] instanceof TemporaryVariable) && !((TemporaryVariable)aDefinedVar[i]).hasFullScopeLife()) {
            // flag 128 marks the element as a declaration
            return UCfeFlags.testFlag(cfe, UCfeFlags.DECLARATION);
        }
      }  
      return true;
    };

    public String getErrorMessage() {
      return "Temporary variable definition is not a declaration.";
    };
  };
  
  private static final IGraphElementValidator _NEXT_ELEMENTS_UNIQUE_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg graph) {
        // Duplicates in the successor array fail this rule even when the links are otherwise
        // symmetric.
        return UArrays.isUnique( cfe.getPossibleNextFlowElements() );
      };
    public String getErrorMessage() {
      return "Next elements set contains duplicate entries.";
    };;
  };
  
  private static final IGraphElementValidator _PREV_ELEMENTS_UNIQUE_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg graph) {
      return UArrays.isUnique( cfe.getPreviousFlowElements() );
    };
    public String getErrorMessage() {
      return "Previous elements set contains duplicate entries.";
    };
  };
  
  private static final IGraphElementValidator _NEXT_ELEMENTS_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg graph) {
      return UControlFlowElement.areNextFlowElementsOk(cfe);
    }
    public String getErrorMessage() {
      return "Element is not previous in set of its next elements.";
    }
  };
  
  private static final IGraphElementValidator _PREV_ELEMENTS_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg graph) {
      return UControlFlowElement.arePreviousFlowElementsOk(cfe);
    }
    public String getErrorMessage() {
      return "Element is not next in set of its previous elements.";
    }
  };
  
  private static final IGraphElementValidator _CONTAINING_BLOCK_CHECK = new IGraphElementValidator() {
    public boolean isValid(IControlFlowElement cfe, IMethodCfg graph) {
      // A block without a leader counts as empty; an element with no containing block passes.
      return cfe.getContainingBlock() == null || cfe.getContainingBlock().getLeader() != null;
    }
    public String getErrorMessage() {
      return "Containing block is empty.";
    }
  };
  
  private static final IGraphElementValidator _TYPE_COMPATIBILITY_CHECK = new TypeCompatibililyValidator();
  
  /**
   * The order sets which message wins when an element breaks several rules: link symmetry is
   * reported before uniqueness, and graph membership only after the type check.
   */
  private static final IGraphElementValidator[] _ELEMENT_VALIDATORS = new IGraphElementValidator[] {
    _NEXT_ELEMENTS_CHECK,
    _PREV_ELEMENTS_CHECK,
    _NEXT_ELEMENTS_UNIQUE_CHECK,
    _PREV_ELEMENTS_UNIQUE_CHECK,
    _TEMPVARS_DECLARATIONS_CHECK, 
    _TYPE_COMPATIBILITY_CHECK,
    _CONTAINING_GRAPH_CHECK,
    _CONTAINING_BLOCK_CHECK
  };
  
  
  private static final class TypeCompatibililyValidator implements IGraphElementValidator {
    
    /**
     * Written on every isValid call and read by getErrorMessage, so the text always belongs to the
     * most recent test on this single shared instance.
     */
    private String _sErrorMessage = null;
    
    public boolean isValid(IControlFlowElement cfe, IMethodCfg graph) {
      // Reset first, so a passing test never leaves behind the text of an earlier failure.
      _sErrorMessage = "no errors";
      
      if( cfe instanceof ISimpleAssignment) {
        ISimpleAssignment definition = (ISimpleAssignment)cfe;

        IModelGeneralType lhsType = definition.getDefinedVariable().getType();

        IExpression expression = definition.getDefiningExpression();
        // Only typed right-hand sides are compared; an untyped defining expression falls through
        // to the final true.
        if( expression instanceof ITyped ) {
          IModelGeneralType rhsType = ( (ITyped)expression ).getType();
          boolean bResult = checkTypesCompatibility( lhsType, rhsType );
          if( !bResult ) {
            _sErrorMessage = "Incompatible types for the definition: [" + definition + "], LHS Type: " + lhsType +
                             ", RHS Type: " + rhsType;
          }
          return bResult;
        }
      }
      else
      if( cfe instanceof IMethodCall ) {
        IMethodCall methodCall = (IMethodCall)cfe;
        
        StringBuilder sbErrorMessagePart = new StringBuilder();  
        // Short-circuit: when the return type fails, the parameters are not checked, so the
        // message lists only the return problem.
        boolean bResult = isMethodReturnTypeOk(sbErrorMessagePart, methodCall) &&
                          areMethodParameterTypesOk(sbErrorMessagePart, methodCall);
        
        if( !bResult ) {
          StringBuilder errorMessage = new StringBuilder("Failed type compatibility for method call ");
          
          // The call is named by its source location when one is known, otherwise by the target
          // method's name, followed by the collected detail lines.
          SourceLocation elementLocation = methodCall.getSourceLocation();
          if( elementLocation != null ) {
           errorMessage.append(elementLocation.toString());
          }else {
            errorMessage.append(methodCall.getTargetMethod().getName());
          }
          errorMessage.append("\r\n");
          errorMessage.append(sbErrorMessagePart);
          _sErrorMessage =  errorMessage.toString();
        }  
        return bResult; 
      }
      return true;
    };
    
   
    private static boolean areMethodParameterTypesOk(StringBuilder sbErrorMessage, IMethodCall methodCall) {
      IModelMethod targetMethod = methodCall.getTargetMethod();
  
      ISimpleExpression[] aActualParameters = methodCall.getParameters();
      int actualParametersLength = aActualParameters.length;
      // A call with no actual parameters is accepted at once, before the formal count is read.
      if(actualParametersLength == 0) {
        return true;
      }
      
      boolean bAreParameterTypesOk = true;
      
      IModelGeneralType []aFormalParameterTypes = targetMethod.getParameterGeneralTypes();
      int formalParameterTypesLength = aFormalParameterTypes.length;
      // Only too few actuals is an error. Extra actuals are allowed and go unchecked; for example,
      // 3 actuals against 2 formals compares just indexes 0 and 1.
      if(actualParametersLength < formalParameterTypesLength) {
        sbErrorMessage.append(" - number of actual parameters (").append(actualParametersLength)
                      .append(") is less then number formal parameters (").append(formalParameterTypesLength)
                      .append(')');
        return false;
      }
      
      
      // Every mismatching parameter is reported rather than stopping at the first one, and each
      // message line gives the zero-based index.
      for(int i = 0; i < formalParameterTypesLength; i++) {
        ISimpleExpression param = aActualParameters[i];
        // Actual parameters that are not typed are skipped and count as compatible.
        if(param instanceof ITyped) {
          if(!checkTypesCompatibility(aFormalParameterTypes[i], ((ITyped)param).getType())) {
            bAreParameterTypesOk = false;
            sbErrorMessage.append(" - incompatible type for the parameter #").append(i)
                          .append(" (").append(param).append("). Expected-[") 
                          .append(aFormalParameterTypes[i]).append("], but was-[")
                          .append(((ITyped)param).getType()).append(']');
            sbErrorMessage.append("\r\n");
          }
        }
      }
         
      return bAreParameterTypesOk;
    }


    private static boolean isMethodReturnTypeOk(StringBuilder sbErrorMessage, IMethodCall methodCall) {
      IModelMethod targetMethod = methodCall.getTargetMethod();
      
      boolean bIsReturnTypeOk = true;
      
      ILValue definedVariable = methodCall.getDefinedVariable();
      // Calls whose result is not stored, or whose target method has no return type, pass the
      // return check.
      if( definedVariable != null ) {
        IModelGeneralType lhsType = null;
        IModelGeneralType rhsType = null;
        lhsType = definedVariable.getType();
          
        rhsType = targetMethod.getReturnGeneralType();
        if( rhsType != null ) {
          bIsReturnTypeOk = checkTypesCompatibility( lhsType, rhsType );
          if( !bIsReturnTypeOk ) {
            sbErrorMessage.append(" - incompatible return type: LHS Type: ").append(lhsType)
                          .append(", RHS Type: ").append(rhsType)
                          .append("\r\n");
            }
          }
        }
      return bIsReturnTypeOk;
    }
    
    
    private static boolean checkTypesCompatibility(IModelGeneralType expectedType, IModelGeneralType checkedType) {
      // For array values, a System.Array target or a non-array type that accepts arrays passes at
      // once. Otherwise both sides drop one level to their element types, so int[] into int[] ends
      // up comparing int with int.
      if(checkedType.isArray()) {
        if("System.Array".equals(expectedType.getName())) {
          return true;
        }else
        if(!expectedType.isArray() && UModelGeneralType.isArrayTypeAssignableToNonArrayType(expectedType)) {
          return true;
        }
          
        checkedType = checkedType.getElementType();
      }
      if(expectedType.isArray()) {
        expectedType = expectedType.getElementType();
      }
        
      // For two primitives, the only thing compared after stripping qualifiers is whether each one
      // is boolean. Two boolean primitives match, and two non-boolean primitives match.
      if( checkedType.isPrimitive() && expectedType.isPrimitive() ) {
        // - Need to skip modifiers - since asignment of 'const x*' to 'x* const' is perfectly okay.
        checkedType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(checkedType);  
        expectedType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(expectedType);
        return UModelGeneralType.isBoolean( expectedType ) == UModelGeneralType.isBoolean( checkedType );
      }
      else if( checkedType.isSimple() && expectedType.isSimple() ) {
        // Simple types use the model's assignability test, with the checked type as the source and
        // the expected type as the target.
        return UModelGeneralType.isAssignableFrom( expectedType, checkedType );
      }
      else {
        // - presently we are not interested in cases like: 
        // -- int* v = u; // u is simple type ('int **'
        // -- nor in similar cases, which cannot be determined at compile time. 
        return true;
      }
    }
    
    
    /**
     * Meaningful only right after isValid on this instance; before any test it returns null.
     */
    public String getErrorMessage() {
      return _sErrorMessage;
    }
    
  }
  
}
