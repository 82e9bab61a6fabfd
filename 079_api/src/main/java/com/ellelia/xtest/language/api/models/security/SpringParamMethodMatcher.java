/*
 * Decides whether a method reads Spring request-bound data through its parameters by checking each
 * parameter's annotations against a fixed list of Spring binding annotations. Each parameter gets
 * a per-position AFFECTED or NOT_AFFECTED flag, and a tainted-parameter descriptor is built only
 * when at least one parameter is flagged. The shared INSTANCE has no mutable state.
 */
package com.ellelia.xtest.language.api.models.security;

import com.ellelia.xtest.language.api.IModelAnnotation;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelAnnotation;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;

/**
 * Masked associated object matcher for methods which have Spring request binding annotations
 * (such as "@RequestParam") on their parameters.
 */
public class SpringParamMethodMatcher extends AbstractMethodMatcher<TaintedDataMethodDescriptor> {

  /**
   * Instance of this class.
   */
  public static final SpringParamMethodMatcher INSTANCE = new SpringParamMethodMatcher();

  /**
   * The type argument is not read; the result depends only on the method's parameter annotations.
   */
  @Override
  public TaintedDataMethodDescriptor getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
    // The parameter count comes from the general type names, and annotations are then fetched by
    // the same index.
    int paramsCount = method.getParameterGeneralTypeNames().length;
    IMethodDescriptor.LValueDescriptor[] parametersDescriptors = new IMethodDescriptor.LValueDescriptor[paramsCount];

    boolean bExistTaintedParameter = false;
    for( int i = 0; i < paramsCount; i++ ) {      
      IModelAnnotation[] paramsAnnotations = method.getParameterAnnotations(i);
      boolean bContainAnnotation = false;
      for (String sAnnotationName : _PARAM_ANNOTATIONS ){
        if( UModelAnnotation.containAnnotation( paramsAnnotations, sAnnotationName )){
          bContainAnnotation = true;
          bExistTaintedParameter = true;
          // Once one listed annotation matches, the remaining names need not be checked for this
          // parameter.
          break; //we only need "flag" that this parameter is tainted
        }
      }
      // For example, parameters (String, @RequestParam int) give the mask [NOT_AFFECTED,
      // AFFECTED].
      parametersDescriptors[i] = bContainAnnotation ? IMethodDescriptor.LValueDescriptor.AFFECTED
          : IMethodDescriptor.LValueDescriptor.NOT_AFFECTED;      
    }

    // A method with no parameters, or none annotated, yields null.
    if( !bExistTaintedParameter ) {
      // the mask is not appropriate for the method
      return null;
    }

    // Only the parameter mask varies; the two other lvalue slots are always NOT_AFFECTED.
    return new TaintedDataMethodDescriptor( ModelAspectId.TAINTED_PARAMETER, parametersDescriptors,
        IMethodDescriptor.LValueDescriptor.NOT_AFFECTED,
        IMethodDescriptor.LValueDescriptor.NOT_AFFECTED,
        TaintedDataCategory.TAINTED_DATA_SOURCE_SPRING_HTTP_REQUESTS,
           Messages.TaintedDataCategory_TAINTED_DATA_SOURCE_SPRING_HTTP_REQUEST);    
  }
  
  /**
   * These are fully qualified names, checked in this order.
   */
  private static final String _PARAM_ANNOTATIONS[] = { 
      "org.springframework.web.bind.annotation.RequestParam",
      "org.springframework.web.bind.annotation.ModelAttribute",
      "org.springframework.web.bind.annotation.PathVariable",
      "org.springframework.web.bind.annotation.RequestBody", 
  };
}
