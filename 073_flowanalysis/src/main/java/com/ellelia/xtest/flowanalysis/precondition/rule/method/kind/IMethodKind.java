package com.ellelia.xtest.flowanalysis.precondition.rule.method.kind;

/**
 * String keys naming method kinds. Each key is mapped to a matcher by UMethodKindMatcherCreator; a
 * key with no mapping yields a null matcher.
 */
public interface IMethodKind {

  /**
   * in file scope initiator any function or code outside any method
   */
  public static final String FILE_SCOPE_INITIALIZER = "fileInit";

  public static final String PRIVATE = "private";

  public static final String PROTECTED = "protected";

  public static final String PUBLIC = "public";

  public static final String DEFAULT_ACCESS = "defaultAccess";

  public static final String LAMBDA = "lambda";

  public static final String STATIC = "static";

  /**
   * C-tor.
   */
  public static final String CTOR = "ctor";

  /**
   * C-tor that contructs instance of type under test. Depending on specific mode instances of
   * subtypes may need to be taken into account.
   */
  public static final String CTOR_UNDER_TEST_TYPE = "ctorUnderTestType";

  /**
   * C-tor that contructs instance of other type than type under test. Depending on specific mode
   * instances of subclasses may need to be taken into account.
   */
  public static final String CTOR_OUT_OF_TEST_TYPE = "ctorOutOfTestType";

  public static final String DTOR = "dtor";

  public static final String ABSTRACT_TYPE = "abstractType";

  public static final String ANONYMOUS_TYPE = "anonType";

  /**
   * Method that is called on parameter object.
   */
  public static final String PARAMETER_TARGET_OBEJCT = "parameterTargetObject";

  /**
   * Method that is called on some field of object under test.
   */
  public static final String FIELD_TARGET_OBEJCT = "fieldTargetObject";

  /**
   * Call-element kind, matched on a call path element by a matcher from
   * createMethodCallElementKindMatcher, not on a model method.
   */
  public static final String THIS_TARGET_OBJECT = "thisTargetObject";

  /**
   * Static method of type under test. Depending on specific mode instances of subtypes may need to
   * be taken into account.
   */
  public static final String STATIC_METHOD_UNDER_TEST_TYPE = "staticMethodUnderTestType";

  /**
   * Static method of other type than type under test.
   */
  public static final String STATIC_METHOD_OUT_OF_TEST_TYPE = "staticMethodOutOfTestType";

  public static final String FINAL = "final";

  /**
   * Method that can't be accessed at cut - private or defaultAccess in other types (including
   * inherited types for defaultAccess methods).
   */
  public static final String INACCESSIBLE = "inaccessible";

  /**
   * Matches every method; not part of MODEL_METHOD_KINDS, so only reachable by explicit request.
   */
  public static final String ANY = "any";

  /**
   * Kinds that UMethodKind.getMethodKinds tests on every model method. Kinds that need a root type
   * (under/out of test type, inaccessible) and the call-element kinds are not listed, so they are
   * never reported there.
   */
  public static final String[] MODEL_METHOD_KINDS = new String[] {

      FILE_SCOPE_INITIALIZER,

      PRIVATE,

      PROTECTED,

      PUBLIC,

      DEFAULT_ACCESS,

      LAMBDA,

      CTOR,

      DTOR,

      ABSTRACT_TYPE,

      ANONYMOUS_TYPE,

      STATIC,

      FINAL
  };
}
