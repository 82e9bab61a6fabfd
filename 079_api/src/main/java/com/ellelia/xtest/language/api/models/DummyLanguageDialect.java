package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.LanguageDialect;

/**
 * The dialect used where no language is known: it has no primitives.
 */
public final class DummyLanguageDialect extends LanguageDialect {

  /**
   * Single shared instance; the private constructor keeps others from being made.
   */
  public static final DummyLanguageDialect INSTANCE = new DummyLanguageDialect();

  private DummyLanguageDialect() {
  }

  @Override
  public String getId() {
    return "dummy"; //$NON-NLS-1$
  }

  @Override
  public IModelGeneralType[] getPrimitives() {
    return IModelGeneralType.EMPTY;
  }

  @Override
  public String getMethodNameToDisplay( IModelMethod method ) {
    // Names are shown unchanged; a null method or input throws.
    return method.getName();
  }

  @Override
  public String getTestableInputNameToDisplay( ITestableInput input ) {
    return input.getName();
  }
}
