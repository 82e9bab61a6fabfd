/*
 * A cast expression that also records how the value is extended, as one of three Extension kinds.
 * The kind is written as its byte code under the key ext, after the base cast fields, and the
 * reader constructor maps it back through Extension.get.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

public class ExtendingCastOperatorExpression extends CastOperatorExpression {

  private static final long serialVersionUID = 1L;

  public enum Extension {

    Zero((byte)0), LasBit((byte)1),
    Unknown((byte)2);

    private final byte _value;

    Extension( byte value ) {
      _value = value;
    }

    static Extension get( int value ) {
      switch( value ) {
        case 0:
          return Zero;

        case 1:
          return LasBit;

        case 2:
          return Unknown;
      }
      // Any code other than 0, 1 or 2 yields null.
      return null;
    }
  }

  private Extension _extension;

  public ExtendingCastOperatorExpression( ICfgReadProcessor reader ) {
    super( reader );
    _extension = Extension.get( reader.readInt( _EXT ) );
  }

  public ExtendingCastOperatorExpression( ISimpleExpression valueOperand, IModelGeneralType type, Extension extension ) {
    super( valueOperand, type );
    _extension = extension;
  }

  public Extension getExtensionType() {
    return _extension;
  }

  @Override
  public String toString() {
    // Prints the target type name and the first operand only; the extension kind is not shown.
    return "(" + getTypeOperand().getName() + ")" + getValues()[0]; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {
    super.processExpression( writer );
    // Needs a non-null extension, since its code is read straight from the field.
    writer.processInt( _extension._value, _EXT );
  }

  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }

  private static final String _EXT = "ext";
}
