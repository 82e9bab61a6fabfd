package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

/**
 * Base of tracked items; equality and hash here depend only on the expected typestate, and
 * subclasses add their represented value.
 */
public abstract class Tracked implements Cloneable {

  private final String _sExpectedTypestate;

  /**
   * Constructs new instance of Tracked variable.
   * @param sExpectedTypestate expected typestate of tracked variable
   */
  protected Tracked( String sExpectedTypestate ) {
    _sExpectedTypestate = sExpectedTypestate;
  }

  public String getExpectedTypestate() {
    return _sExpectedTypestate;
  }

  /**
   * Returns true if tracked has represents expression.
   *
   */
  public abstract boolean represents( ISimpleExpression expression );

  /**
   * Most variables can be visible that mean they can appear in method body
   * or in client code after method exit. Thanks to this attribute these variables
   * can be taken from transitions structure into new tracked list.
   *
   * @return boolean the tracked is visible in other scopes or not.
   */
  public abstract boolean isVisible();

  /**
   * Returns the expression represented by this tracked.
   */
  public abstract ISimpleExpression getValue();

  @Override
  public boolean equals( Object object ) {
    if( !(object instanceof Tracked) ) {
      return false;
    }

    Tracked tracked = (Tracked)object;

    // Expected typestate must be non-null, since it is dereferenced here and in hashCode.
    return (getExpectedTypestate().equals( tracked.getExpectedTypestate() ));
  }

  @Override
  public int hashCode() {
    return getExpectedTypestate().hashCode();
  }

  public abstract Tracked cloneAndReplaceRepresented( ISimpleExpression value );

  @Override
  protected Object clone() {
    try {
      // Shallow copy; subclasses then replace their own value field on the clone.
      return super.clone();
    } catch( CloneNotSupportedException e ) {
      Logger.getLogger().warn( e );
    }
    // Reached only if cloning is unsupported; callers casting the result then receive null.
    return null;
  }

}
