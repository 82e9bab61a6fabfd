package com.ellelia.xtest.results.api.suppressions.file;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;

/**
 * Steps for moving local suppressions into file storage; each takes the service context so one
 * importer can serve several workspaces.
 */
public interface ILocal2FileImporter {

   /**
    * Outcome of compressing the old database; message holds the zip file path on success and the
    * error text on failure.
    */
   public static class CompressionResult {

      public final boolean isSuccess;
      public final String message;

      public CompressionResult(boolean isSuccess, String message) {
         this.isSuccess = isSuccess;
         this.message = message;
      }

      /**
       * The zip file path is carried in message, so callers read message for the location only
       * when isSuccess is true.
       */
      public static CompressionResult success(String zipFile) {
         return new CompressionResult(true, zipFile);
      }

      public static CompressionResult fail(String errorMessage) {
         return new CompressionResult(false, errorMessage);
      }
   }

   /**
    * Set export storage status to exported for the given context
    * @param context
    * @param currentStorageKey
    */
   boolean setStorageExported(IParasoftServiceContext context, String currentStorageKey);

   /**
    * Read paths which are written by impl I4FileSuppressionsStorage
    */
   List<String> readIndexedPaths(IParasoftServiceContext context, IProgressMonitor monitor);

   /**
    * Filter out paths which are missing in fileSet, or excluded by exclusion filters
    * @return MatchedFile with Path and Object(file)
    */
   List<MatchedFile> filterInvalid(Object fileStorage, List<String> indexedPaths, List<String> filters,
      IProgressMonitor monitor);

   /**
    *
    * @param context
    * @param indexedPaths
    * @param filters
    * @param monitor
    * @param console
    * @return results of the suppression import
    */
   List<IFileSuppressionImportResult> exportSuppressions(IParasoftServiceContext context, List<MatchedFile> indexedPaths,
      List<String> filters, IProgressMonitor monitor, IConsole console);

   /**
    * Failure is reported through the result, not an exception.
    */
   CompressionResult compressOldDatabase(IParasoftServiceContext context);

   String getBackupFileLocation(IParasoftServiceContext context);

   /**
    * Pairs a workspace path with its storage file; file is typed Object so the interface stays
    * independent of the file model.
    */
   public static class MatchedFile {

      public final String workspacePath;
      public final Object file;

      /**
       * Private so instances are built only through create.
       */
      private MatchedFile(String workspacePath, Object file) {
         this.workspacePath = workspacePath;
         this.file = file;
      }

      public static MatchedFile create(String path, Object file) {
         return new MatchedFile(path, file);
      }
   }

   /**
    * @param context
    * @return whether storage is exported or not
    */
   boolean isStorageExported(IParasoftServiceContext context);

}
