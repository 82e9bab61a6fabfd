package com.ellelia.xtest.flowanalysis.api.cfg.expr;




import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Array creation whose value operands are the dimension lengths, one per dimension.
 */
public class ArrayInitExpression extends AllocationExpression {

  /**
   * Bump this when the serialized fields change, since instances are written through the
   * serialization processor and read back by the reading constructor.
   */
  private static final long serialVersionUID = 1L;

  /**
   * A flag indicating if there is a necessity to deallocate the array on every byte code fragment
   * that lead to escape of the array (such as exits and returns).
   */
  private final boolean _bDeallocationRequired;

  /**
   * A key describing the deallocation necessity flag in the model.
   */
  private static final String _IS_DEALLOCATION_REQUIRED = "isDeallocationReq";

  /**
   * Creates a new instance.
   *
   * @param reader A processor for restoring data from the model.
   */
  public ArrayInitExpression( ICfgReadProcessor reader ) {
    // Java requires the superclass reading to come first, so the inherited fields are always
    // restored before the local flag.
    super(reader);
    // Read last, after the type and value provider, matching the write order in processExpression.
    _bDeallocationRequired = reader.readBoolean(_IS_DEALLOCATION_REQUIRED);
  }

  /**
   * Creates a new instance. Argument: the type of the array being created, see also:
   * {@link #ArrayInitExpression(IModelGeneralType, ITyped[], boolean, IValueProvider)
   * ArrayInitExpression(IModelGeneralType, ITyped[], boolean, IValueProvider)}
   *
   * @param type The component type or type of the array being created.
   * @param aDimensionLengths The lengths of array dimensions.
   */
  public ArrayInitExpression( IModelGeneralType type, ITyped[] aDimensionLengths ) {
    // Defaults to no deallocation requirement and no value provider.
    this(type, aDimensionLengths, false, null);
  }

  /**
   * Creates a new instance. Arguments: component type of the array being created and
   * value provider, see also:
   * {@link #ArrayInitExpression(IModelGeneralType, ITyped[], boolean, IValueProvider)
   * ArrayInitExpression(IModelGeneralType, ITyped[], boolean, IValueProvider)}
   *
   * @param type The component type or type of the array being created.
   * @param aDimensionLengths The lengths of array dimensions.
   * @param valueProvider A value provider.
   */
  public ArrayInitExpression( IModelGeneralType type,
                              ITyped[] aDimensionLengths,
                              IValueProvider valueProvider ) {
    // Delegates with the flag off, so arrays built through this constructor never require
    // deallocation on escape.
    this(type, aDimensionLengths, false, valueProvider);
  }

  /**
   * Creates a new instance.
   *
   * @param type The type of array being created (short name of type).
   * @param aDimensionLengths The lengths of array dimensions.
   * @param bDeallocationRequired A flag indicating if there is a necessity to deallocate the array on
   *          every byte code fragment that lead to escape of the array (such as exits and
   *          returns).
   * @param valueProvider A value provider.
   *
   * @see #ArrayInitExpression(ICfgReadProcessor)
   * @see #ArrayInitExpression(IModelGeneralType, ITyped[])
   * @see #ArrayInitExpression(IModelGeneralType, ITyped[], IValueProvider)
   */
  public ArrayInitExpression( IModelGeneralType type,
                              ITyped[] aDimensionLengths,
                              boolean bDeallocationRequired,
                              IValueProvider valueProvider ) {
    // The dimension lengths become the operator's value operands.
    super(type, valueProvider, aDimensionLengths);
    // The flag is final and set only here or by the reading constructor, so it cannot change after
    // creation.
    _bDeallocationRequired = bDeallocationRequired;
  }

  /**
   * A flag indicating if there is a necessity to deallocate the array on every byte code fragment
   * that lead to escape of the array (such as exits and returns).
   */
  public final boolean isDeallocationRequired() {
    return _bDeallocationRequired;
  }

  /**
   * Returns dimension lengths of passed array type.
   */
  public static ITyped[] getDimensionLengths( IModelGeneralType lengthType,
                                              IModelGeneralType arrayType ) {
    // Collects one length constant per array level, from the outermost level inward.
    Collection<IntegerConstant> dimensionLengths = new ArrayList<IntegerConstant>();
    // The walk starts at arrayType itself, so arrayType must not be null.
    IModelGeneralType iterationType = arrayType;
    // Stops at the first non-array level or at a level with no declared dimensions; if even the
    // outermost level has none, the result is empty. Only the first declared dimension of each
    // level is used, so for a type declared as [3][4] the result is constants 3 then 4, each of
    // lengthType.
    while( iterationType.isArray() && iterationType.getDimensions().length > 0 ) {
      // Each length is a constant of lengthType, not of the array type, so the caller chooses the
      // integer type of the lengths.
      dimensionLengths.add(IntegerConstant.get(lengthType,
                                               BigInteger.valueOf(iterationType.getDimensions()[0])));
      // Each step drops one array level; a level with no declared dimensions ends the loop.
      iterationType = iterationType.getComponentType();
    }
    // The array is typed as ITyped[] so it can be passed straight to the constructors as dimension
    // lengths.
    return dimensionLengths.toArray(new ITyped[dimensionLengths.size()]);
  }

  //
  // From SimpleExpression
  //

  @Override
  public void processExpression( ICfgProcessor writer ) {
    super.processExpression(writer);
    // Written after the inherited fields, in the order the reading constructor expects.
    writer.processBoolean(_bDeallocationRequired, _IS_DEALLOCATION_REQUIRED);
  }

  /*
   * (non-Javadoc)
   *
   * @NoSubclassing Only concrete implementations of the ISimpleExpression interface can invoke
   * correct methods of the visitor.
   */
  public void accept( IExpressionVisitor visitor ) {
    // visit(this) picks the ArrayInitExpression overload from the static type of this, which is
    // why each concrete class repeats this method.
    visitor.visit(this);
  }
}
