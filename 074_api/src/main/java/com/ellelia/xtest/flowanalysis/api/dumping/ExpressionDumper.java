/*
 * Turns control-flow-graph expressions into short, source-like text. The public dump(IExpression)
 * dispatches on the runtime type to protected per-kind helpers, and simple expressions pass
 * through dump(ISimpleExpression) for a second dispatch. The helpers call back into dump or
 * dumpLValue for their operands, so a subclass that overrides one helper changes the text of every
 * expression containing that kind. Two mutable flags, set through setters before dumping, shape
 * field names: one drops the pointer prefix when the pointer is a ThisReference, the other blanks
 * names starting with '#'. The operator helpers return null whenever an operand's text is null.
 */
package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.AllocationExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Constant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.FieldAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.GlobalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.InstanceofOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NamedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NullReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.PointerDeref;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Value;
import com.ellelia.xtest.language.api.FakeModelField;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.UModelField;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Internal provider of information from the internal CFG-graph in expressions.
 * Is responsible for creating the textual expressions
 */
public class ExpressionDumper
{

  public ExpressionDumper() {

  }

  /**
   * When true, a field reached through a PointerDeref whose pointer is a ThisReference prints as
   * its bare field name, with no pointer text or separator.
   */
  private boolean _bOmitRedundandThis = false;
  /**
   * When true, dumpField(IModelField) returns an empty string for names beginning with '#'.
   */
  private boolean _hideArtificials = false;

  public void setOmitRedundandThis( boolean bValue ) {
    _bOmitRedundandThis = bValue;
  }

  public void setHideArtificials( boolean hideArtificials ) {
    _hideArtificials = hideArtificials;
  }

  /**
   * Checks run in order and the first match wins, so an expression that is also an IMethodCall
   * always prints as a call. Unmatched kinds are logged as a warning and fall back to toString().
   */
  public String dump( IExpression expression ) {
    if( expression instanceof IMethodCall ) {
      return dumpMethodCall( (IMethodCall)expression );
    }
    else if( expression instanceof ISimpleExpression ) {
      // The cast selects the ISimpleExpression overload; without it the call would resolve back to
      // this method and recurse without end.
      return dump( (ISimpleExpression)expression );
    }
    else if( expression instanceof IValueProvider ) {
      return dumpValueProvider( (IValueProvider)expression );
    }
    else if( expression instanceof AllocationExpression ) {
      return dumpAllocation( (AllocationExpression)expression );
    }
    else if( expression instanceof BinaryOperatorExpression ) {
      return dumpBinaryOperatorExpression( (BinaryOperatorExpression)expression );
    } 
    else if( expression instanceof UnaryOperatorExpression ) {
      return dumpUnaryOperatorExpression( (UnaryOperatorExpression)expression );
    }
    else if( expression instanceof InstanceofOperatorExpression ) {
      return dumpInstanceofOperatorExpression( (InstanceofOperatorExpression)expression );
    }
    else if ( expression instanceof CastOperatorExpression ) {
      return dumpCastOperatorExpression( (CastOperatorExpression)expression );
    }
    else if( expression instanceof TypeOperatorExpression ) {
      return dumpTypeOperatorExpression( (TypeOperatorExpression)expression );
    }
    else {
      Logger.INSTANCE.warn( "Unable to dump expression: " + expression );
      return expression.toString();
    }
  }

  /**
   * Unlike the general overload, unknown kinds here are logged only at debug level before falling
   * back to toString().
   */
  public String dump( ISimpleExpression expression ) {
    if( expression instanceof Value ) {
      return dumpValue( (Value)expression );
    }
    else if( expression instanceof ILValue ) {
      return dumpLValue( (ILValue)expression );
    }
    else if( expression instanceof ArrayLengthAccess ) {
      return dumpArrayLength( (ArrayLengthAccess)expression );
    }
    Logger.INSTANCE.debug( "Got unknown simple expression: {0}", expression );
    return expression.toString();
  }


  /**
   * Returns name of the given field, or an empty string for artificial fields when they are hidden.
   */
  public String dumpField( IModelField field ) {
    String name = field.getName();
    // A name such as "#len" yields "" only while artificials are hidden; otherwise it is returned
    // unchanged.
    if (name.charAt(0) == '#' && _hideArtificials) {
      return "";
    }
    return name;
  }

