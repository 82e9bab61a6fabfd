/*
 * Builds the in-file suppressions service for a context from its preferences. If
 * "suppression.infile.enabled" is anything other than "true" it returns the silent singleton;
 * otherwise it builds a FileSuppressionServiceConfig and wires it into a records provider, a new
 * writer and the service. The config gets the location patterns split on ";" and normalized, with
 * a default used when none are given and the creation location moved to the front, plus a date
 * format that defaults to "yyyy-MM-dd".
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.suppressions.ISuppressionsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.internal.SuppressionsProfiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Factory for {@link FileSuppressionsService}.
 */
public class FileSuppressionsServiceFactory extends
      AbstractCachedServiceFactory<ISuppressionsService, IParasoftServiceContext> implements ISuppressionsService.Factory {

   /**
    * @see com.ellelia.xtest.common.services.AbstractCachedServiceFactory#createService(com.ellelia.xtest.services.api.IParasoftServiceContext)
    */
   @Override
   protected ISuppressionsService createService( IParasoftServiceContext context ) {
      // The meter is stopped in the finally block, so both the disabled and enabled paths are
      // timed.
      PerformanceMeter meter = SuppressionsProfiler.getMeter( this.getClass(), this.getClass().getSimpleName()
            + ".createService" );
      meter.start();
      try {
         if ( !hasTheServiceBeenEnabled( context ) ) {
            Logger.getLogger().debug(
               "File suppressions disabled. " + "Setting " + "suppression.infile.enabled" + " is set to false" ); //$NON-NLS-1$
            // Callers receive the interface type, so the disabled case hands back the shared
            // silent instance and no file is ever read.
            return SilentFileSuppressionsService.SERVICE;
         } else {
            FileSuppressionServiceConfig serviceConfig = getServiceConfig( context );
            FileSuppressionRecordsProvider suppressionRecordsProvider = new FileSuppressionRecordsProvider(
               serviceConfig,
               context );
            return createService( suppressionRecordsProvider, serviceConfig, new FileSuppressionWriter(), context );
         }
      } finally {
         meter.stop();
      }
   }

   /**
    * Protected so that a subclass can supply other collaborators while the preference parsing
    * above stays the same.
    */
   protected FileSuppressionsService createService(
                                                    FileSuppressionRecordsProvider suppressionRecordsProvider,
                                                    FileSuppressionServiceConfig serviceConfig,
                                                    FileSuppressionWriter fileSuppressionWriter,
                                                    IParasoftServiceContext context ) {
      return new FileSuppressionsService(
         suppressionRecordsProvider,
         serviceConfig,
         fileSuppressionWriter,
         context );
   }

   private boolean hasTheServiceBeenEnabled( IParasoftServiceContext context ) {
      Properties configuration = context.getPreferences();
      String sFileSuppressionsServiceEnabled = configuration.getProperty(
         "suppression.infile.enabled", //$NON-NLS-1$
         "true" ); //$NON-NLS-1$
      return Boolean.parseBoolean( sFileSuppressionsServiceEnabled );
   }

   private FileSuppressionServiceConfig getServiceConfig( IParasoftServiceContext context ) {
      Properties configuration = context.getPreferences();

      String inFileSuppressionLocationOptionValue = configuration.getProperty(
         "suppression.infile.location" ); //$NON-NLS-1$

      List<String> inFileSuppressionLocationsPatterns = parseInFileSuppressionLocationOptionValue( inFileSuppressionLocationOptionValue );

      // Applies both when the option is missing and when every entry normalizes to empty.
      if ( inFileSuppressionLocationsPatterns.isEmpty() ) {
         inFileSuppressionLocationsPatterns.add( "${file_loc}/parasoft.suppress" ); //$NON-NLS-1$
         Logger.getLogger().debug(
            String.format(
               "Format of suppression location has not been defined, default value: %s is used",
               "${file_loc}/parasoft.suppress" ) ); //$NON-NLS-1$
      }

      String inFileSuppressionCreationLocationOptionValue = configuration.getProperty(
         "suppression.infile.creation.location" ); //$NON-NLS-1$
      // The creation location is normalized like the other entries, so equal forms are found by
      // remove. For example, locations "a;b" with creation "b" give [b, a], and creation "c" gives
      // [c, a, b]. remove drops only the first matching entry.
      if ( UString.isNonEmpty( inFileSuppressionCreationLocationOptionValue ) ) {
         String inFileSuppressionCreationLocation = PathUtil.normalizePath( inFileSuppressionCreationLocationOptionValue );
         if ( UString.isNonEmpty( inFileSuppressionCreationLocation ) ) {
            // move chosen setting for creation to the beginning of the array
            inFileSuppressionLocationsPatterns.remove( inFileSuppressionCreationLocation );
            inFileSuppressionLocationsPatterns.add( 0, inFileSuppressionCreationLocation );
         }
      }

      String sSuppressionDateFormat = configuration.getProperty(
         "suppression.infile.date.format" ); //$NON-NLS-1$
      // Only a missing setting gets the default; an empty string is kept as the format.
      if ( sSuppressionDateFormat == null ) {
         sSuppressionDateFormat = "yyyy-MM-dd"; //$NON-NLS-1$
         Logger.getLogger().debug(
            String.format(
               "Format of suppression date has not been defined, default value: %s is used",
               "yyyy-MM-dd" ) ); //$NON-NLS-1$
      }
      String[] inFileSuppressionLocationsPatternsAsArray = inFileSuppressionLocationsPatterns.toArray( new String[inFileSuppressionLocationsPatterns.size()] );

      return new FileSuppressionServiceConfig(
         hasTheServiceBeenEnabled( context ),
         inFileSuppressionLocationsPatternsAsArray,
         sSuppressionDateFormat );
   }

   /**
    * Returns a mutable list in both branches, since getServiceConfig may add the default or the
    * creation location to it.
    */
   private List<String> parseInFileSuppressionLocationOptionValue( String inFileSuppressionLocationOptionValue ) {
      List<String> inFileSuppressionLocations = new ArrayList<String>();
      if ( UString.isNonEmptyTrimmed( inFileSuppressionLocationOptionValue ) ) {
         // The trim runs before the split, and String.split drops trailing empty pieces, so "
         // a;;b; " yields "a", "", "b", and entries that normalize to empty are skipped below.
         String[] inFileSuppressionLocationsCandidates = inFileSuppressionLocationOptionValue.trim().split( ";" ); //$NON-NLS-1$
         for ( int idx = 0; idx < inFileSuppressionLocationsCandidates.length; idx++ ) {
            String candidate = PathUtil.normalizePath( inFileSuppressionLocationsCandidates[idx] );
            if ( UString.isNonEmpty( candidate ) ) {
               inFileSuppressionLocations.add( candidate );
            }
         }
         return inFileSuppressionLocations;
      } else {
         return inFileSuppressionLocations;
      }
   }
}
