/*
 * Collects accessibility rules from test results and writes each distinct rule once to an XML data
 * file. processResults reads one batch at a time. Functional results only set the tool-run flag. A
 * violation that carries a rule gets a numeric reference from the shared AxeRuleReferences, and
 * that rule is queued to the sorter only the first time it is seen. The reference map and the
 * processed set persist across batches. forceFlush is called after all batches to flush the
 * sorter, merge its partial files and register the merged file with the session.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.reports.xml.sorter.AbstractXMLSorter;
import com.ellelia.xtest.reports.xml.sorter.AxeRulesXmlSorter;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IAxeRule;
import com.ellelia.xtest.results.api.IAxeViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.IFunctionalResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manage AxeRules for XML sessions execution
 */
public class AxeRuleManager {

  /**
   * Built in the constructor with an AxeRuleStorage, which writes the queued rules as XML
   * elements.
   */
  private final AxeRulesXmlSorter _sorterAxeRules;

  private final AxeRuleReferences _axeRuleReferences = new AxeRuleReferences();

  /**
   * Holds the reference ids already handed to the sorter; the ids map one-to-one to rule ids.
   */
  private final Set<String> _processedAxeRules = new HashSet<String>();

  /**
   * Starts false and can only become true; it never resets.
   */
  private boolean axeToolRun;
  
  public AxeRuleManager( IParasoftServiceContext context ) {
    _sorterAxeRules = new AxeRulesXmlSorter( context, "axeRules.xml", "axe.rules",
                                             new AxeRuleStorage(), "axeRules", "AxeRules" );

  }

  public AxeRuleReferences getAxeRuleReferences() {
    return _axeRuleReferences;
  }

  /**
   * Process results
   * 
   * @param generationInfo
   * @param aResults
   * @throws ReportException
   */
  public void processResults( PartialReportGenerationInfo generationInfo, IResult[] aResults ) throws ReportException {
    List<IAxeRule> sorterResultsAxeRules = new ArrayList<IAxeRule>();
    for ( IResult result : aResults ) {
      if ( result instanceof IFunctionalResult ) {
        // Once any functional result reports the tool ran, later functional results are not
        // queried.
        if (!axeToolRun) {
          axeToolRun  = ( (IFunctionalResult)result ).isAxeToolRun();
        }
      } else {
        IAxeRule axeRule = null;
        if ( result instanceof IAxeViolation ) {
          axeRule = ( (IAxeViolation)result ).getAxeRule();
        }
        if ( axeRule != null ) {
          // The first distinct rule id gets "1", the next new one "2", and a repeated rule id gets
          // its earlier number back.
          String ref = _axeRuleReferences.getReferenceId( axeRule );
          // Tagging happens for every violation, even when the rule was already processed, so each
          // result can point at its rule element.
          if ( result instanceof IAttributedResult ) {
            ( (IAttributedResult)result ).addAttribute( "axeRef", ref );
          }
          if ( !_processedAxeRules.contains( ref ) ) {
            sorterResultsAxeRules.add( axeRule );
            _processedAxeRules.add( ref );
          }
        }
      }
    }
    // Called even when the batch added no new rules, in which case the list is empty.
    _sorterAxeRules.addItems( generationInfo, sorterResultsAxeRules );
  }

  /**
   * Force flush
   * @param generationInfo 
   * 
   * @throws ReportException
   */
  public void forceFlush( PartialReportGenerationInfo generationInfo ) throws ReportException {
    forceFlush( generationInfo, _sorterAxeRules );
  }

  /**
   * Flushing must come before merging so that buffered rules reach a partial file before the files
   * are combined.
   */
  private static void forceFlush( PartialReportGenerationInfo generationInfo, AbstractXMLSorter<?> sorter ) throws ReportException {
    sorter.forceFlush( generationInfo );
    File mergeResultFile = sorter.mergeResultFiles( generationInfo );
    ResultsSessionData sessionData = generationInfo.getSessionData();
    sessionData.addXmlDataFile( mergeResultFile.toString() );
  }

  public boolean isAxeToolRun() {
    return axeToolRun;
  }
}
