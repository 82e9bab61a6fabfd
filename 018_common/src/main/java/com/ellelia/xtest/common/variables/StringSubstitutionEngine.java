package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.common.api.variables.IVariablesProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Replaces the variable expressions <code>${name}</code> and <code>${name:argument}</code> of a
 * text with the values of the variables of a provider. Expressions may be nested (the inner ones
 * are resolved first) and a value may hold expressions itself (they are resolved too, a variable
 * that refers to itself is left as it is).
 */
public class StringSubstitutionEngine {

  private static final String VARIABLE_START = "${";
  private static final char VARIABLE_END = '}';
  private static final char ARGUMENT_SEPARATOR = ':';

  private final IVariablesProvider _variablesProvider;

  public StringSubstitutionEngine( IVariablesProvider variablesProvider ) {
    _variablesProvider = variablesProvider;
  }

  /**
   * @param sExpression the text
   * @param context context the dynamic variables are resolved in
   * @param bReportUndefinedVariables whether an unknown variable is logged as a problem
   * @param bResolveVariables whether the values are put in; otherwise the text is only checked
   * @return the text with the known variables replaced; unknown ones stay as they are
   */
  public String performStringSubstitution( String sExpression, IParasoftServiceContext context,
      boolean bReportUndefinedVariables, boolean bResolveVariables ) {
    if( sExpression == null ) {
      return null;
    }
    // The set of variables being expanded starts empty for each call.
    return substitute( sExpression, context, bReportUndefinedVariables, bResolveVariables, new HashSet<String>() );
  }

  private String substitute( String sText, IParasoftServiceContext context, boolean bReport, boolean bResolve,
      Set<String> resolving ) {
    StringBuilder result = new StringBuilder( sText.length() );
    int pos = 0;
    while( pos < sText.length() ) {
      int start = sText.indexOf( VARIABLE_START, pos );
      if( start < 0 ) {
        result.append( sText, pos, sText.length() );
        break;
      }
      result.append( sText, pos, start );
      // For example, in "a${x${y}}b" the search skips the inner "${y}" and returns the last '}'.
      int end = findEnd( sText, start + VARIABLE_START.length() );
      if( end < 0 ) {
        // not closed: kept as plain text
        result.append( sText, start, sText.length() );
        break;
      }
      String sInner = sText.substring( start + VARIABLE_START.length(), end );
      // nested expressions first
      sInner = substitute( sInner, context, bReport, bResolve, resolving );
      result.append( resolveVariable( sInner, context, bReport, bResolve, resolving ) );
      // Scanning continues after the closing brace. Inserted values are not scanned again at this
      // level.
      pos = end + 1;
    }
    return result.toString();
  }

  /** @return the index of the '}' closing the expression which starts before fromIndex, or -1 */
  private static int findEnd( String sText, int fromIndex ) {
    // Each inner "${" must be closed by its own '}' before the outer one can close.
    int depth = 0;
    for( int i = fromIndex; i < sText.length(); i++ ) {
      if( sText.startsWith( VARIABLE_START, i ) ) {
        depth++;
        // Skips the '{' of the "${" so that it is not read a second time.
        i++;
      } else if( sText.charAt( i ) == VARIABLE_END ) {
        if( depth == 0 ) {
          return i;
        }
        depth--;
      }
    }
    return -1;
  }

  private String resolveVariable( String sInner, IParasoftServiceContext context, boolean bReport, boolean bResolve,
      Set<String> resolving ) {
    String sOriginal = VARIABLE_START + sInner + VARIABLE_END;
    // Only the first ':' separates. "${env:a:b}" gives the name "env" and the argument "a:b".
    int separator = sInner.indexOf( ARGUMENT_SEPARATOR );
    String sName = (separator < 0) ? sInner : sInner.substring( 0, separator );
    String sArgument = (separator < 0) ? null : sInner.substring( separator + 1 );
    // Without a provider, every variable counts as unknown.
    IVariable variable = (_variablesProvider == null) ? null : _variablesProvider.getVariable( sName );
    String sValue = null;
    if( variable instanceof IDynamicVariable ) {
      sValue = ((IDynamicVariable)variable).getValue( sArgument, context );
    } else if( variable instanceof IStaticVariable ) {
      sValue = ((IStaticVariable)variable).getValue();
    }
    // Unknown variables, and variables of any kind other than dynamic or static, are kept as their
    // original text.
    if( sValue == null ) {
      if( bReport ) {
        Logger.getLogger().warn( "Undefined variable: " + sOriginal );
      }
      return sOriginal;
    }
    // In check-only mode, known variables are also kept as they are. Only the lookup and the
    // warning happen.
    if( !bResolve ) {
      return sOriginal;
    }
    // A value that refers back to a variable still being expanded is returned unexpanded. This
    // stops loops such as a=${b} with b=${a}.
    if( sValue.contains( VARIABLE_START ) && resolving.add( sInner ) ) {
      try {
        sValue = substitute( sValue, context, bReport, bResolve, resolving );
      } finally {
        // Removed afterwards so the same variable can be expanded again elsewhere in the text.
        resolving.remove( sInner );
      }
    }
    return sValue;
  }
}
