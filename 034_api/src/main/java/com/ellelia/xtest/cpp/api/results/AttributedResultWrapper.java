package com.ellelia.xtest.cpp.api.results;

import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.attributes.IAuthorshipAttributes;
import com.ellelia.xtest.results.api.attributes.IRuleAttributes;
import com.ellelia.xtest.results.api.attributes.ISuppressionAttributes;

/**
 * Class used to wrap common attribute requests for any {@link IAttributedResult}
 */
public class AttributedResultWrapper {

  /**
   * No instances of this class
   */
  private AttributedResultWrapper(){}
  
  /**
   * Wraps {@link IAuthorshipAttributes} for specified {@link IAttributedResult}
   * 
   * @param result result to process
   * @return wrapped attributes
   */
  public static IAuthorshipAttributes getAuthorshipAttr(IAttributedResult result){
    // Each wrapper reads from the result on every call and stores no copy, so later changes to the
    // attributes are seen.
    return new IAuthorshipAttributes(){

      @Override
      public String getAuthor() {
        return result.getAttribute("auth");
      }
      
    };
  }
  
  /**
   * Wraps {@link ISuppressionAttributes} for specified {@link IAttributedResult}
   * 
   * @param result result to process
   * @return wrapped attributes
   */
  public static ISuppressionAttributes getSuppressionAttr(IAttributedResult result){
    return new ISuppressionAttributes(){

      @Override
      public long getCreationTime() {
        // A missing or non-numeric "suppr.date" gives 0 instead of an exception.
        long lTime = 0l;
        try{
          lTime = Long.parseLong(result.getAttribute("suppr.date"));
        } catch(NumberFormatException nfx) {}
        return lTime;
      }

      @Override
      public String getAuthor() {
        return result.getAttribute("suppr.author");
      }

      @Override
      public String getReason() {
        return result.getAttribute("suppr.reason");
      }

      @Override
      public String getType() {
        // Reads the "suppr.type" attribute as it stands.
        return result.getAttribute("suppr.type");
      }

      @Override
      public boolean isSuppressed() {
        // A result counts as suppressed when it has any "suppr.type" value, even an empty string.
        return result.getAttribute("suppr.type") != null;
      }
      
    };
  }

  /**
   * Wraps {@link IRuleAttributes} for specified {@link IAttributedResult}
   * 
   * @param result result to process
   * @return wrapped attributes
   */
  public static IRuleAttributes getRuleAttr(IAttributedResult result) {

    return new IRuleAttributes(){

      @Override
      public int getSeverity() {
        // A missing or non-numeric "severity" gives 0.
        int iSeverity = 0;
        try{
          iSeverity = Integer.parseInt(result.getAttribute("severity"));
        } catch (NumberFormatException ex) {}
        return iSeverity;
      }

      @Override
      public String getRuleHeader() {
        return result.getAttribute("rule.header");
      }

      @Override
      public String getRuleCategory() {
        return result.getAttribute("rule.category");
      }

      @Override
      public RuleScope getRuleScope() {
        // RuleScope.valueOf throws an exception when "rule.scope" is missing or is not the exact
        // name of an enum constant.
        return RuleScope.valueOf(result.getAttribute("rule.scope"));
      }
    };
    
  }
}
