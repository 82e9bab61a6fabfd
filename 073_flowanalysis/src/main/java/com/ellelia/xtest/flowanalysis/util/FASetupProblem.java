package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.common.problems.AbstractSetupProblem;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Problem related to FA checker
 */
public class FASetupProblem extends AbstractSetupProblem {

   public static final String TIMEOUT = "TimeoutSetupProblem"; //$NON-NLS-1$
   public static final String BAD_PROPERTY = "BadPropertiesSetupProblem"; //$NON-NLS-1$
   public static final String NO_LICENSE = "NoLicenseSetupProblem"; //$NON-NLS-1$
   public static final String NOT_ANALYZED_PROJECTS = "NotAnalyzedProjects"; //$NON-NLS-1$
   public static final String PREANALYSIS = "PreAnalysisProblem"; //$NON-NLS-1$
   public static final String GRAPH_FAIL = "GraphFail"; //$NON-NLS-1$
   public static final String STORE_DATA_PROBLEM = "StoreDataProblem"; //$NON-NLS-1$
   public static final String POST_PROCESS_PROBLEM = "PostProcessProblem"; //$NON-NLS-1$

   private static final int MAX_GRAPH_FAILS = 10; // number of failed graphs, which should be printed in setup problem; other failed graphs (if any) are just reported in num
   private static final int MAX_FILE_FAILS = 10; // number of failed files, which should be printed in setup problem; other failed files (if any) are just reported in num

   private String[] errors;

   /**
    * @param sType type
    * @param sMessage message
    * @param errors error description
    * @param severity severity
    */
   public FASetupProblem( String sType, String sMessage, final String[] errors, int severity ) {
      super( sType, sMessage, severity );
      this.errors = errors;
   }

   public String[] getErrors() {
      return errors;
   }

   /**
    * Returns null for an empty list; otherwise lists at most MAX_GRAPH_FAILS names and passes the
    * full count for the overflow message.
    */
   public static FASetupProblem buildSetupProblemForStringFailedGraphs( final List<String> failedMethods ) {
      if( failedMethods.size() == 0 ) {
         return null;
      }

      StringBuilder sb = new StringBuilder();

      int counter = 0;
      for( String method : failedMethods ) {
         if( sb.length() > 0 ) {
            sb.append( "," ).append( " " ); //$NON-NLS-1$ //$NON-NLS-2$
         }

         sb.append( method );

         counter++;

         if( counter >= FASetupProblem.MAX_GRAPH_FAILS ) {
            break;
         }
      }
      return buildSetupProblemForFailedGraphsOrFiles( sb.toString(), Messages.FaNotBuildGraph_MESSAGE0, Messages.FaNotBuildGraph_MESSAGE1,
         Messages.FaNotBuildGraph_MESSAGE2, failedMethods.size(), FASetupProblem.MAX_GRAPH_FAILS );
   }

   /**
    * Builds setup problem for failed graphs with problem identifier
    * {@link FASetupProblem#GRAPH_FAIL}.
    * 
    * @param failedMethods list of failed graphs
    * @return built setup problem
    */
   public static FASetupProblem buildSetupProblemForFailedGraphs( final List<IModelMethod> failedMethods ) {
      // Null methods are logged and skipped, so the reported count can be smaller than the input
      // list.
      final List<String> asFailedMethods = new ArrayList<>();
      for( IModelMethod method : failedMethods ) {
         if( method == null ) {
            Logger.INSTANCE.warn( "Graph building failed because method is null" ); //$NON-NLS-1$
         }
         else {
            asFailedMethods.add( method.toString() );
         }
      }
      return buildSetupProblemForStringFailedGraphs( asFailedMethods );
   }

   /**
    * Builds setup problem for failed list of files with problem identifier
    * {@link FASetupProblem#GRAPH_FAIL}.
    * 
    * @param failedFiles list of files
    * @return built setup problem
    */
   public static FASetupProblem buildSetupProblemForFailedFiles( final List<String> failedFiles ) {
      // Same as for graphs, capped at MAX_FILE_FAILS names; null when nothing failed.
      if( failedFiles.size() == 0 ) {
         return null;
      }

      final StringBuilder sb = new StringBuilder();

      int counter = 0;
      for( String sFile : failedFiles ) {
         if( sb.length() > 0 ) {
            sb.append( "," ).append( " " ); //$NON-NLS-1$ //$NON-NLS-2$ 
         }

         sb.append( sFile );

         counter++;

         if( counter >= FASetupProblem.MAX_FILE_FAILS ) {
            break;
         }
      }
      return buildSetupProblemForFailedGraphsOrFiles( sb.toString(), Messages.FaNotBuildFile_MESSAGE0, Messages.FaNotBuildFile_MESSAGE1,
         Messages.FaNotBuildFile_MESSAGE2, failedFiles.size(), FASetupProblem.MAX_FILE_FAILS );
   }

   /**
    * Picks the message pattern by count: with max 10, 13 failures use pattern 2 with {13, names,
    * 3}; 2 to 10 use pattern 1 with the count; a single failure uses pattern 0.
    */
   private static FASetupProblem buildSetupProblemForFailedGraphsOrFiles( String sText, String sMessagePattern0, String sMessagePattern1,
      String sMessagePattern2, int failedSize, int maxSize ) {
      String sMessage;
      if( failedSize > maxSize ) {
         sMessage = UFormat.format( sMessagePattern2, new Object[]{failedSize, sText, failedSize - maxSize} );
      }
      else if( failedSize > 1 ) {
         sMessage = UFormat.format( sMessagePattern1, new Object[]{failedSize, sText} );
      }
      else {
         sMessage = UFormat.format( sMessagePattern0, new Object[]{sText} );
      }

      // Files and graphs both report under GRAPH_FAIL with severity 1.
      return new FASetupProblem( GRAPH_FAIL, Messages.FaNotBuildGraph_HEADER, new String[]{sMessage}, 1 );
   }

   /**
    * Store failures use severity 2, with separate text for incremental runs.
    */
   public static FASetupProblem buildSetupProblemForStoreData( boolean isIncremental ) {
      if( isIncremental ) {
         return new FASetupProblem( STORE_DATA_PROBLEM, Messages.FaNotBuildGraph_HEADER, new String[]{Messages.FaStoreGraphProblemIncremental}, 2 );
      }
      return new FASetupProblem( STORE_DATA_PROBLEM, Messages.FaNotBuildGraph_HEADER, new String[]{Messages.FaStoreGraphProblem}, 2 );
   }
}
