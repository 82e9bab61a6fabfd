package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents boolean constant. For the moment this class is default holder for instances of logical primitive type
 * constants.
 */

public class BooleanConstant extends PrimitiveConstant {

  private static final long serialVersionUID = 1L;

  public BooleanConstant( ICfgReadProcessor cfgReader )
  {
    super( cfgReader,
           Boolean.valueOf( cfgReader.readBoolean( _VALUE ) ) );
  }

  private BooleanConstant( IModelGeneralType type, Object value, String name )
  {
    super( type,
           value,
           name );
  }

  private BooleanConstant( IModelGeneralType type, boolean constantValue, boolean bIsNamed )
  {
    super( type,
           Boolean.valueOf( constantValue ),
           bIsNamed );
  }

  private BooleanConstant( IModelGeneralType type, boolean constantValue, boolean bIsNamed, String sName,
                           String expression )
  {
    super( type,
           Boolean.valueOf( constantValue ),
           bIsNamed,
           sName,
           expression );
  }

  /**
   * Returns value for this constant.
   */
  public boolean getValue()
  {
    return ((Boolean)getValueObject()).booleanValue();
  }

  // PrimitiveConstant

  /**
   * {@inheritDoc}
   */
  @Override
  public PrimitiveConstant negate() {
    return get( getType(),
                !getValue() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isTrue() {
    return getValue();
  }

  /**
   * Returns instance for the specified boolean value; constants without name and expression are shared.
   */
  public static BooleanConstant get( IModelGeneralType type, boolean value, boolean isNamed )
  {
    // Every factory builds a fresh instance and then interns it, so named or expression-bearing
    // constants never go into the cache.
    return get( new BooleanConstant( type, value, isNamed ) );
  }

  /**
   * Returns instance for the specified boolean value; constants without name and expression are shared.
   */
  public static BooleanConstant get( IModelGeneralType type, boolean value, boolean isNamed, String sName,
                                     String expression )
  {
    return get( new BooleanConstant( type,
                                     value,
                                     isNamed,
                                     sName,
                                     expression ) );
  }

  /**
   * Returns instance for the specified boolean value; constants without name and expression are shared.
   */
  public static BooleanConstant get( IModelGeneralType type, boolean value, String name )
  {
    return get( new BooleanConstant( type,
                                     Boolean.valueOf( value ),
                                     name ) );
  }

  /**
   * Returns shared instance for the specified boolean value.
   */
  public static BooleanConstant get( IModelGeneralType type, boolean value )
  {
    return get( type,
                value,
                false );
  }

  /**
   * Clearing the cache breaks reference identity between constants obtained before and after the
   * call.
   */
  public static synchronized void clearCache()
  {
    _BOOLEAN_CONSTANTS.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PrimitiveConstant cast( IModelGeneralType type ) {
    return UConstant.getLogicalConstant( type,
                                         getValue() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Constant createNamed()
  {
    return get( getType(),
                ((Boolean)getValueObject()).booleanValue(),
                true );
  }

  /**
   * For Java de-serialization: this produces cached instance.
   */
  protected Object readResolve()
  {
    // Routes deserialized objects through the cache so that unnamed constants stay shared after
    // reading.
    return get( this );
  }

  // Processing.

  /**
   * {@inheritDoc}
   */
  @Override
  public void processExpression( ICfgProcessor cfgWriter )
  {
    super.processExpression( cfgWriter );
    // Write value.
    cfgWriter.processBoolean( getValue(),
                              _VALUE );
  }

  // Class data.

  private static final ConcurrentHashMap<BooleanConstant, BooleanConstant> _BOOLEAN_CONSTANTS =
    new ConcurrentHashMap<BooleanConstant, BooleanConstant>();

  private static final String _VALUE = "value";

  // Class operations.

  public static BooleanConstant get( BooleanConstant constant )
  {
    // Only constants with no name and no expression are interned, keyed on their own equals and
    // hashCode.
    if(( constant.getName() == null ) && ( constant.getExpression() == null )) {
    // putIfAbsent lets concurrent callers agree on a single shared instance; the loser receives
    // the winner's object.
    BooleanConstant result = _BOOLEAN_CONSTANTS.putIfAbsent( constant,
                                                             constant );
    if( result == null ) {
      result = constant;
    }
    return result;
    }
    return constant;
  }
  
  @Override
  public void accept( IExpressionVisitor visitor )
  {
    visitor.visit(this);
  }  
}
