package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Answers which exception types methods, calls and exception blocks can throw, and which elements
 * generate them.
 */
public interface IExceptionsFinder {

  /**
   * Get types of exceptions that could be thrown from given method.
   * 
   * @param method method to be analyzed
   * @return array of modelGeneralTypes that could be thrown (from this method or any method called from it).
   *         Returns empty array when none of exceptions could be thrown.
   */
  IModelGeneralType[] getThrownTypes(IModelMethod method);

  /**
   * Get types of exceptions that can be thrown inside one method.
   * 
   * @param methodCall call of method to analyze
   * @return array of modelGeneralTypes that could be thrown from this method. Returns empty array when
   *         none of exceptions could be thrown.
   */
  IModelGeneralType[] getPossibleThrownTypes(IMethodCall methodCall);

  /**
   * Does the method always throw some exception? I.e. the return value is not reachable.
   * 
   * @param method method to check.
   * @return true if no return value is reached during execution, false otherwise
   **/
  boolean isAlwaysThrows(IModelMethod method);

  /**
   * Get types of exceptions that could be thrown inside exception block.
   * 
   * @param exceptionBlock exception block to check
   * @return array of modelGeneralTypes that could be thrown from given exception block.
   */
  IModelGeneralType[] getThrownTypes(IExceptionBlock exceptionBlock);

  /**
   * Find elements that throws exception of given type into given method.
   * 
   * @param method method to be checked
   * @param exceptionType type of exception
   * @return array of elements throwing this exception.
   */
  IControlFlowElement[] getExceptionGenerators(IModelMethod method, IModelGeneralType exceptionType);

  /**
   * Find elements that throws exception of given type into given exception block.
   * 
   * @param exceptionBlock exception block to be checked
   * @param exceptionType type of exception
   * @return array of elements throwing this exception.
   */
  IControlFlowElement[] getExceptionGenerators(IExceptionBlock exceptionBlock,
      IModelGeneralType exceptionType);
}
