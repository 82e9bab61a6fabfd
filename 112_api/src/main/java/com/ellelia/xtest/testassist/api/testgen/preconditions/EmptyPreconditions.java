/*
 * Supplies preconditions that set nothing up. Each created path is the shared EmptyPath.INSTANCE,
 * each list returned is an empty immutable list, and mocking, instantiation, field setup, known
 * values, timeouts and inject mocks are all reported as unavailable or off. Only useInstances and
 * useMocking answer true, for any path.
 */
package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelField;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.instances.IInitMethodChooser;

import java.util.Collections;
import java.util.List;

/**
 * Implementation doing no preconditions setup during test generation.
 */
public class EmptyPreconditions implements ITestPreconditions {

  /**
   * The method and argIndex are ignored, so the returned path reports argument index -1 and a null
   * owner rather than this object.
   */
  public IInvocationsPath createRootPathOnArg( IModelMethod calledMethod, int argIndex ) throws ModelException {
    return EmptyPath.INSTANCE;
  }

  public IInvocationsPath createRootPathOnField( IModelMethod calledMethod, IModelField field ) {
    return EmptyPath.INSTANCE;
  }

  public boolean isFieldSetupObligatory() {
    return false;
  }

  public boolean isFieldSetupObligatory( IModelField field ) {
    return false;
  }

  /**
   * Null is the interface's documented answer for not implemented, so callers must handle a
   * missing chooser.
   */
  public IInitMethodChooser createInitMethodChooser( IModelUnit instantiatedClass, ITestGenerationContext context ) {
    return null;
  }

  /**
   * Collections.emptyList is immutable, so a caller adding to this result gets
   * UnsupportedOperationException.
   */
  public List<IPathToField> createRootPathsToField( IModelField field, IModelUnit testedClass, ITestGenerationContext context ) {
    return Collections.emptyList();
  }

  public List<IInvocationsPath> createChildPaths( IInvocationsPath path,
                                                  boolean bCollectStaticCallPaths,
                                                  ITestGenerationContext context ) throws ModelException {
    return Collections.emptyList();
  }

  /**
   * Nothing is recorded here, so getCollectedStaticCallPaths stays empty whatever order the two
   * are called in.
   */
  public void collectStaticCallPaths( IModelMethod calledMethod, ITestGenerationContext context ) throws ModelException {}

  public List<IInvocationsPath> getCollectedStaticCallPaths( ITestGenerationContext context ) {
    return Collections.emptyList();
  }

  public boolean isMockable( IModelType type, IModelUnit locationScope ) throws ModelException {
    return false;
  }

  public boolean isInstantiable( IModelType type, IModelUnit locationScope ) throws ModelException {
    return false;
  }

  public boolean hasValue( IInvocationsPath path ) {
    return false;
  }

  /**
   * NO_VALUE has Type.NoValue and a null value, so its own hasValue() is false, agreeing with
   * hasValue above.
   */
  public ValueInfo getValue( IInvocationsPath path ) {
    return ValueInfo.NO_VALUE;
  }

  public boolean isTimeoutEnabled() {
    return false;
  }

  /**
   * 1000 is returned even though isTimeoutEnabled reports false.
   */
  public long getTimeoutTime() {
    return 1000L;
  }

  public boolean useInjectMocks() {
    return false;
  }

  public boolean useInstances(IInvocationsPath path) {
    return true;
  }

  public boolean useMocking(IInvocationsPath path) {
    return true;
  }

}
