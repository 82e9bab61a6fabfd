/*
 * Moves local suppressions into in-file suppressions. It obtains the local storage from a
 * LocalSuppressionsService's manager, writes each matched file's suppressions through a
 * SuppressionWriter, and then removes those entries from local storage. Local entries for invalid
 * paths are removed without being written anywhere. Progress ticks once per path across both
 * lists, and cancellation stops the work and returns the results gathered so far. Any throwable
 * raised during the loops is logged, and the partial results are returned.
 */
package com.ellelia.xtest.suppressions.internal.local;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.path.SimplePathContext;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionImportResult;
import com.ellelia.xtest.results.api.suppressions.file.ILocal2FileImporter;
import com.ellelia.xtest.suppressions.file.FileSuppressionWriter;
import com.ellelia.xtest.suppressions.file.FileSuppressionsService;
import com.ellelia.xtest.suppressions.file.converters.LocalToFileSuppressionConverter;
import com.ellelia.xtest.suppressions.file.importer.SuppressionWriter;
import com.ellelia.xtest.suppressions.local.LocalSuppressionsService;
import com.ellelia.xtest.suppressions.local.LocalSuppressionsStorage;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalSuppresionsExporter {

  /**
   *  Returns list of paths registered in local suppressions.
   */
  public List<String> readAllPaths( LocalSuppressionsService suppressionService, IProgressMonitor progressArg ) {
    // With no service or no storage, null is returned rather than an empty list.
    LocalSuppressionsStorage storage = getLocalStorage( suppressionService );
    if( storage == null ) {
      return null;
    }

    // A null monitor is replaced by the shared empty monitor, so the progress calls below never
    // need a null check.
    IProgressMonitor progress = getProgress( progressArg );
    progress.startTask( Messages.READING_LOCAL_SUP );

    List<String> allEntries = storage.getAllEntries();

    progress.endTask();

    return allEntries;
  }

  private LocalSuppressionsStorage getLocalStorage( LocalSuppressionsService suppressionService ) {
    if( suppressionService == null ) {
      return null;
    }

    LocalSuppressionsManager localSuppresionManager = suppressionService.getLocalSuppresionManager();
    // The manager's getStorage ignores its violation, so null is accepted here. The cast assumes
    // the manager's storage is a LocalSuppressionsStorage, and the result is null when no storage
    // directory exists.
    return (LocalSuppressionsStorage)localSuppresionManager.getStorage( null );
  }

  /**
   * Exports local suppressions to file suppressions. 
   * Local suppressions are removed (unsuppressed) during the operation.
   */
  public List<IFileSuppressionImportResult> exportSuppressions( LocalSuppressionsService suppressionService,
                                                                FileSuppressionsService destService,
                                                                List<ILocal2FileImporter.MatchedFile> paths,
                                                                List<String> invalidPaths,
                                                                IProgressMonitor progressArg,
                                                                IConsole console ) {
    LocalSuppressionsStorage storage = getLocalStorage( suppressionService );
    List<IFileSuppressionImportResult> results = new ArrayList<IFileSuppressionImportResult>();
    if( storage == null ) {
      // A missing storage yields an empty list rather than null, unlike readAllPaths.
      return results;
    }
    SuppressionWriter writer = createWriter( destService );
    IProgressMonitor progress = getProgress( progressArg );
    // Total work is both lists combined; for example, 3 matched files and 2 invalid paths give 5
    // ticks.
    progress.startTask( Messages.EXPORTING_SUPP, paths.size() + invalidPaths.size() );

    // The first location pattern is the one new suppressions are written to.
    String pattern = destService.getServiceConfig().inFileSuppressionLocationsPatterns[0];
    // Counts fully processed matched files, and is reported against paths.size() if the export is
    // cancelled.
    int counter = 0;
    try {
      for( ILocal2FileImporter.MatchedFile path : paths ) {
        SimplePathContext context = new SimplePathContext( path.workspacePath );
        // Only the suppressions recorded for this path are loaded.
        IStorableSuppression[] suppressions = storage.loadSuppressions( new IPathContext[] { context }, null );
        results.add( writer.writeSuppression( (IFile)path.file,
                                              Arrays.asList( suppressions ),
                                              pattern ) );
        // Local entries are removed only after the write returns; if the write throws, this path's
        // entries stay local and the catch ends the whole export.
        storage.removeSuppressions( suppressions, null );
        progress.tick();
        counter++;

        // Cancellation is checked after each path, so the current path is always both written and
        // removed before stopping.
        if( progress.isCanceled() ) {
          console.writeln( Messages.getFormatted( Messages.OPERATION_CANCELLED, new Object[] {counter, paths.size()} ), MessageSeverity.HIGH );
          Logger.getLogger().info( Messages.getFormatted( Messages.OPERATION_CANCELLED, new Object[] {counter, paths.size()} ) );
          return results;
        }
      }

      // Remove local suppressions for all deprecated paths.
      for( String workspacePath : invalidPaths ) {
        // Suppressions for invalid paths are discarded without being written anywhere.
        SimplePathContext context = new SimplePathContext( workspacePath );
        IStorableSuppression[] suppressions = storage.loadSuppressions( new IPathContext[] { context }, null );
        Logger.getLogger().debug( MessageFormat.format( "Removing deprecated XML suppression for invalid path:{0}",
                                                        workspacePath ) );
        storage.removeSuppressions( suppressions, null );
        progress.tick();

        if( progress.isCanceled() ) {
          // By this point every matched file is done, so the counter equals paths.size() in the
          // message.
          console.writeln( Messages.getFormatted( Messages.OPERATION_CANCELLED, new Object[] {counter, paths.size()} ), MessageSeverity.HIGH );
          Logger.getLogger().info( Messages.getFormatted( Messages.OPERATION_CANCELLED, new Object[] {counter, paths.size()} ) );
          return results;
        }
      }

    } catch( Throwable t ) {
      // Every failure, including runtime errors, is only logged as a warning, and the results
      // collected so far are returned.
      Logger.getLogger().warnTrace( t );
    } finally {
      progress.endTask();
    }

    return results;
  }

  /**
   * Overridable so a subclass can supply a different writer; the default writes through
   * FileSuppressionWriter after converting local suppressions to the file format.
   */
  protected SuppressionWriter createWriter( FileSuppressionsService destService ) {
    return new SuppressionWriter( destService,
                                  new FileSuppressionWriter(),
                                  new LocalToFileSuppressionConverter() );
  }

  private static IProgressMonitor getProgress( IProgressMonitor monitor ) {
    // Null falls back to the shared empty monitor.
    return monitor != null ? monitor : EmptyProgressMonitor.getInstance();
  }

}
