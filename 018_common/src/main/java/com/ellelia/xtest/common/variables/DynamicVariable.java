package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Represents variable without specific value. The actual value can be build only if
 * test configuration context data is passed to resolver during value resolving.
 */
public class DynamicVariable extends AbstractVariable implements IDynamicVariable {

  /**
   * Assigned only in the constructor. getValue delegates every lookup to it.
   */
  private IDynamicVariableResolver _resolver = null;

  /**
   * Creates new dynamic variable definition.
   * @param sName name of the variable.
   * @param sDescription description of the variable.
   * @param sExampleUsage example usage of the variable.
   * @param resolver resolver which provides value for the variable.
   * @param bIgnoreCase whether variable should be registered ignoring letters case or not.
   */
  public DynamicVariable( String sName,
                          String sDescription,
                          String sExampleUsage,
                          IDynamicVariableResolver resolver,
                          boolean bIgnoreCase ) {
    super( sName, sDescription, sExampleUsage, bIgnoreCase );
    _resolver = resolver;
  }

  /**
   * Creates new dynamic variable definition. This constructor registers variable without
   * ignoring letters case. 
   * @param sName name of the variable.
   * @param sDescription description of the variable.
   * @param sExampleUsage example usage of the variable.
   * @param resolver resolver which provides value for the variable.
   */
  public DynamicVariable( String sName,
                          String sDescription,
                          String sExampleUsage,
                          IDynamicVariableResolver resolver ) {
    // Case-sensitive by default.
    this( sName, sDescription, sExampleUsage, resolver, false );
  }

  /**
   * @see IVariable#getValue(String,IParasoftServiceContext)
   */
  public String getValue( String sArgument,
                          IParasoftServiceContext context ) {
    // Any Throwable from resolving, including errors, is logged and turned into null, so callers
    // see a missing value instead of an exception.
    try {
      // The variable's own name is passed in, so one resolver can serve several variables.
      return _resolver.resolveValue( getName(), sArgument, context );
    } catch( Throwable thr ) {
      // log the error, but don't re-throw
      Logger.getLogger().error( thr );
    }
    return null;
  }
}
