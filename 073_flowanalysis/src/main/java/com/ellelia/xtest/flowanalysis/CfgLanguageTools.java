/*
 * Implements the language hooks that control-flow analysis asks for: branch-convergence checks on
 * predecessor flags, a method filter that rejects artificial methods, and resolution of a call
 * target's method within the target's type. When the target type differs from the declaring type,
 * that resolution substitutes the call target's type-parameter types into the reference method's
 * parameter types before searching the target type. The unchecked-exception check returns a score
 * instead of a boolean, built from whether the method is binary, has a control-flow graph
 * available and is virtual.
 */
package com.ellelia.xtest.flowanalysis;

import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.language.api.IMethodFilter;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.MethodDescriptorComparator;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UMethods;

import java.util.Iterator;
import java.util.Map;

public class CfgLanguageTools implements ICfgLanguageTools {

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBranchConvergenceForAndOrOrOperator( IControlFlowElement[] aPreviousFlowElements ) {

    // Returns true as soon as any predecessor carries flag IF_CONTROL; an empty array yields false.
    for (int i = 0; i < aPreviousFlowElements.length; i++) {
      if (UCfeFlags.testFlag(aPreviousFlowElements[i], UCfeFlags.IF_CONTROL)) {
        return true;
      }
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isGuardDefinition( IControlFlowElement cfe ) {
    // Every control-flow element is reported as not being a guard definition.
    return false;
  }

  @Override
  public IDefaultValuesFactory getDefaultValuesFactory() {
    // Any caller asking this implementation for a default-values factory fails with
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public IMethodFilter getMethodFilter() {
    return ArtificalMethodFilter.INSTANCE;
  }

  /**
   * Stateless filter shared through INSTANCE; the protected constructor still allows subclasses.
   */
  public static class ArtificalMethodFilter implements IMethodFilter {

    @Override
    public boolean accept( final IModelMethod method ) {
      return (!UFlags.isArtificial( method.getFlags() ));
    }

    protected ArtificalMethodFilter() {}

    public static final IMethodFilter INSTANCE = new ArtificalMethodFilter();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isMatchingVirtualMethod( IModelMethod reference, IModelMethod candidate ) {
    return UMethods.isSimilar( new MethodDescriptorComparator( reference ), new MethodDescriptorComparator( candidate ) );
  }

  @Override
  public IModelMethod findMatchingVirtualMethod( CallTarget target ) throws LanguageModelException {
    IModelMethod reference = target.getMethod();
    IModelType type = target.getType();
    IModelType declaringType = reference.getDeclaringType();

    // A call whose target type is the declaring type needs no search, so the reference method
    // itself is the match.
    if (declaringType.equals(type)) {
      return reference;
    }
    Map<Integer, IModelGeneralType> typeParametersMap = target.getTypeParameterTypes();
    Iterator<Map.Entry<Integer, IModelGeneralType>> it = typeParametersMap.entrySet().iterator();
    IModelGeneralType[]  orginalGenerics = reference.getParameterGeneralTypes();
    IModelGeneralType[]  genericsToReplace = reference.getParameterGeneralTypes();
    // Each map key is used as a parameter index, so a key outside the parameter array's bounds
    // throws ArrayIndexOutOfBoundsException.
    while(it.hasNext()) {
      Map.Entry<Integer, IModelGeneralType> entry = it.next();
      genericsToReplace[entry.getKey()] = entry.getValue();
    }
    
    MethodDescriptorComparator modelDesc = 
        new MethodDescriptorComparator(reference.getName(), reference.getDeclaringType(), reference.getFlags(), orginalGenerics, genericsToReplace);
    
    // The descriptor keeps the reference's name, declaring type and flags, so the search in the
    // target type compares these along with the substituted parameter types.
    IModelMethod matchingMethod = UMethods.findSimilarMethod( type, modelDesc );
    
    return matchingMethod;
  }
  
  @Override
  public int canThrowUncheckedExceptions(IModelMethod method) {
    
    int result = 0;
    // Binary methods return 3 at once and skip both checks below.
    if ( method.isBinary() ){
      return 3;
    }
    
    // Otherwise the score is 0, 1 or 2: for example, a non-binary virtual method with no
    // control-flow graph available scores 2, and a non-virtual one with a graph scores 0.
    if( !Configuration.isCfgAvailable( method ) ) {
      result++;
    }
    if( UFlags.isVirtual(method.getFlags()) ) {
      result++;
    }    
      
    return result;
  }
}
