/*
 * Runs consistency checks on a method's control flow graph and passes each failure to the
 * subclass's reportFailure. checkGraph first validates every element through UCfgValidator and
 * then runs the static validators: terminal uniqueness, a scan for variables in
 * ChangeableLocalScope and, when a dump pattern is configured, a logging pass. The validator array
 * is built once in the static initializer and shared by all instances. A disabled checker returns
 * at once without checking anything.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.api.LocalGraphCreationException;
import com.ellelia.xtest.flowanalysis.api.UConfiguration;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ChangeableLocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IScopedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.regex.Pattern;

public abstract class GraphChecker {
  /**
   * When false, checkGraph returns immediately; it is fixed by the subclass constructor.
   */
  private final boolean _bIsEnabled;
  private static IGraphValidator[] _GRAPH_VALIDATORS;
  static {
    // A configured dump pattern adds a third slot; index 2 is filled here, while indices 0 and 1
    // are filled below for either array size.
    if( UConfiguration.FA_DEBUG_DUMP_CFG != null ) {
      _GRAPH_VALIDATORS = new IGraphValidator[3];
      _GRAPH_VALIDATORS[2] = new IGraphValidator() {

        // matches() is used, so the pattern must match the whole method name, not just part of it.
        Pattern _pattern = Pattern.compile( UConfiguration.FA_DEBUG_DUMP_CFG );

        @Override
        public boolean isValid( IMethodCfg graph ) {
          if( _pattern.matcher( graph.getMethod().getName() ).matches() ) {
            Logger.INSTANCE.debug( "CFG dump:" + IStringConstants.LINE_SEPARATOR + graph );
          }
          // Always valid, so this validator only logs and never reports a failure; its null error
          // message is therefore never read.
          return true;
        }

        public String getErrorMessage() {
          return null;
        }
      };
    } else {
      _GRAPH_VALIDATORS = new IGraphValidator[2];
    }
    _GRAPH_VALIDATORS[0] = new IGraphValidator() {

      public String getErrorMessage() {
        return "Graph terminals are not unique.";
      }

      public boolean isValid( IMethodCfg graph ) {
        return UArrays.isUnique( graph.getTerminals() );
      }
    };
    _GRAPH_VALIDATORS[1] = new IGraphValidator() {

      public String getErrorMessage() {
        return "One of the graph elements accesses variable which is contained in ChangeableLocalScope.";
      }

      public boolean isValid( IMethodCfg graph ) {
        // One finder serves all elements and keeps the first hit, so the result says whether any
        // accessed lvalue lives in a ChangeableLocalScope.
        ChangeableLocalScopeFinder visitor = new ChangeableLocalScopeFinder();
        for( IControlFlowElement cfe : graph ) {
          ISimpleExpression[] accessedValues = cfe.getAccessedValues();
          for( ISimpleExpression value : accessedValues ) {
            value.visitAllLValues( visitor );
          }
        }
        return !visitor.scopeFound();
      }
    };
  }

  protected GraphChecker( boolean bIsEnabled ) {
    _bIsEnabled = bIsEnabled;
  }

  public final void checkGraph( IMethodCfg graph ) throws LocalGraphCreationException {
    if( !_bIsEnabled ) {
      return;
    }
    for( IControlFlowElement cfe : graph ) {
      // A null result means the element passed; if reportFailure returns instead of throwing, the
      // remaining elements and validators are still checked.
      String sCheckErrorMessage = UCfgValidator.validateCfe( graph, cfe );
      if( sCheckErrorMessage != null ) {
        reportFailure( graph.getMethod(),sCheckErrorMessage);
      }
    }
    // Validators run in index order, so the debug dump at index 2 runs last, and not at all if an
    // earlier failure throws.
    for( int i = 0; i < _GRAPH_VALIDATORS.length; i++) {
      IGraphValidator validator = _GRAPH_VALIDATORS[i];
      if( !validator.isValid( graph ) ) {
        reportFailure( graph.getMethod(), validator.getErrorMessage() );
      }
    }
  }

  protected abstract void reportFailure( IModelMethod method, String sCheckErrorMessage )
    throws LocalGraphCreationException;

  private static final class ChangeableLocalScopeFinder implements ILValueVisitor {

    private boolean _changeableScopeFound = false;

    public void visit( ILValue value ) {
      if( !_changeableScopeFound ) {
        // Only IScopedVariable values have a scope to test; other lvalues leave the flag
        // unchanged.
        if( value instanceof IScopedVariable ) {
          if( ( (IScopedVariable)value ).getScope() instanceof ChangeableLocalScope ) {
            _changeableScopeFound = true;
          }
        }
      }
    }

    public boolean scopeFound() {
      return _changeableScopeFound;
    }

  }
}
