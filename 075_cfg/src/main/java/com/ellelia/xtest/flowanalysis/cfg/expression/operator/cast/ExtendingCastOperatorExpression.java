package com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Cast that also records how a smaller value is widened to a larger type.
 */
public class ExtendingCastOperatorExpression extends CastOperatorExpression {

  public enum Extension {
    Zero((byte)0),
    LasBit((byte)1),
    Unknown((byte)2);

    private final byte _value;

    private Extension( byte value ) {
      _value = value;
    }

    /**
     * Inverse of the stored byte: 0, 1 and 2 map back to the constants; any other value yields
     * null rather than an exception.
     */
    static Extension get( int value ) {
      switch(value) {
        case 0:
          return Zero;

        case 1:
          return LasBit;

        case 2:
          return Unknown;

        default:
          return null;
      }
    }
  }

  private static final long serialVersionUID = 1L;

  /**
   * Implementation of the extension parameter.
   */
  private Extension _extension;

  /**
   * Key describing the extension flag in the model.
   */
  private static final String _EXT = "ext";

  /**
   * Creates a new instance.
   *
   * @param reader A processor for restoring data from the model.
   */
  public ExtendingCastOperatorExpression( ICfgReadProcessor reader ) {
    super(reader);
    // Must run after super(reader), in the same order processExpression writes, so the inherited
    // fields are restored first.
    _extension = Extension.get(reader.readInt(_EXT));
  }


  /**
   * Creates a new instance.
   *
   * @param valueOperand The source operand (value operand).
   * @param type The target operand (type operand).
   * @param extension Determines method of extension of smaller type converted to larger type.
   *
   */
  public ExtendingCastOperatorExpression( ISimpleExpression valueOperand, IModelGeneralType type,
                                          Extension extension ) {
    super(valueOperand, type);
    // Not checked; a null extension is accepted here but fails when written out.
    _extension = extension;
  }

  /**
  * Gets the enumerated type value describing how the value of a smaller type object is extended to
  * a larger size.
  */
  public Extension getExtensionType() {
    return _extension;
  }

  /**
   * Returns a string representation of the object - the target type name in parentheses followed
   * by the value operand.
   */
  @Override
  public String toString() {
    return '(' + getTypeOperand().getName() + ')' + getValues()[0];
  }

  //
  // From SimpleExpression
  //

  @Override
  public void processExpression( ICfgProcessor writer ) {
    super.processExpression(writer);
    // Written after the inherited fields under its own key; the byte code is what Extension.get
    // decodes on reading.
    writer.processInt(_extension._value, _EXT);
  }

  /*
   * (non-Javadoc)
   *
   * @NoSubclassing Only concrete implementations of the ISimpleExpression interface can invoke
   * correct methods of the visitor.
   */
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit(this);
  }
}