  /**
   * The first matching branch wins, so the order decides the output for a value that fits several
   * kinds; anything unmatched falls back to toString().
   */
  protected String dumpLValue( ILValue value ) {
    if( value instanceof PointerDeref ) {
      return dumpPointerDeref( (PointerDeref)value );
    }
    if( value instanceof TemporaryVariable ) {
      return getTemporaryVariableName( (TemporaryVariable)value );
    }
    if( value instanceof ThisReference ) {
      return dumpThisReference( (ThisReference)value );
    }
    if( value instanceof FieldAccess ) {
      return dumpField( (FieldAccess)value );
    }
    if( value instanceof ArrayElementAccess ) {
      return dumpArrayElementAccessName( (ArrayElementAccess)value );
    }
    if( value instanceof VariableWrapper ) {
      // A wrapper has no text of its own, so the wrapped variable is dumped through this same
      // dispatch.
      return dumpLValue( ((VariableWrapper)value).getOriginalVariable() );
    }
    if( value instanceof GlobalVariable ) {
      return dumpGlobalVariable( (GlobalVariable)value );
    }
    if( value instanceof NamedVariable ) {
      return ((NamedVariable)value).getName();
    }
    return value.toString();
  }

  protected String dumpGlobalVariable( GlobalVariable var ) {
    return var.getName();
  }

  protected String dumpValue( Value value ) {
    if( value instanceof Constant ) {
      return UConstant.dumpConstant( (Constant)value, true );
    }
    else if( NullReference.INSTANCE.equals( value ) ) {
      return "null";
    }
    else if( value instanceof UnknownTypedValue ) {
      // A value of unknown content prints its type only, e.g. "<unknown type=int>" for a type
      // whose name is "int".
      return "<unknown type=" + UModelGeneralType.getName( ((UnknownTypedValue)value).getType() ) + '>'; 
    }
    return value.toString();
  }

  protected String dumpArrayLength( ArrayLengthAccess value ) {
    // For an array whose text is "a", this gives "a.length".
    return dumpLValue( value.getArray() ) + ".length";
  }

  /**
   * Value providers have no textual form, so the simple class name is printed. When the name has
   * no '.', lastIndexOf returns -1 and substring(0) keeps the whole name; a nested class keeps its
   * "Outer$Inner" form.
   */
  protected String dumpValueProvider( IValueProvider expression ) {
    String sClassName = expression.getClass().getName();
    return sClassName.substring( sClassName.lastIndexOf( '.' ) + 1 );
  }

  protected String dumpAllocation( AllocationExpression allocation ) {
    return "new " + UModelGeneralType.getName( allocation.getTypeOperand() );
  }

  protected String dumpCastOperatorExpression( CastOperatorExpression expression ) {
    // Only the first operand is read. A null operand text gives a null result, so an unprintable
    // operand is not shown as "(T)null".
    String sCastValue = dump( expression.getValues()[0] );
    if( sCastValue == null ) {
      return null;
    }
    return '(' + UModelGeneralType.getName( expression.getTypeOperand() ) + ')' + sCastValue;
  }

  protected String dumpTypeOperatorExpression( TypeOperatorExpression expression ) {
    // A type named "Foo" gives "Foo.class".
    return UModelGeneralType.getName( expression.getTypeOperand() ) + '.' + "class";
  }

  protected String dumpBinaryOperatorExpression( BinaryOperatorExpression expression ) {
    String sFirstValue = dump( expression.getValues()[0] );
    String sSecondValue = dump( expression.getValues()[1] );
    if( sFirstValue == null || sSecondValue == null ) {
      return null;
    }
    // Operands "a" and "b" with operator "+" give "a + b"; no parentheses are added around either
    // operand.
    return sFirstValue + ' ' + expression.getOperator() + ' ' + sSecondValue;
  }

  protected String dumpInstanceofOperatorExpression( InstanceofOperatorExpression expression ) {
    String sOperandValue = dump( expression.getValues()[0] );
    if( sOperandValue == null ) {
      return null;
    }
    // Prints the operand, the expression's operator name and the type name, each separated by one
    // space.
    return sOperandValue + ' ' + expression.getOperatorName() + ' ' + UModelGeneralType.getName( expression.getTypeOperand() );
  }

  protected String dumpUnaryOperatorExpression( UnaryOperatorExpression expression ) {
    String sOperandValue = dump( expression.getValues()[0] );
    if( sOperandValue == null ) {
      return null;
    }

    // The operator is prepended with no space: "-" and "x" give "-x".
    return expression.getOperator() + sOperandValue;
  }

  /**
   * Builds "target.name(...)". The target prefix and its dot appear only when the target text is
   * non-empty, and any parameters collapse to "...". A call to run on "obj" with two parameters
   * gives "obj.run(...)"; with no target and no parameters it gives "run()".
   */
  protected String dumpMethodCall( IMethodCall methodCall ) {
    StringBuilder sbResult = new StringBuilder();

    String sTargetObjectValue = dumpTargetObject( methodCall );
    if( sTargetObjectValue != null && sTargetObjectValue.length() > 0 ) {
      sbResult.append( sTargetObjectValue );
      sbResult.append( '.' );
    }

    sbResult.append( methodCall.getTargetMethod().getName() );
    sbResult.append( '(' );
    if( methodCall.getParameters().length > 0 ) {
      sbResult.append( "..." );
    }
    sbResult.append( ')' );

    return sbResult.toString();
  }

