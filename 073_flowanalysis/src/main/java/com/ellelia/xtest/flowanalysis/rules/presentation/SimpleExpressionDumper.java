package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.dumper.TempVarDumper;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;

/**
 * Utility class helping dump simple expressions.
 */
public class SimpleExpressionDumper
{
  public SimpleExpressionDumper() {
  }

  /**
   * @return presentation of the value a condition always takes
   */
  public String getBranchValue( boolean bValue ) {
    return String.valueOf( bValue );
  }

  /**
   * Returns representation string of an expression.
   * 
   * @param path
   *          current path, required for temporary variables dumping.
   * @param value
   *          value to dump
   * @param pathValueDumper
   *          dumper to use, a new one is created when null
   * 
   * @return representation string of the expression
   */
  public static String getPresentationForExpression( FlowPath path, IExpression value, PathValueDumper pathValueDumper ) {
    // A new dumper is created per call when none is given, so temporary-variable names are not
    // shared between such calls.
    if(pathValueDumper == null){
      pathValueDumper = new PathValueDumper( true );
    }
    TempVarDumper tmpDumper = pathValueDumper.getTemporaryVariablesDumper();
    if( value instanceof TemporaryVariable ) {

      // A temporary variable that already has a name is returned by that name, without building
      // definitions from the path.
      String tmpName = tmpDumper.getTemporaryVariableName( (TemporaryVariable)value, false );
      if( tmpName != null ) {
        return tmpName;
      }
    }
    // Definitions are collected from the path before dumping, so temporaries inside the expression
    // can be expanded.
    tmpDumper.setTempVarDefinitions( PathValueDumper.createDefinitionsCollector( path ) );
    return value instanceof ISimpleExpression ? pathValueDumper.getValueName( (ISimpleExpression)value ) : pathValueDumper
        .dump( value );
  }

}
