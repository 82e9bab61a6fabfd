/*
 * Registers the dynamic variable dtp_project, whose resolver reads the dtp.project local setting
 * through the shared base-class helper and its cycle detection.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Returns current DTP's project name.
 */
public class DtpProjectVariableProvider extends AbstractDynamicVariableProvider implements IDynamicVariableProvider {

  /**
   * Creates a DTP project variables provider.
   */
  public DtpProjectVariableProvider() {

    super( "dtp_project",//$NON-NLS-1$
           Messages.DTP_PROJECT_VARIABLE_DESC,
           null,
           new DtpProjectVariableResolver() );
  }

  static final class DtpProjectVariableResolver extends AbstractDynamicVariableResolver
                                               implements
                                                 IDynamicVariableResolver {

    /**
     * @see com.ellelia.xtest.common.api.variables.IDynamicVariableResolver#
     *      resolveValue(java.lang.String, java.lang.String, com.ellelia.xtest.services.api.IParasoftServiceContext)
     */
    public String resolveValue( String sVariableName,
                                String sArgument,
                                IParasoftServiceContext context ) {

      // The helper also returns null for a null context; this check returns before the
      // synchronized helper is entered.
      if( context == null ) {
        return null;
      }

      // The helper records 'dtp_project', or 'dtp_project:arg' when an argument is given, on the
      // context while resolving. If that pattern is already being resolved, the helper returns an
      // unresolved-cycle marker string instead of recursing.
      return getResolvedLocalSettingsValue( context, sVariableName, sArgument, "dtp.project" );
    }
  }
}
