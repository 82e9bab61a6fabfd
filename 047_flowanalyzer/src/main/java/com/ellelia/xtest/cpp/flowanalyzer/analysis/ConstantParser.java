package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConstant;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConstantVariantAddress;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConstantVariantAggregate;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConstantVariantDesignator;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConstantVariantInitRepeat;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConstantVariantPtrToMember;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgConstantVariantString;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_constant_repr_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_address_kind_tag;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.DecimalConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses constant records of the IL dump: literals (integers in decimal, floating point numbers,
 * strings), addresses of variables and functions, and the aggregate initializers of arrays and
 * structures, which initialize an object element by element.
 */
public final class ConstantParser {

  private ConstantParser() {}

  private static a_constant_repr_kind_tag kind( IEdgConstant constant ) {
    int kind = constant.getKind();
    // Kinds outside the range of the enum become ck_error, so swigToEnum never sees an unknown
    // value, and such constants reach the default case.
    return kind >= 0 && kind < a_constant_repr_kind_tag.ck_last.swigValue() ? a_constant_repr_kind_tag.swigToEnum( kind )
                                                                            : a_constant_repr_kind_tag.ck_error;
  }

  /**
   * Returns the simple value of the constant; an aggregate is built in a temporary.
   */
  public static ISimpleExpression parse( ICfgBuildingContext ctx, IEdgConstant constant, IRWCfg subCfg )
    throws GraphCreationException, LanguageModelException
  {
    IModelGeneralType type = CppGeneralTypeFactory.getType( constant.getType(), ctx.getParseContext() );
    if( type == null ) {
      // A constant whose type cannot be resolved is typed as int.
      type = CppLanguage.INT_TYPE;
    }
    // Stays null: the temporaries of aggregates get no source location here.
    SourceLocation location = null;
    switch( kind( constant ) ) {
      case ck_integer:
        return getInteger( type, constant.getStrRepresentation(), constant.getName() );
      case ck_float:
      case ck_complex:
      case ck_imaginary:
        return getDecimal( type, constant.getStrRepresentation() );
      case ck_string: {
        IEdgConstantVariantString string = constant.getString();
        if( string == null || string.getValue() == null ) {
          return new UnknownTypedValue( type );
        }
        // A positive length is passed on explicitly; zero or less builds the constant from the
        // value alone.
        return string.getLength() > 0 ? StringConstant.get( type, string.getValue(), (int)string.getLength() )
                                      : StringConstant.get( type, string.getValue() );
      }
      case ck_address:
        return parseAddress( ctx, constant.getAddress(), type, subCfg );
      case ck_ptr_to_member: {
        IEdgConstantVariantPtrToMember member = constant.getPtr_to_member();
        // Only a member pointer with a routine is modelled, as a function address; any other
        // member pointer gives an unknown value.
        if( member != null && member.getRoutine() != null ) {
          return ExpressionParser.functionAddress( ctx, member.getRoutine() );
        }
        return new UnknownTypedValue( type );
      }
      case ck_dynamic_init:
      case ck_aggregate:
      case ck_init_repeat: {
        CfgBuilder builder = ctx.getBuilder();
        // An aggregate has no single value. It is built element by element into a new temporary,
        // which then stands for the constant.
        TemporaryVariable temporary = builder.createTemporaryVariable( type );
        parseInto( ctx, temporary, constant, subCfg, location );
        return temporary;
      }
      case ck_void:
        // A void constant has no value; callers get null.
        return null;
      default:
        // Other kinds fall back to the expression of the constant, if it has one.
        if( constant.getExpr() != null ) {
          return ExpressionParser.parse( ctx, constant.getExpr(), subCfg );
        }
        return new UnknownTypedValue( type );
    }
  }

  /**
   * Returns the integer constant of the decimal (or "0x" hexadecimal) representation; a pointer
   * constant 0 is the null pointer, a bool constant is true or false.
   */
  static ISimpleExpression getInteger( IModelGeneralType type, String sRepresentation, String sName ) {
    // For example "0x1Fu" gives 31 and "-10LL" gives -10; text that cannot be parsed gives an
    // unknown value.
    BigInteger value = parseInteger( sRepresentation );
    if( value == null ) {
      return new UnknownTypedValue( type );
    }
    if( UModelGeneralType.isBoolean( type ) ) {
      // Any nonzero value is true; for example 2 becomes true.
      return UConstant.getLogicalConstant( type, value.signum() != 0 );
    }
    return sName == null ? IntegerConstant.get( type, value ) : IntegerConstant.get( type, value, sName );
  }

