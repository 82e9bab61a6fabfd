/*
 * Represents a character constant stored as a BigInteger value of an integer constant. Its
 * constructors chain down to the fullest form, supplying defaults, and it keeps its own visitor
 * dispatch.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.math.BigInteger;

public class CharConstant extends IntegerConstant {

  private static final long serialVersionUID = 1L;

  public CharConstant( ICfgReadProcessor cfgReader )
  {
    super( cfgReader );
  }

  /**
   * Constructor.
   * 
   * @param type type of created constant.
   * @param value for specified type.
   */
  public CharConstant( IModelGeneralType type, BigInteger value )
  {
    // Defaults to an unnamed constant.
    this( type,
          value,
          false );
  }

  /**
   * Constructor.
   */
  public CharConstant( IModelGeneralType type, BigInteger value, boolean bIsNamed )
  {
    // Passes null for both the name and the expression text.
    this( type,
          value,
          bIsNamed,
          null,
          null );
  }

  /**
   * Constructor.
   */
  public CharConstant( IModelGeneralType type, BigInteger value, boolean bIsNamed, String sName, String sExpression )
  {
    // Every constructor except the reader-based one ends here. The value is kept as a BigInteger
    // in the IntegerConstant base.
    super( type,
           value,
           bIsNamed,
           sName,
           sExpression );
  }

  // Processing.

  /**
   * {@inheritDoc}
   */
  @Override
  public void processExpression( ICfgProcessor cfgWriter )
  {
    super.processExpression( cfgWriter );
  }

  // IExpression

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IExpressionVisitor visitor )
  {
    // The static type of this selects the visitor's CharConstant overload rather than the
    // IntegerConstant one.
    visitor.visit( this );
  }
}
