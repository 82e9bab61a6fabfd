/*
 * Supplies three variables, settings, config and scope, for custom analyzer command lines. Each
 * one computes a double-quoted value on its first getValue call and caches it on the variable
 * object, so later changes to preferences, configuration or selection are not seen. settings
 * writes the test configuration's preferences to a temporary properties file and yields its path.
 * config yields the configuration URL, and scope yields a comma-joined list of the absolute paths
 * of selected resources whose files exist. After the no-argument constructor every value is an
 * empty string.
 */
package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.variables.IVariable;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.variables.AbstractVariable;
import com.ellelia.xtest.common.variables.AbstractVariablesProvider;
import com.ellelia.xtest.common.variables.IStaticVariable;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Provider of variables for use in the commands for a custom analyzer. Some variables must have
 * a preparation to recover data from selection
 */
class CustomAnalyzerVariablesProvider extends AbstractVariablesProvider {

  /**
   * _context is used only to create the temporary settings file, _tcContext feeds settings and
   * config, and _selection feeds scope.
   */
  private final IParasoftServiceContext _context;
  private final ITestConfigurationServiceContext _tcContext;
  private final List<ITestableInput> _selection;

  /** Variable that defines scope as comma separated absolute paths of the selected files */
  final static String SCOPE_VARIABLE_NAME = "scope";

  /** Variable that defines path to local settings file that are special prepared */
  final static String SETTINGS_VARIABLE_NAME = "settings";

  /** Variable that defines path to cfg file */
  final static String CONFIG_VARIABLE_NAME = "config";

  /**
   * Leaves everything null, so each variable returns an empty string without quotes and caches
   * nothing.
   */
  CustomAnalyzerVariablesProvider() {
    _context = null;
    _tcContext = null;
    _selection = null;
  }

  CustomAnalyzerVariablesProvider( IParasoftServiceContext context,
                                   ITestConfigurationServiceContext tcContext,
                                   List<ITestableInput> selection ) {
    _context = context;
    _tcContext = tcContext;
    _selection = selection;
  }

  @Override
  protected List<IVariable> createVariables() {
    List<IVariable> variables = new ArrayList<IVariable>();

    variables.add( new SettingsVariable() );
    variables.add( new ConfigVariable() );
    variables.add( new ScopeVariable() );

    return variables;
  }

  private class SettingsVariable extends AbstractVariable implements IStaticVariable {

    private String _sValue = null;

    public SettingsVariable() {
      super( SETTINGS_VARIABLE_NAME, null, null, true );
    }

    public String getValue() {
      if( _tcContext == null ) {
        return "";
      }

      // Computed once. If the settings file could not be written, the cached value is a pair of
      // quotes with nothing between them.
      if( _sValue == null ) {
        StringBuffer sbSettings = new StringBuffer();
        sbSettings.append( "\"" );

        // Each variable instance writes its own temporary file on its first call.
        File localSettingsFile = prepareLocalSettings();
        if( localSettingsFile != null ) {
          sbSettings.append( localSettingsFile.getAbsolutePath() );
        }

        sbSettings.append( "\"" );
        _sValue = sbSettings.toString();
      }
      return _sValue;
    }

    private File prepareLocalSettings() {
      Properties preferences = _tcContext.getPreferences();

      OutputStream os = null;
      File tempSettings = null;
      try {
        // The file is created through the service context with the prefix ls and the suffix
        // .properties, then filled by Properties.store with no comment text.
        tempSettings = FileUtil.createPseudoTempFile( _context, "ls", ".properties" );
        os = new FileOutputStream( tempSettings );
        preferences.store( os, null );
      }
      catch( IOException ioe ) {
        // Logs the file path if the file was created and otherwise a generic location, then
        // returns null so the variable holds only the quotes.
        Logger.getLogger().error( "Failed to prepare temporary settings in: " +
                                  (tempSettings != null ? tempSettings.getAbsolutePath() : "temporary location.") );
        return null;
      }
      finally {
        // Runs on success and on failure, so the stream is always passed to IOUtils.close.
        IOUtils.close( os );
      }
      return tempSettings;
    }

  }

  private class ConfigVariable extends AbstractVariable implements IStaticVariable {

    private String _sValue = null;

    public ConfigVariable() {
      super( CONFIG_VARIABLE_NAME, null, null, true );
    }

    public String getValue() {
      if( _tcContext == null ) {
        return "";
      }

      if( _sValue == null ) {
        StringBuffer sbConfig = new StringBuffer();
        sbConfig.append( "\"" );

        // A null URL yields a pair of quotes with nothing between them.
        String sConfig = _tcContext.getTestConfiguration().getConfigurationUrl();
        if( sConfig != null ) {
          sbConfig.append( sConfig );
        }

        sbConfig.append( "\"" );
        _sValue = sbConfig.toString();
      }
      return _sValue;
    }
  }

  private class ScopeVariable extends AbstractVariable implements IStaticVariable {

    private String _sValue = null;

    public ScopeVariable() {
      super( SCOPE_VARIABLE_NAME, null, null, true );
    }

    public String getValue() {
      if( _selection == null ) {
        return "";
      }

      if( _sValue == null ) {
        StringBuffer sbData = new StringBuffer();
        boolean bFirst = true;
        sbData.append( "\"" );

        // Inputs that are not IResource, and resources whose file is null or missing, are skipped.
        // For example, if a.java exists, b.java is missing and c.java exists, the value is the
        // quoted string /p/a.java,/p/c.java.
        for( ITestableInput input : _selection ) {
          if( !(input instanceof IResource) ) {
            continue;
          }
          IResource res = (IResource)input;
          File inputFile = res.getFile();
          if( inputFile != null && inputFile.exists() ) {
            // bFirst puts commas only between entries, never before the first one.
            if( !bFirst ) {
              sbData.append( "," );
            }
            sbData.append( inputFile.getAbsolutePath() );
            bFirst = false;
          }
        }
        // If no file qualifies, the value is just the two quotes.
        sbData.append( "\"" );
        _sValue = sbData.toString();
      }
      return _sValue;
    }

  }
}
