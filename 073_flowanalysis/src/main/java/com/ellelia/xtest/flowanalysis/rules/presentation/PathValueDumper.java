package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LValueDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;

/**
 * Dumps expressions as they would read in the source: temporaries are replaced by the
 * expressions that defined them on a flow path.
 */
public class PathValueDumper extends LValueDumper {

  public PathValueDumper() {
    this( false );
  }

  /**
   * @param bShowThisInFieldName whether fields of "this" are shown with the this-reference
   */
  public PathValueDumper( boolean bShowThisInFieldName ) {
    super( new TempVarDefinitionsCollector(), bShowThisInFieldName, false );
  }

  /**
   * Collects the definitions of the path elements, in path order, so that temporaries can be
   * dumped by their defining expressions.
   */
  public static TempVarDefinitionsCollector createDefinitionsCollector( FlowPath path ) {
    TempVarDefinitionsCollector collector = new TempVarDefinitionsCollector();
    // A null path gives an empty collector, so no temporaries are replaced.
    if( path != null ) {
      for( IPathElement element : path ) {
        collector.addDefinition( element );
      }
    }
    return collector;
  }

  /**
   * Dumps the expression with the temporaries defined on the path replaced; null when it cannot be
   * dumped.
   */
  public String dumpPathValue( FlowPath path, IExpression expression ) {
    if( expression == null ) {
      return null;
    }
    // The definitions are replaced on every call, so a dumper reused for another path uses only
    // that path's definitions.
    getTemporaryVariablesDumper().setTempVarDefinitions( createDefinitionsCollector( path ) );
    return dump( expression );
  }
}
