/*
 * Service contract for one assertions framework. It names itself, points to a preferred testing
 * framework by id, and hands out the generator, an appender bound to a model context, and the
 * modifiers for a given call. The other methods classify things as assertions: exception info,
 * comment text, model methods, method declarations with an expected-exception check, and timeout
 * methods. getAssertionFailureType maps exception info to one of four failure kinds.
 */
package com.ellelia.xtest.testassist.api.testgen.assertions;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.flow.info.ExceptionInfo;
import com.ellelia.xtest.testassist.api.model.IModelContext;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.syntaxtree.IXMethodDeclaration;

import java.util.List;

public interface IAssertionsFramework extends IParasoftService {

  String getId();

  String getName();

  String getPreferredTestingFrameworkId();

  IAssertionsGenerator getGenerator();

  IAssertionsAppender getAppender( IModelContext modelContext );

  List<? extends IAssertionsModifier> getModifiers( MethodCall call );

  boolean isAssertion( ExceptionInfo info );

  boolean isCommentedAssertion( String comment );

  IAssertionFailureType getAssertionFailureType( ExceptionInfo info );

  boolean isAssertMethod( IModelMethod method ) throws ModelException;

  boolean hasExpectedExceptionAssertion( IXMethodDeclaration method ) throws ModelException;

  boolean isTimeoutAssertion( IModelMethod method ) throws ModelException;

  String getAssertTypeQualifiedName();

  enum IAssertionFailureType {
    ComparisonFailure, UnexpectedExceptionThrownFailure, ExpectedExceptionNotThrownFailure, MultipleFailuresError
  }
}
