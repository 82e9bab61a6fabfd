/*
 * Opens local help in the application's browser. run() fetches the browser and picks a help
 * provider: a file configured for the launching tool in the context preferences if one exists,
 * otherwise the default provider. It then tries each name variant that IntlUtil.buildVariants
 * makes from the provider's default file name, in order, and shows the first one found. With no
 * browser, or when no variant is found, nothing is shown.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.base.nls.IntlUtil;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.util.InstalledToolsUtil;

import java.io.File;
import java.net.URI;
import java.util.Properties;

/**
 *  Opens the initial page for Local Help which leads to pages 
 * with content copied into the installation.
 */
class LocalHelpAction extends ParasoftAction {

  /**
   * The fallback provider, used when the launching tool configures no usable help file.
   */
  private final ILocalHelpProvider _defaultProvider;

  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftAction#ParasoftAction()
   */
  public LocalHelpAction( final ILocalHelpProvider defaultProvider ) {
    _defaultProvider = defaultProvider;
  }

  /**
   * Opens page.
   */
  @Override
  public void run() {
    final IBrowser browser =
      UUIApplication.get().getBrowser( true );
    // Without a browser the action only logs a warning.
    if( browser == null ) {
      Logger.getLogger().warn( "No browser" );
      return;
    }
    
    final ILocalHelpProvider helpProvider = getLocalHelpProvider();
    final String fileName = helpProvider.getDefaultHelpFileName();
    // The order of the variants decides precedence: the first located file wins and ends the loop.
    for( final String nameVariant : IntlUtil.buildVariants( fileName ) ) {
      try {
        final URI location = helpProvider.locateHelpFile( nameVariant );
        if( location != null ) {
          browser.showPage( location.toURL() );
          return;
        }
      } catch( Throwable thr ) {
        // An error for one variant is logged and the next variant is tried.
        Logger.getLogger().error( thr );
      }
    }
  }

  //---- private ------------------------------------------------------------

  /**
   * Returns location of launching tool's help file or default help file, based on context.
   */
  private ILocalHelpProvider getLocalHelpProvider() {
    final UIServiceContext context = UIServiceContext.get();
    // Null when no tool identifier is known; the default provider is then used.
    final String sToolIdentifier = InstalledToolsUtil.getToolName( context );
    if( sToolIdentifier != null ) {
      Properties preferences = context.getPreferences();

      // The key is the tool identifier followed by ".help.local"; for identifier X the key is
      // "X.help.local".
      final String sPath =
        preferences.getProperty( sToolIdentifier + '.' + "help.local" );
      if( sPath != null ) {
        File helpFile = new File( sPath );
        // The path must name an existing regular file; a missing path or a directory logs a
        // warning and falls back to the default.
        if( helpFile.isFile() ) {
          return new ToolHelpFileLocator( helpFile );
        } else {
          Logger.getLogger().warn(
            "Help file specified by tool not found: " + sPath );
        }
      }
    }

    return _defaultProvider;
  }

  /**
   * Provides help file locations relative to the specified help file.
   */
  private static final class ToolHelpFileLocator implements ILocalHelpProvider {

    /**
     * The configured file's name, used as the default name from which variants are built.
     */
    private final String _helpFileName;
    /**
     * Name variants are looked up as siblings of the configured file in this directory.
     */
    private final File _helpDir;

    private ToolHelpFileLocator( final File helpFile ) {
      _helpFileName = helpFile.getName();
      _helpDir = helpFile.getParentFile();
    }

    @Override
    public String getDefaultHelpFileName() { return _helpFileName; }

    @Override
    public URI locateHelpFile( final String nameVariant ) {
      final File fileVariant = new File( _helpDir, nameVariant );
      // Returns null for a missing variant, so run tries the next one.
      if( !fileVariant.isFile() ) {
        return null;
      }
      return fileVariant.toURI();
    }

  }

}
