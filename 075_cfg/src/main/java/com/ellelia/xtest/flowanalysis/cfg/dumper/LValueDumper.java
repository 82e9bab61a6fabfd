/*
 * Renders l-values for display. A flag can suppress "this", so fields reached through it print
 * unqualified. Temporary naming is handed to a separate TempVarDumper when a definitions collector
 * is supplied; otherwise the inherited per-instance "tmpN" numbering is used. The constant-name
 * variant additionally prints constants by their source expression and two-argument "operator|"
 * calls as "a | b".
 */
package com.ellelia.xtest.flowanalysis.cfg.dumper;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelMethod;

public class LValueDumper extends LocalizedTmpVarDumper {

  /**
   * When false, a this reference renders as null. concatFieldName treats that as no parent, so
   * this->x prints as "x".
   */
  private final boolean _bShowThisInFieldName;
  /**
   * Null when built with the first constructor, and then getTemporaryVariableName falls back to
   * the inherited "tmpN" numbering.
   */
  private final TempVarDumper                  _temporaryVariablesDumper;

  public LValueDumper( boolean bShowThisInFieldName )
  {
    _bShowThisInFieldName = bShowThisInFieldName;
    _temporaryVariablesDumper = null;
  }

  public LValueDumper( TempVarDefinitionsCollector tempVarDefinitionsCollector,
                       boolean bShowThisInFieldName,
                       boolean constantNameTempVarNumber )
  {
    _bShowThisInFieldName = bShowThisInFieldName;
    // Chooses the constant-name variant or the plain TempVarDumper. Each receives this instance as
    // its l-value dumper.
    if (constantNameTempVarNumber) {
      _temporaryVariablesDumper = new ConstantNameTempVarDumper(tempVarDefinitionsCollector, this);
    } else {
      _temporaryVariablesDumper = new TempVarDumper(tempVarDefinitionsCollector, this);
    }
  }

  @Override
  protected String dumpThisReference(ThisReference expression)
  {
    if (_bShowThisInFieldName) {
      return super.dumpThisReference(expression);
    }
    else {
      return null;
    }
  }

  /**
   * The same as dump(ISimpleExpression), including the this-hiding and temporary-naming overrides.
   */
  public String getValueName(ISimpleExpression value)
  {
    return dump(value);
  }

  @Override
  protected String getTemporaryVariableName(TemporaryVariable variable)
  {
    // When a delegate exists, names come from it and not from this instance's own identity map.
    ExpressionDumper dumper = getTemporaryVariablesDumper();
    if (dumper == null) {
      return super.getTemporaryVariableName(variable);
    }
    return dumper.getTemporaryVariableName(variable);
  }

  public TempVarDumper getTemporaryVariablesDumper()
  {
    return _temporaryVariablesDumper;
  }

  private class ConstantNameTempVarDumper extends TempVarDumper {

    public ConstantNameTempVarDumper( TempVarDefinitionsCollector definitionsCollector,
                                      LValueDumper lValueDumper )
    {
      super(definitionsCollector, lValueDumper);
    }

    /**
     * Dumps a two-argument operator| call as a binary expression.
     */
    @Override
    protected String dumpMethodCall( IMethodCall methodCall )
    {
      IModelMethod method = methodCall.getTargetMethod();
      ISimpleExpression[] aParameters = methodCall.getParameters();

      // For example, operator| with parameters a and b gives "a | b". Other names or argument
      // counts fall through to the generic "name(...)" form.
      if ("operator|".equals(method.getName()) && aParameters.length == 2) {
        return dump(aParameters[0]) + " | " + dump(aParameters[1]);
      }

      return super.dumpMethodCall(methodCall);
    }

    /**
     * Use the constant's source expression if it exists.
     */
    @Override
    protected String dumpValue( Value value )
    {
      // A constant that carries a source expression prints that text verbatim. Other constants go
      // through the normal constant dump.
      if (value instanceof Constant && ((Constant) value).getExpression() != null) {
        return ((Constant) value).getExpression();
      }
      return super.dumpValue(value);
    }

  }
}
