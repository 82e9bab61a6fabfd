/*
 * Adds the current test configuration to a technical support package. getEntries looks for a
 * configuration only when the context is an ITestConfigurationServiceContext, and otherwise
 * returns null. getTestConfiguration writes the configuration's Properties to a temp file and
 * wraps that file as a single package entry. If the file can't be written or doesn't exist, an
 * empty list comes back, so getEntries returns an empty array. updateState does nothing, and the
 * display name and item key are both null.
 */
package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tech support item which generates entry with test configuration located in current context.
 */
public class TestConfigurationTechSupportItem implements ITechSupportItem {

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateState( IParasoftServiceContext context, boolean bSupportEnabled ) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public TechSupportPackageEntry[] getEntries( IParasoftServiceContext context )
      throws TechSupportPackageCreationException {
    // Stays null unless the context carries a configuration, which makes the null return below
    // cover both a wrong context type and a context without a configuration.
    ITestConfiguration testConfiguration = null;

    if( context instanceof ITestConfigurationServiceContext ) {
      ITestConfigurationServiceContext testConfigurationContext = (ITestConfigurationServiceContext) context;
      testConfiguration = testConfigurationContext.getTestConfiguration();
    }

    if( testConfiguration == null ) {
      // Callers get null here, not an empty array, when there is nothing to add.
      return null;
    }

    List<TechSupportPackageEntry> entries = getTestConfiguration( testConfiguration, context );
    // The list holds zero or one entries, so the array is empty or has one element.
    return entries.toArray( new TechSupportPackageEntry[entries.size()] );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    // A null name makes ServiceDiagnostics leave out the ", name:" part for this item.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getItemKey() {
    // A null key makes TechSupportPreferences skip this item when it builds its boolean local
    // setting keys.
    return null;
  }

  private static List<TechSupportPackageEntry> getTestConfiguration(
      ITestConfiguration testConfiguration, IParasoftServiceContext context ) {
    List<TechSupportPackageEntry> cEntries = new ArrayList<>();
    File tmpConfigurationFile = null;
    if( testConfiguration != null ) {
      FileOutputStream fos = null;
      try {
        tmpConfigurationFile = FileUtil.createTempFile( context, "configuration_" ); //$NON-NLS-1$
        fos = new FileOutputStream( tmpConfigurationFile );

        // Properties.store writes the comment and a timestamp as header lines, then one key=value
        // line per property.
        testConfiguration.getProperties().store( fos,
            "Temporary created configuration file for Technical Support purposes" ); //$NON-NLS-1$

        fos.flush();
      } catch( IOException exc ) {
        Logger.getLogger().error( "Cannot create temporary configuration properties, skipping...", //$NON-NLS-1$
            exc );
        // On an I/O failure the item adds nothing to the package instead of failing package
        // creation.
        return cEntries;
      } finally {
        // Runs whether or not store succeeded, so the stream is released on both paths.
        IOUtils.close( fos );
      }
    }

    if( tmpConfigurationFile == null ) {
      Logger.getLogger().warn( "Configuration file location is null, skipping..." ); //$NON-NLS-1$
      return cEntries;
    }

    if( !tmpConfigurationFile.exists() ) {
      Logger.getLogger().warn( "Configuration file location: " + //$NON-NLS-1$
          tmpConfigurationFile.getPath() + " does not exists, skipping..." ); //$NON-NLS-1$
      return cEntries;
    }

    // The entry is named configuration.properties in the package whatever the temp file's
    // generated name is.
    cEntries.add( new TechSupportPackageEntry( tmpConfigurationFile, "configuration.properties", //$NON-NLS-1$
        true, new File[0] ) );

    return cEntries;
  }
}
