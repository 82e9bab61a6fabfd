package com.ellelia.xtest.testassist.api.testgen.parameterized;

import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.testgen.preconditions.IInvocationsPath;

/**
 * The parameter value with context of access if provided.
 */
public class TestParameter {
  /**
   * All fields are final, so a parameter never changes after construction; mutate builds a new one
   * instead.
   */
  private final IModelType      type;
  protected final String        name;
  protected final String        value;
  private final IInvocationsPath path;

  /**
   * No argument is checked for null here.
   */
  public TestParameter( IInvocationsPath path, IModelType type, String name, String value ) {
    this.path = path;
    this.type = type;
    this.name = name;
    this.value = value;
  }
  public IInvocationsPath getPath() {
    return path;
  }
  public IModelType getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * Copy of this parameter with the value replaced, or this parameter if the new value is null.
   */
  public TestParameter mutate( String replaceValue ) {
    if( replaceValue == null ) { return this; }
    return new TestParameter( getPath(), getType(), getName(), replaceValue );
  }
}
