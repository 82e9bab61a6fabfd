/*
 * Declares the test impact analysis entry points. The analysis methods signal failure with
 * TIAExplainedException; the two generate methods declare no exception. The runTiaAnalysis
 * overloads compare a baseline report with either a target report or target source paths, and
 * return one combined result. The finer methods expose the steps separately. Their String-typed
 * location results fit generateDTOForTargetReports, and their Path-typed results fit
 * generateDTOForTargetSources, together with the impacted test ids.
 */
package com.ellelia.xtest.testimpact.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

public interface ITIAMethodLevelService {

   public IProcessedDTO runTiaAnalysis( URL baselineReport, URL targetReport, URL baselineSources, URL targetSources, IProgressMonitor monitor )
         throws TIAExplainedException;


   public IProcessedDTO runTiaAnalysis( URL baselineReport, URL targetReport, Iterable<Path> targetSources, IProgressMonitor monitor )
         throws TIAExplainedException;


   /**
    * Adds a Path predicate over target sources, a role DirectSourcesScopeFilter fits.
    */
   public IProcessedDTO runTiaAnalysis( URL baselineReport, URL targetReport, Iterable<Path> targetSources, Predicate<Path> sourceFilter,
         IProgressMonitor monitor ) throws TIAExplainedException;
   
   
   public IModifiedLocations<String> getModifiedReportLocations( URL baselineReport, URL targetReport, IProgressMonitor monitor )
         throws TIAExplainedException;


   public IModifiedLocations<Path> getModifiedFileLocations( URL baselineReport, Iterable<Path> targetSources, IProgressMonitor monitor )
         throws TIAExplainedException;


   public IModifiedTestResultsLocations<String> getModifiedTestReportLocations( URL baselineReport, URL targetReport, IProgressMonitor monitor )
         throws TIAExplainedException;


   public IModifiedTestResultsLocations<Path> getModifiedTestFileLocations( URL baselineReport, Iterable<Path> targetSources, IProgressMonitor monitor )
         throws TIAExplainedException;


   /**
    * Single-location form: one baseline location id against one target test location id.
    */
   public List<TestCaseIdentifier> getImpactedTestIds( URL baselineReport, String modifiedBaselineLocationId, URL testReport,
         String modifiedTestTargetLocationId, IProgressMonitor monitor ) throws TIAExplainedException;


   /**
    * The map type matches getModifiedResourcesMapping of the String-typed location result.
    */
   public List<TestCaseIdentifier> getImpactedTestIds( URL baselineReport, URL targetReport, Map<String, String> modifiedSourceMapper,
         IProgressMonitor monitor ) throws TIAExplainedException;


   public List<TestCaseIdentifier> getImpactedTestIds( URL baselineReport, String modifiedBaselineLocationId, Path testCaseTargetPath,
         IProgressMonitor monitor ) throws TIAExplainedException;


   /**
    * The map type matches getModifiedResourcesMapping of the Path-typed location result.
    */
   public List<TestCaseIdentifier> getImpactedTestIds( URL baselineReport, Map<String, Path> modifiedSourceMapper, IProgressMonitor monitor )
         throws TIAExplainedException;


   public IProcessedDTO generateDTOForTargetReports( IModifiedLocations<String> modifiedLocations,
         IModifiedTestResultsLocations<String> modifiedTestLocations, List<TestCaseIdentifier> impactedTests );


   public IProcessedDTO generateDTOForTargetSources( IModifiedLocations<Path> modifiedLocations,
         IModifiedTestResultsLocations<Path> modifiedTestLocations, List<TestCaseIdentifier> impactedTests );


   /**
    * Works from two storage paths and takes a predicate over location Properties instead of report
    * URLs.
    */
   List<TestCaseIdentifier> getImpactedStorageTestIds( Path targetStoragePath, Path baselineStoragePath,
         Predicate<Properties> defaultLoadFilter, IProgressMonitor monitor ) throws TIAExplainedException;
}
