package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;

/**
 * The container for constant simple expression tracked.
 */
public class SimpleTrackedValue extends Tracked {

  private ISimpleExpression _value = null;

  /**
   * Creates simple tracked variable based on i-value
   * and expected typestate.
   *
   * @param value The variable.
   * @param sExpectedTypestate The expected typestate.
   */
  public SimpleTrackedValue( ISimpleExpression value, String sExpectedTypestate ){
    super( sExpectedTypestate );
    _value = value;
  }

  /**
   * Returns i-value representing tracked expression.
   *
   * @return ISimpleExpression i-value / constatnt.
   */
  @Override
  public final ISimpleExpression getValue() {
    return _value;
  }

  /**
   * @see Tracked#isVisible()
   */
  @Override
  public boolean isVisible() {
    return true;
  }

  /**
   * @see Tracked#equals(Object)
   */
  @Override
  public boolean equals( Object object ) {
    if( !(object instanceof SimpleTrackedValue) ) {
      return false;
    }

    SimpleTrackedValue simpleTrackedValue = (SimpleTrackedValue)object;
    // Value equality first, then expected typestate via Tracked.equals; hashCode uses only the
    // value, which stays consistent since equal objects have equal values.
    if( !_value.equals( simpleTrackedValue._value ) ) {
      return false;
    }

    return super.equals( object );
  }

  /**
   * @see Tracked#hashCode()
   */
  @Override
  public int hashCode() {
    return _value.hashCode();
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    // Only null, Constant and UnknownTypedValue values can be printed; anything else is treated as
    // an illegal state.
    if( NullReference.INSTANCE.equals( _value ) ) {
      return "NullLiteral";
    } else if( _value instanceof Constant ) {
      return ((Constant)_value).toString();
    } else if( _value instanceof UnknownTypedValue ) {
      return ((UnknownTypedValue)_value).toString();
    } else {
      throw new IllegalStateException( "Illegal tracked variable." );
    }
  }

  @Override
  public Tracked cloneAndReplaceRepresented( ISimpleExpression value ) {
    // new value can be i-value or null or constant.
    if( value instanceof ILValue ) {
      return new TrackedVariable( (ILValue)value, getExpectedTypestate() );
    } else if( NullReference.INSTANCE.equals( value ) || value instanceof Constant ) {
      SimpleTrackedValue tracked = (SimpleTrackedValue)clone();
      tracked._value = value;
      return tracked;
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * @see Tracked#represents(ISimpleExpression)
   */
  @Override
  public boolean represents( ISimpleExpression expression ) {
    return _value.equals( expression );
  }

}
