/*
 * Builds tech support zip packages from entries supplied by every registered item provider.
 * preparePackageImpl collects each item's entries and rebases them under the provider id. It
 * records the run in a PackageLog, drops entries whose source files are missing, and appends the
 * log as a final entry. createPackageImpl then zips them into the file chosen by
 * TechSupportFilesManager, and cleanup calls finished() on each entry. createPackage does all of
 * this at once; on exit, finalizeSupport only prepares entries into _entriesOnShutdown, and
 * dispose zips them later.
 */
package com.ellelia.xtest.techsupport;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItemsProviderService;
import com.ellelia.xtest.common.api.techsupport.ITechSupportService;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.ZipFileReaderWriter;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.ITechSupportPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.techsupport.internal.PackageLog;
import com.ellelia.xtest.techsupport.internal.ServiceDiagnostics;
import com.ellelia.xtest.techsupport.internal.TechSupportFilesManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Tech support service implementation.
 */
public class TechSupportService implements ITechSupportService,
  IParasoftServiceWithDispose, IDiagnosableService, IPreferencesListener {
  
  private final IParasoftServiceContext _context;
  private final ITechSupportPreferences _prefs;
  /**
   * Read once in the constructor and passed to TechSupportFilesManager, which uses it when
   * choosing the package file.
   */
  private final boolean _bFastCLIMode;
  /**
   * Resolved lazily by getConsole on first use.
   */
  private IConsole _console = null;
  /**
   * Holds entries prepared by finalizeSupport until dispose zips them; dispose sets it back to
   * null afterwards.
   */
  private List<TechSupportPackageEntry> _entriesOnShutdown = null;

  /**
   * Pulic constructor.
   * @param context
   */
  public TechSupportService( IParasoftServiceContext context ) {
    _context = context;
    _prefs = PreferencesServiceUtil.getPreferences(
      ITechSupportPreferences.class, _context );
    // Failing here lets every later method use _prefs without null checks.
    if ( _prefs == null ) {
      throw new IllegalStateException( "Preferences are null" );
    }
    // Registers this service so that preference changes reach preferencesChanged and from there
    // updateState.
    _prefs.addPreferencesListener( this );
    String sCQA = _context.getPreferences().getProperty( "runtime.cqa_mode" );
    // parseBoolean gives false for a missing property or any value other than "true" (case
    // ignored), so the default is normal mode.
    _bFastCLIMode = Boolean.parseBoolean( sCQA );
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.preference.api.IPreferencesListener#preferencesChanged()
   */
  @Override
  public void preferencesChanged() {
    // state could have changed after updated preferences
    updateState();
  }
  
  /**
   * Updates the state of every tech support item.
   */
  public void updateState() {
    Logger.getLogger().debug( "State has changed, notifying tech support items." );
    // Each item from every provider receives the current global enabled flag; the items are
    // visited in provider load order.
    for( ITechSupportItem item : TechSupportUtil.collectItems() ) {
      item.updateState( _context, _prefs.isEnabled() );
    }
  }
  
  /**
   * @return tech support package or null if any problem
   */
  public File createPackage() {
    // When tech support is disabled, this returns null before any provider is queried.
    if ( !_prefs.isEnabled() ) {
      Logger.getLogger().debug( "Tech support not enabled globally, not creating TS package." );
      return null;
    }
    File packageFile = null;
    List<TechSupportPackageEntry> entries = null;
    try {
      // If this throws, entries stays null, cleanup skips it, and the exception propagates because
      // only IOException is caught.
      entries = preparePackageImpl();
      packageFile = createPackageImpl( entries );
    } catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    } finally {
      // Runs even when zipping fails, so each prepared entry still gets its finished() call.
      cleanup( entries );
    }
    return packageFile;
  }
  
  /**
   * Prepares package entries but don't create anything
   * 
   * @return package entries
   */
  protected List<TechSupportPackageEntry> preparePackageImpl() {
    // Accumulates a readable record of this run, which becomes one extra entry in the package.
    PackageLog log = new PackageLog( _prefs, _context );
    List<TechSupportPackageEntry> entries = new ArrayList<TechSupportPackageEntry>();
    List<ITechSupportItemsProviderService> providers = ServiceUtil.getServices(
      ITechSupportItemsProviderService.class );
    for( ITechSupportItemsProviderService provider : providers ) {
      String sProviderId = provider.getId();
      List<ITechSupportItem> items = provider.getItems();
      log.addSection();
      log.addLine( "Processing provider " + sProviderId + " (" + items.size() + " items)" );
      for( ITechSupportItem item : items ) {
        // Failures are caught per item, so one broken item does not stop the others.
        // TechSupportPackageCreationException goes only to the logger, while any other Throwable
        // is also noted in the package log.
        try {
          TechSupportPackageEntry[] itemEntries = item.getEntries( _context );
          if ( itemEntries == null ) {
            Logger.getLogger().debug( "No entries returned for item " + item.getClass().getName() );
            // A null result is treated as empty, so the item is still logged, with 0 entries.
            itemEntries = NO_ENTRIES;
          }
          log.addLine( "" );
          log.addLine( " Item '" + getItemName( item ) + "' with " + itemEntries.length
            + " entries" );
          for( TechSupportPackageEntry itemEntry : itemEntries ) {
            // put tech support package entries in providerId folder
            PackageEntryImpl targetEntry = new PackageEntryImpl( itemEntry, sProviderId );
            // For example, provider "common" and target "logs\app.log" give the target location
            // "common/logs/app.log".
            entries.add( targetEntry );
            log.addLine( "    " + targetEntry.getSourceFile().getAbsolutePath() + " -> "
              + targetEntry.getTargetLocation() );
          }
        } catch ( TechSupportPackageCreationException e ) {
          Logger.getLogger().error( e );
        } catch( Throwable t ) {
          Logger.getLogger().error( t );
          log.addLine( "" );
          log.addLine( Messages.TechSupportService_ProblemCreatingItem
            + t.getMessage() );
        }
      }
    }
    int entriesSize = entries.size();
    log.addSection();
    log.addLine( "Collected " + entriesSize + " tech support entries to include in the package." );
    // validate entries before asking them to create package
    validateEntries( entries, log );
    TechSupportPackageEntry logEntry = log.toEntry();
    // If toEntry returns null, the package has no log file.
    if ( logEntry != null ) {
      entries.add( logEntry );
    }
    return entries;
  }

  /**
   * Creates package from entries.
   * 
   * @param entries
   * @return generated tech support package
   */
  private File createPackageImpl( List<TechSupportPackageEntry> entries ) throws IOException {
    // The manager picks the output file from the preferences and the fast CLI flag.
    TechSupportFilesManager filesManager = new TechSupportFilesManager( _prefs, _bFastCLIMode );
    File packageFile = filesManager.getPackageFile();
    // A failed zip is only warned about in the logger and yields null, with no console message.
    if ( !doCreatePackage( packageFile, entries ) ) {
      Logger.getLogger().warn( "Failed to create tech support package!" );
      return null;
    }
    String sMessage = NLS.getFormatted( Messages.TechSupportService_CreatedPackage,
      new Object[] { packageFile.getAbsolutePath() } );
    // The absolute path of the package is written to the console at HIGH severity.
    getConsole().writeln( sMessage, MessageSeverity.HIGH );
    Logger.getLogger().debug( sMessage );
    return packageFile;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getDiagnosticInfo(com.ellelia.xtest.services.api.IParasoftServiceContext, com.ellelia.xtest.services.api.diagnostics.IDiagnosableService.VerbosityLevel)
   */
  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel level ) {
    // the given context is not used, diagnostics describe this service
    return ServiceDiagnostics.getDiagnosticInfo( this );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.services.api.diagnostics.IDiagnosableService#getServiceSettings(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    // Reports settings for the context this service was built with, not for the context passed in.
    return ServiceDiagnostics.getServiceSettings( _context );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.api.techsupport.ITechSupportService#finalizeSupport()
   */
  public void finalizeSupport() {
    // An on-exit package needs both global tech support and creation on exit to be enabled.
    if ( !_prefs.isEnabled() || !_prefs.isCreationOnExitEnabled() ) {
      return;
    }
    Logger.getLogger().debug( "Preparing tech support package on exit." );
    getConsole().writeln( Messages.TechSupportService_CreatingPackageOnExit, MessageSeverity.LOW );
    // Only collects entries here; the zip is written when dispose runs, which
    // TechSupportServiceFactory.postShutdown triggers.
    _entriesOnShutdown = preparePackageImpl();
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.services.IParasoftServiceWithDispose#dispose()
   */
  public synchronized void dispose() {
    // Returns at once when finalizeSupport has left nothing pending.
    if ( UCollection.isEmpty( _entriesOnShutdown ) ) {
      return;
    }
    try {
      Logger.getLogger().debug( "Creating tech support package on shutdown event." );
      // The returned file is not used; success or failure is reported through the logger and the
      // console.
      createPackageImpl( _entriesOnShutdown );
    } catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    } finally {
      // Entries are finished and the field is cleared even if zipping failed, so a repeated
      // dispose call finds nothing to do.
      cleanup( _entriesOnShutdown );
      _entriesOnShutdown = null;
    }
  }

  public ITechSupportPreferences getPreferences() {
    return _prefs;
  }
  
  private IConsole getConsole() {
    if ( _console == null ) {
      _console = ConsoleServiceUtil.getConsoleSafe( _context );
    }
    return _console;
  }
  
  /**
   * Uses iterator.remove so entries can be dropped during iteration. Each entry whose source file
   * does not exist is removed, and its path is recorded in the package log.
   */
  private static void validateEntries( List<TechSupportPackageEntry> entries,
    PackageLog log ) {
    log.addSection();
    // remove entries which source files do not exist
    for( Iterator<TechSupportPackageEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
      TechSupportPackageEntry entry = iterator.next();
      File sourceFile = entry.getSourceFile();
      if ( !sourceFile.exists() ) {
        log.addLine( "Entry does not exist, removing from list: " + sourceFile.getAbsolutePath() );
        iterator.remove();
      }
    }
  }
  
  /**
   * @param item
   * @return item name
   */
  private static String getItemName( ITechSupportItem item ) {
    // Falls back to the class's simple name when the item gives no display name.
    String sName = item.getDisplayName();
    if ( sName == null ) {
      sName = item.getClass().getSimpleName();
    }
    return sName;
  }

  /**
   * @param packageFile
   * @param entries
   * @return result of zipping compression
   */
  private static boolean doCreatePackage( File packageFile,
    List<TechSupportPackageEntry> entries ) throws IOException {
    ZipFileReaderWriter zipFileWriter = new ZipFileReaderWriter();
    // The three lists stay index-aligned, so position i holds one entry's source file, its
    // excludes, and its target location.
    List<String> locations = new ArrayList<String>();
    List<File> files = new ArrayList<File>();
    List<File[]> excludes = new ArrayList<File[]>();
    for( TechSupportPackageEntry entry : entries ) {
      File sourceFile = entry.getSourceFile();
      // Existence is checked again because on-exit entries are zipped at dispose time, later than
      // validation. Skipping an entry keeps the three lists aligned.
      if ( !sourceFile.exists() ) {
        continue;
      }
      files.add( sourceFile );
      excludes.add( entry.getExcludeSourceFiles() );
      locations.add( entry.getTargetLocation() );
    }
    String[] asLocations = locations.toArray( new String[locations.size()] );
    File[] aFiles = files.toArray( new File[files.size()] );
    // Sized by the file count, which equals the size of excludes because both lists grow together.
    File[][] aaExcludeFiles = excludes.toArray( new File[files.size()][] );
    boolean bCompressed = zipFileWriter.compress( packageFile, aFiles,
      aaExcludeFiles, asLocations, false );
    // Success requires both a true result from compress and a regular file at the package path.
    if ( bCompressed && packageFile.isFile() ) {
      return true;
    }
    return false;
  }
  
  /**
   * Tolerates a null list, which createPackage passes when preparation threw.
   */
  private static void cleanup( List<TechSupportPackageEntry> entries ) {
    if ( entries == null ) {
      return;
    }
    for( TechSupportPackageEntry entry : entries ) {
      // For wrapped entries, this call reaches the original item entry through
      // PackageEntryImpl.finished.
      entry.finished();
    }
  }
  
  /**
   * Shared empty array used in place of a null result from an item.
   */
  private static final TechSupportPackageEntry[] NO_ENTRIES = new TechSupportPackageEntry[0];

  /**
   * Wraps an item's entry with the same source and excludes but a provider-prefixed target
   * location. The base class receives null as its location, and getTargetLocation supplies the
   * prefixed one.
   */
  private static final class PackageEntryImpl extends TechSupportPackageEntry {
    private final String _sPath;
    private final TechSupportPackageEntry _raw;
    private PackageEntryImpl( TechSupportPackageEntry raw, String sBasePath ) {
      super( raw.getSourceFile(), null, false, raw.getExcludeSourceFiles() );
      String sLocalPath = sBasePath + '/' + raw.getTargetLocation();
      // normalize path separators
      sLocalPath = sLocalPath.replace( '\\', '/' );
      _sPath = sLocalPath;
      _raw = raw;
    }
    @Override
    public String getTargetLocation() {
      return _sPath;
    }
    @Override
    public void finished() {
      // Forwards to the wrapped entry, so that entry's own finished() logic still runs.
      _raw.finished();
    }
  }
  
}