  private static BigInteger parseInteger( String sRepresentation ) {
    if( sRepresentation == null ) {
      return null;
    }
    String s = sRepresentation.trim();
    // The sign is removed first so the "0x" check sees the digits; "-0x10" gives -16.
    boolean bNegative = s.startsWith( "-" ); //$NON-NLS-1$
    if( bNegative ) {
      s = s.substring( 1 );
    }
    int radix = 10;
    if( s.startsWith( "0x" ) || s.startsWith( "0X" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      s = s.substring( 2 );
      radix = 16;
    }
    // literal suffixes ("10u", "10LL") are not part of the value
    int end = s.length();
    // Hex digits never include u or l, so removing these letters cannot remove a digit of a hex
    // literal.
    while( end > 0 && "uUlL".indexOf( s.charAt( end - 1 ) ) >= 0 ) { //$NON-NLS-1$
      end--;
    }
    try {
      // An empty rest, as from "-" or "0x", throws and gives null.
      BigInteger value = new BigInteger( s.substring( 0, end ), radix );
      return bNegative ? value.negate() : value;
    } catch( NumberFormatException e ) {
      return null;
    }
  }

  private static ISimpleExpression getDecimal( IModelGeneralType type, String sRepresentation ) {
    try {
      // A null representation also ends in the unknown value, through the caught exception.
      return DecimalConstant.get( type, new BigDecimal( sRepresentation.trim() ) );
    } catch( RuntimeException e ) {
      // infinities and NaNs have no decimal value
      return new UnknownTypedValue( type );
    }
  }

  private static ISimpleExpression parseAddress( ICfgBuildingContext ctx, IEdgConstantVariantAddress address,
                                                 IModelGeneralType type, IRWCfg subCfg )
    throws GraphCreationException, LanguageModelException
  {
    if( address == null ) {
      return new UnknownTypedValue( type );
    }
    int kind = address.getKind();
    // Each address kind is used only when its target is present; anything else is unknown.
    if( kind == an_address_kind_tag.abk_routine.swigValue() && address.getRoutine() != null ) {
      return ExpressionParser.functionAddress( ctx, address.getRoutine() );
    }
    if( kind == an_address_kind_tag.abk_variable.swigValue() && address.getVariable() != null ) {
      ILValue variable = ctx.getVariable( address.getVariable() );
      return ExpressionParser.addressOf( ctx, variable, type, subCfg, null );
    }
    if( kind == an_address_kind_tag.abk_constant.swigValue() && address.getConstant() != null ) {
      // the address of a literal (a string): the literal stands for its address
      return parse( ctx, address.getConstant(), subCfg );
    }
    return new UnknownTypedValue( type );
  }

  /**
   * Initializes the object with the constant: an aggregate element by element (the elements after
   * the maximum number of initialized array elements are left alone), anything else with its
   * value.
   */
  public static void parseInto( ICfgBuildingContext ctx, ILValue target, IEdgConstant constant, IRWCfg subCfg,
                                SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    CfgBuilder builder = ctx.getBuilder();
    switch( kind( constant ) ) {
      case ck_dynamic_init:
        if( constant.getDynamic_init() != null ) {
          DynamicInitParser.parse( ctx, target, null, constant.getDynamic_init(), subCfg, location );
        }
        return;
      case ck_aggregate:
        parseAggregate( ctx, target, constant.getAggregate(), subCfg, location );
        return;
      case ck_init_repeat: {
        IEdgConstantVariantInitRepeat repeat = constant.getInit_repeat();
        // Typedefs and qualifiers are stripped so a const or typedef'd array is still seen as an
        // array.
        IModelGeneralType arrayType = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( target.getType() );
        if( repeat == null || repeat.getConstant() == null || arrayType == null || !arrayType.isArray() ) {
          return;
        }
        // Only the first dimension counts, and every element gets the whole repeated constant. For
        // example, int a[100] with a maximum of 10 writes elements 0 to 9.
        int count = Math.min( arrayType.getDimensions()[0], getMaximumInitializedElements() );
        for( int i = 0; i < count; i++ ) {
          parseInto( ctx, element( target, i ), repeat.getConstant(), subCfg, location );
        }
        return;
      }
      default: {
        ISimpleExpression value = parse( ctx, constant, subCfg );
        ITyped typedValue = value instanceof ITyped ? (ITyped)value : new UnknownTypedValue( target.getType() );
        // A value that is not typed becomes unknown of the target type before it is bound and
        // assigned.
        subCfg.append( builder.createDefinition( target, ExpressionParser.bind( ctx, target.getType(), typedValue, subCfg, location ),
                                                 true, false, location ) );
      }
    }
  }

  private static int getMaximumInitializedElements() {
    int maximum = FAGlobalProperties.INSTANCE.getMaximumNumberOfArrayElementsInInitializer();
    // A maximum of zero or less means there is no limit.
    return maximum > 0 ? maximum : Integer.MAX_VALUE;
  }

  private static ILValue element( ILValue array, int index ) {
    return ArrayElementAccess.get( array, IntegerConstant.get( CppLanguage.INT_TYPE, BigInteger.valueOf( index ) ) );
  }

  /**
   * The elements of an aggregate initialize the array elements, or the fields of the structure
   * (the first field of a union), in order; a designator sets the element or field the next value
   * initializes.
   */
  private static void parseAggregate( ICfgBuildingContext ctx, ILValue target, IEdgConstantVariantAggregate aggregate,
                                      IRWCfg subCfg, SourceLocation location )
    throws GraphCreationException, LanguageModelException
  {
    if( aggregate == null ) {
      return;
    }
    IModelGeneralType type = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( target.getType() );
    boolean bArray = type != null && type.isArray();
    // Arrays fill by index, so the field list is only built for other types.
    List<IModelField> fields = bArray ? null : getInstanceFields( type );
    int maximum = getMaximumInitializedElements();
    // The index of the next element or field to fill; designators move it.
    int position = 0;
    IEdgConstant last = aggregate.getLast_constant();
    for( IEdgConstant element = aggregate.getFirst_constant(); element != null; element = element.getNext() ) {
      if( kind( element ) == a_constant_repr_kind_tag.ck_designator ) {
        IEdgConstantVariantDesignator designator = element.getDesignator();
        if( designator != null ) {
          if( bArray ) {
            // An array designator sets the index directly; the long value is cast to int.
            position = (int)designator.getArray_element();
          } else if( designator.getField() != null && fields != null ) {
            IModelField field = CppModelFileFactory.getField( designator.getField(), ctx.getParseContext() );
            // A field that is not in the list gives position 0 instead of -1.
            position = Math.max( 0, fields.indexOf( field ) );
          }
        }
      } else {
        if( bArray ) {
          // Elements past the maximum are not written, but the position still advances, so later
          // designators and elements keep their indices.
          if( position < maximum ) {
            parseInto( ctx, element( target, position ), element, subCfg, location );
          }
        } else if( fields != null && position < fields.size() ) {
          parseInto( ctx, FieldAccess.getInstanceFieldAccess( fields.get( position ), target ), element, subCfg, location );
        }
        position++;
      }
      // The walk ends at the last constant of the aggregate, even if the chain of next links
      // continues past it.
      if( element.equals( last ) ) {
        break;
      }
    }
  }

  private static List<IModelField> getInstanceFields( IModelGeneralType type ) {
    List<IModelField> result = new ArrayList<IModelField>();
    // A type that is not simple has no fields, so the empty list leaves the object uninitialized.
    IModelType simpleType = type != null && type.isSimple() ? type.getSimpleType() : null;
    if( simpleType == null ) {
      return result;
    }
    for( IModelField field : simpleType.getFields() ) {
      // Static fields are not part of the object, so they are skipped.
      if( field != null && !UFlags.isStatic( field.getFlags() ) ) {
        result.add( field );
        // A union keeps only its first instance field, which is the one a value without a
        // designator initializes.
        if( UFlags.isUnion( simpleType.getFlags() ) ) {
          break;
        }
      }
    }
    return result;
  }
}
