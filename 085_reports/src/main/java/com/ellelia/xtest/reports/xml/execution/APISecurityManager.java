/*
 * Collects the security categories and attacks carried by security-violation results, so that each
 * is stored once in its own sorted XML data file, and tags each result with the reference id to
 * use. processResults is called once per batch of results. The reference maps and processed-id
 * sets are fields, so removal of repeats spans every batch of the session. forceFlush is called
 * afterwards to flush both sorters, merge their output and register the merged files with the
 * session data. Functional results are read only for the pentest-tool flag.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.reports.xml.sorter.AbstractXMLSorter;
import com.ellelia.xtest.reports.xml.sorter.SecurityAttacksXmlSorter;
import com.ellelia.xtest.reports.xml.sorter.SecurityCategoriesXmlSorter;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IFunctionalSecurityCategory;
import com.ellelia.xtest.results.api.IFunctionalTestSecurityViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.IFunctionalResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class APISecurityManager {
  private final SecurityAttacksXmlSorter _sorterAttacks;
  private final SecurityAttackReferences _attackReferences = new SecurityAttackReferences();
  /**
   * Reference ids already handed to _sorterAttacks across all calls to processResults, so each
   * attack reaches the sorter only once.
   */
  private final Set<String> _processedAttacks = new HashSet<String>();

  private final SecurityCategoriesXmlSorter _sorterSecCats;
  private final SecurityCategoryReferences _secCatReferences = new SecurityCategoryReferences();
  /**
   * Reference ids already handed to _sorterSecCats, kept for the life of this object just like
   * _processedAttacks.
   */
  private final Set<String> _processedSecCats = new HashSet<String>();

  /**
   * Once any functional result reports a pentest tool run, this flag stays true for the life of
   * this object.
   */
  private boolean pentestToolRun;

  public APISecurityManager(IParasoftServiceContext context) {
    _sorterAttacks = new SecurityAttacksXmlSorter( context, "securityAttacks.xml", "security_attacks", new SecurityAttackStorage(), "securityAttacks", "Attacks" );
    _sorterSecCats = new SecurityCategoriesXmlSorter( context, "securityCategories.xml", "security_categories", new SecurityCategoryStorage(), "securityCategories", "Categories" );
  }

  /**
   * @return references shared between parser and sorter, so that results can refer to security attacks by id
   */
  public SecurityAttackReferences getSecurityAttackReferences() {
    return _attackReferences;
  }

  /**
   * @return references shared between parser and sorter, so that results can refer to security categories by id
   */
  public SecurityCategoryReferences getSecurityCategoryReferences() {
    return _secCatReferences;
  }

  /**
   * IFunctionalResult instances only feed the pentest flag, and all other results are checked for
   * security violations. The categories and attacks that are new in this batch go to the sorters
   * in one addItems call each, and these calls are made even when the lists are empty.
   */
  public void processResults( PartialReportGenerationInfo generationInfo, IResult[] aResults ) throws ReportException {
    List<IFunctionalSecurityCategory> sorterResultsSecCats = new ArrayList<IFunctionalSecurityCategory>();
    List<String> sorterResultsAttacks = new ArrayList<String>();
    for( IResult result : aResults ) {
      if( result instanceof IFunctionalResult) {
        // The query is skipped once the flag is true, so a later result that reports false cannot
        // reset it.
        if (!pentestToolRun) {
          pentestToolRun = ((IFunctionalResult) result).isPentestToolRun();
        }
      }
      else {
        IFunctionalSecurityCategory secCat = null;
        String attack = null;

        if (result instanceof IFunctionalTestSecurityViolation) {
          secCat = ((IFunctionalTestSecurityViolation) result).getSecurityCategory();
          attack = ((IFunctionalTestSecurityViolation) result).getAttack();
        }

        // The ref attribute is set before the check for repeats, so every violation gets secRef,
        // even when its category was already seen in an earlier batch.
        if(secCat != null){
          String ref = _secCatReferences.getReferenceId(secCat);
          if( result instanceof IAttributedResult ) {
            ((IAttributedResult) result).addAttribute("secRef", ref);
          }
          // For example, two violations with the same ref in one batch both get the attribute, but
          // only the first adds the category to the sorter list.
          if( !_processedSecCats.contains(ref) ) {
            sorterResultsSecCats.add(secCat);
            _processedSecCats.add(ref);
          }
        }

        // Follows the same steps as categories, but sets the attribute secAttackRef and uses the
        // attack string as the sorter item.
        if(attack != null){
          String ref = _attackReferences.getReferenceId(attack);
          if( result instanceof IAttributedResult ) {
            ((IAttributedResult) result).addAttribute("secAttackRef", ref);
          }
          if( !_processedAttacks.contains(ref) ) {
            sorterResultsAttacks.add(attack);
            _processedAttacks.add(ref);
          }
        }

      }
    }
    _sorterSecCats.addItems(generationInfo, sorterResultsSecCats);
    _sorterAttacks.addItems(generationInfo, sorterResultsAttacks);
  }

  /**
   * Categories are flushed before attacks, so their merged files are added to the session data in
   * that order.
   */
  public void forceFlush(PartialReportGenerationInfo generationInfo) throws ReportException {
    forceFlush(generationInfo, _sorterSecCats);
    forceFlush(generationInfo, _sorterAttacks);
  }

  /**
   * The flush comes before the merge so that buffered items are written out before the files are
   * merged. The merged file path is then registered as an XML data file of the session.
   */
  private static void forceFlush(PartialReportGenerationInfo generationInfo, AbstractXMLSorter<?> sorter) throws ReportException {
    sorter.forceFlush(generationInfo);
    File mergeResultFile = sorter.mergeResultFiles(generationInfo);
    ResultsSessionData sessionData = generationInfo.getSessionData();
    sessionData.addXmlDataFile(mergeResultFile.toString());
  }

  public boolean isPentestToolRun() {
    return pentestToolRun;
  }
}
