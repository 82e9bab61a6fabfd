package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelField;
import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.instances.IInitMethodChooser;

import java.util.List;

/**
 * Group of preconditions for a test.
 */
public interface ITestPreconditions {
  /**
   * Check whether the type can be mocked.
   *
   * @param type to check for mocking possibility setup.
   * @param locationScope where the type usage declared. The type might be not mockable within given scope.
   */
  public boolean isMockable( IModelType type, IModelUnit locationScope ) throws ModelException;
  /**
   * Check whether the type can be instantiated.
   *
   * @param type to check for a class instance creation possibility.
   * @param locationScope where the type instantiation is considered. The type might be instantiable within given
   *        scope.
   */
  public boolean isInstantiable( IModelType type, IModelUnit locationScope ) throws ModelException;

  /**
   * Root path to the method argument.
   */
  public IInvocationsPath createRootPathOnArg( IModelMethod calledMethod, int argIndex )
      throws ModelException;

  /**
   * Whether to generate any code setting the fields.
   */
  public boolean isFieldSetupObligatory();
  /**
   * Whether to generate any code setting the field.
   */
  public boolean isFieldSetupObligatory( IModelField field );

  /**
   * Create method chooser to initialize an object for a test.
   *
   * @return <code>null</code> if not implemented.
   */
  public IInitMethodChooser createInitMethodChooser( IModelUnit instantiatedClass, ITestGenerationContext context );

  /**
   * Root path to the field used by the called method.
   */
  public IInvocationsPath createRootPathOnField( IModelMethod calledMethod, IModelField field );

  /**
   * Find setup paths for the field within the given class.
   */
  public List<IPathToField> createRootPathsToField( IModelField field, IModelUnit testedClass, ITestGenerationContext context );

  /**
   * Create children invocations.
   *
   * @param collectStaticData whether to collect static call paths.
   * @return empty list if not implemented.
   */
  public List<IInvocationsPath> createChildPaths( IInvocationsPath parentPath,
                                                  boolean collectStaticData,
                                                  ITestGenerationContext context )
      throws ModelException;

  /**
   * Collect static call paths for the called method.
   *
   * @see #getCollectedStaticCallPaths(ITestGenerationContext)
   */
  public void collectStaticCallPaths( IModelMethod calledMethod, ITestGenerationContext context )
      throws ModelException;

  /**
   * Static call paths collected so far.
   *
   * @see #collectStaticCallPaths(IModelMethod, ITestGenerationContext)
   */
  public List<IInvocationsPath> getCollectedStaticCallPaths( ITestGenerationContext context ) throws ModelException;

  /**
   * @return whether a value is known for the path.
   */
  public boolean hasValue( IInvocationsPath path );
  /**
   * Value known for the path.
   */
  public ValueInfo getValue( IInvocationsPath path );

  /**
   * Test timeout state
   */
  public boolean isTimeoutEnabled();

  /**
   * Time of timeout
   */
  public long getTimeoutTime();

  /**
   * Used to switch on/off injection mocks annotation processing
   */
  public boolean useInjectMocks();

  /**
   * Whether instances may be used to set up the data on the given path.
   */
  public boolean useInstances(IInvocationsPath path);

  /**
   * Whether mocks may be used to set up the data on the given path.
   */
  public boolean useMocking(IInvocationsPath path);

  /**
   * Used to know what is value on data path.
   */
  public static final class ValueInfo {

    /**
     * NoValue, Null and NotNull carry no value string; Expression, InstanceOf and NotInstanceOf
     * carry one.
     */
    public static enum Type {
      NoValue, Expression, Null, NotNull, InstanceOf, NotInstanceOf
    }

    /**
     * For the instance checks this holds the type text; for Expression, the expression itself.
     */
    public final Type   type;
    public final String value;
    public final String description;

    /**
     * Private so instances come only from the factories and shared constants below.
     */
    private ValueInfo( Type type, String value, String description ) {
      this.type = type;
      this.value = value;
      this.description = description;
    }

    /**
     * Depends only on the string, so Null and NotNull report false even though they constrain the
     * value.
     */
    public boolean hasValue() {
      if( value != null ) { return true; }
      return false;
    }

    public boolean hasDescription() {
      if( description != null ) { return true; }
      return false;
    }

    /**
     * Returns a new object and leaves this one unchanged, so the shared constants are never
     * modified.
     */
    public ValueInfo withDescription( String s ) {
      return new ValueInfo( this.type, this.value, s );
    }

    /**
     * A null string gives NO_VALUE rather than an Expression holding null.
     */
    public static ValueInfo of( String str ) {
      if( str == null ) { return NO_VALUE; }
      return new ValueInfo( Type.Expression, str, null );
    }

    /**
     * Unlike of, a null string is not mapped to NO_VALUE, giving an InstanceOf whose hasValue is
     * false.
     */
    public static ValueInfo instanceOf( String str ) {
      return new ValueInfo( Type.InstanceOf, str, null );
    }

    public static ValueInfo notInstanceOf( String str ) {
      return new ValueInfo( Type.NotInstanceOf, str, null );
    }

    public static ValueInfo nullValue() {
      return NULL_VALUE;
    }

    public static ValueInfo notNullValue() {
      return NOT_NULL_VALUE;
    }

    /**
     * Public sentinel for unknown values, returned for example by EmptyPreconditions.getValue.
     */
    public static final ValueInfo NO_VALUE = new ValueInfo( Type.NoValue, null, null );

    /**
     * Kept private and exposed through nullValue and notNullValue so that each of these kinds has
     * a single shared instance.
     */
    private static final ValueInfo NULL_VALUE = new ValueInfo( Type.Null, null, null );
    private static final ValueInfo NOT_NULL_VALUE = new ValueInfo( Type.NotNull, null, null );
  }
}
