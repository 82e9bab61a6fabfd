/*
 * Dumps value names with settings fixed at construction: whether "this" is shown before field
 * names, and which helper names temporary variables. The one-argument constructor creates no
 * helper, so temporaries use the inherited naming. The three-argument constructor builds either a
 * TempVarDumper or an inner subclass that prints a constant's stored expression string in place of
 * its value. Either helper receives this dumper.
 */
package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.Constant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Value;

/**
 * Dumps names of values, optionally naming temporary variables through a {@link TempVarDumper}.
 */
public class LValueDumper extends LocalizedTmpVarDumper
{

  /**
   * When false, dumpThisReference returns null, which field-name concatenation treats as empty, so
   * only the field name is printed.
   */
  private final boolean _bShowThisInFieldName;
  private final TempVarDumper _temporaryVariablesDumper;


  public LValueDumper( boolean bShowThisInFieldName ) {
    _bShowThisInFieldName = bShowThisInFieldName;
    _temporaryVariablesDumper = null;
  }

  public LValueDumper( TempVarDefinitionsCollector tempVarDefinitionsCollector, boolean bShowThisInFieldName, boolean constantNameTempVarNumber ) {
    _bShowThisInFieldName = bShowThisInFieldName;
    // The flag picks the helper that prints constants by their expression text instead of the
    // plain TempVarDumper.
    if( constantNameTempVarNumber ) {
      _temporaryVariablesDumper = new ConstantNameTempVarDumper( tempVarDefinitionsCollector, this );
    }
    else {
      _temporaryVariablesDumper = new TempVarDumper( tempVarDefinitionsCollector, this );
    }
  }

  @Override
  protected String dumpThisReference( ThisReference expression ) {
    return _bShowThisInFieldName ? super.dumpThisReference( expression ) : null;
  }

  /**
   * Returns textual name of a value.
   */
  public String getValueName( ISimpleExpression value ) {
    String valueName = dump( value );
    return valueName;
  }

  @Override
  protected String getTemporaryVariableName( TemporaryVariable variable ) {
    // Null only after the one-argument constructor; in that case the inherited naming is used.
    ExpressionDumper temporaryVariablesDumper = getTemporaryVariablesDumper();
    if( temporaryVariablesDumper == null ) {
      return super.getTemporaryVariableName( variable );
    }
    else {
      return temporaryVariablesDumper.getTemporaryVariableName( variable );
    }
  }

  public TempVarDumper getTemporaryVariablesDumper() {
    return _temporaryVariablesDumper;
  }

  private class ConstantNameTempVarDumper extends TempVarDumper
  {
    public ConstantNameTempVarDumper( TempVarDefinitionsCollector definitionsCollector, LValueDumper lValueDumper ) {
      super( definitionsCollector, lValueDumper );
    }

    @Override
    protected String dumpValue( Value value ) {
      // Applies only when the constant carries an expression string; otherwise the usual constant
      // text is printed.
      if( value instanceof Constant && ((Constant)value).getExpression() != null ) {
        return ((Constant)value).getExpression();
      }
      return super.dumpValue( value );
    }

  }

}