  protected String dumpTargetObject( IMethodCall methodCall ) {
    ITyped targetObject = methodCall.getTargetObject();
    if( targetObject != null ) {
      // The target must also be an IExpression, or this cast throws ClassCastException.
      return dump( (IExpression)targetObject );
    }
    else {
      return null;
    }
  }

  /**
   * Prefix that dumpPointerDeref adds, and that it strips again for by-reference pointer types.
   */
  public static final String POINTER_DEREFERENCE = "*";
  /**
   * Every temporary gets the same fixed text here; LValueDumper overrides this to hand naming to
   * its helper.
   */
  protected String getTemporaryVariableName( TemporaryVariable variable ) {
    return "tmp";
  }

  /**
   * Separator used for plain parents and for pointers whose type is by-reference.
   */
  public static final String OBJECT_FIELD_SELECTION = ".";
  /**
   * Separator used for pointers whose type is not by-reference.
   */
  public static final String POINTER_FIELD_SELECTION = "->";
  /**
   * Fake fields flagged by shouldDumpFakeField print by name alone. For a PointerDeref parent, the
   * pointer itself is dumped as the parent and the arrow is used, so pointer "p" and field "x"
   * give "p->x" rather than "*p.x". Any other parent is joined with ".".
   */
  protected String dumpField( FieldAccess field ) {
    IModelField modelField = field.getField();
    if( shouldDumpFakeField( modelField ) ) {
      return dumpField(modelField);
    }
    ILValue parent = field.getParent();
    if( parent instanceof PointerDeref ) {
      ILValue pointer = ((PointerDeref) parent).getPointer();
      if( _bOmitRedundandThis && (pointer instanceof ThisReference) ) {
        return modelField.getName();
      }
      return concatFieldName( pointer, field, pointer.getType().isByRef() ? OBJECT_FIELD_SELECTION : POINTER_FIELD_SELECTION );
    }
    else {
      return concatFieldName( parent, field, OBJECT_FIELD_SELECTION );
    }
  }

  public static final String ARRAY_SELECTION = "[]";
  protected String dumpArrayElementAccessName( ArrayElementAccess expression ) {
    // Array "a" and index "i" give "a[i]"; the index goes through the general dump, so it may be
    // any expression kind.
    return dumpLValue( expression.getArray() ) + '[' + dump( expression.getIndex() ) + ']';
  }

  /**
   * The static helper prefixes "*" or strips a leading "&". For a by-reference pointer the added
   * "*" is removed again, so a reference reads as a plain variable: non-reference "p" gives "*p",
   * "&v" gives "v", and a by-reference "r" gives "r".
   */
  protected String dumpPointerDeref( PointerDeref expression ) {
    String dumpLValue = dumpLValue( expression.getPointer() );
    String result = dumpPointerDeref( dumpLValue );
    if(expression.getPointer().getType().isByRef() && result.startsWith( POINTER_DEREFERENCE )) {
      result = result.substring( POINTER_DEREFERENCE.length() );
    }
    return result;
  }

  /**
   * A null pointer text gives "*null". A leading "&" cancels the dereference, so "&v" becomes "v"
   * instead of "*&v".
   */
  public static String dumpPointerDeref( String dumpLValue ) {
    if( null == dumpLValue ) {
      return POINTER_DEREFERENCE + "null";
    }
    if( dumpLValue.startsWith( "&" ) ) {
      return dumpLValue.substring( "&".length() );
    }
    else {
      return POINTER_DEREFERENCE + dumpLValue;
    }
  }

  protected String dumpThisReference( ThisReference expression ) {
    return expression.toString();
  }

  /**
   * A null or empty parent text yields the field name alone. When UModelField reports that the
   * name collides with a field in the declaring type's supertypes, the declaring type's name
   * qualifies it, e.g. "p->Base.x".
   */
  private String concatFieldName( ILValue parent, FieldAccess field, String sSeparator ) {
    String sFieldName = field.getField().getName();
    String sParentName = dumpLValue( parent );

    if( sParentName == null || sParentName.length() == 0 ) {
      return sFieldName;
    }

    /*
     *  Avoiding field collision in dumped CFGs.
     */
    IModelField sourceField = field.getField();
    if( UModelField.checkFieldCollisionWithSuperTypes(sourceField.getDeclaringType(), sFieldName) ) {
      return sParentName + sSeparator + sourceField.getDeclaringType().getName() + "." + sFieldName;
    }

    return sParentName + sSeparator + sFieldName;

  }
  
  /**
   * True only for a FakeModelField whose isNotNice() returns true.
   */
  public static boolean shouldDumpFakeField( IModelField modelField ) {
    return modelField instanceof FakeModelField && ((FakeModelField)modelField).isNotNice();
  }
}
