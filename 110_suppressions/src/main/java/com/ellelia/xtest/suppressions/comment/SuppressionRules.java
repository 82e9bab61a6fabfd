package com.ellelia.xtest.suppressions.comment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents suppression of rule with description.
 */
public class  SuppressionRules 
   implements Serializable
{
   
   /**
    * Serializable: changing fields breaks compatibility with instances already serialized under
    * this UID.
    */
   private static final long serialVersionUID = 1839934376119786107L;

   /** If true then current comment activates suppression of it's adjacent code only. */
   private final boolean _bSingleLineSuppression;
   
   /**
    * Not final and never changed after construction; true for single-line and end-group comments,
    * false only for a group begin.
    */
   private boolean _bEndGroupSuppression;
   
   
   /** List of rule patterns. */
   private final List<String> _rulePatterns;
   
   /**
    * Resolved rule IDs used by contain(); as a set, duplicates from merged comments collapse,
    * while _rulePatterns keeps them.
    */
   private final Set<String> _suppressedRuleIds;
   
   /** Line on which suppression comment occurred. */
   private final int _commentLine;

   /** The user description or alternatively the identifier for this suppression. */
   private String _sDescription;

   
   /* Constructors */
 
   /**
    * Creates suppression rules.
    * 
    * @param commentLine  Line number of the suppression comment
    */
   SuppressionRules( int commentLine, Set<String> suppressedRuleIds, List<String> rulePatterns, 
      boolean bSingleLineSuppression, boolean bEndGroupSuppression) 
   {
      _commentLine = commentLine;
      // Both collections are copied, so later changes to the caller's lists do not reach this
      // object; null arguments give empty collections.
      _rulePatterns = new ArrayList<>();
      if( rulePatterns != null) {
         _rulePatterns.addAll( rulePatterns);
      }
      _suppressedRuleIds = new HashSet<>();
      if( suppressedRuleIds != null) {
         _suppressedRuleIds.addAll( suppressedRuleIds);
      }
      _bSingleLineSuppression = bSingleLineSuppression;
      _bEndGroupSuppression = bEndGroupSuppression;
      _sDescription = null;
   }

   
   /** Get line number of comment that defined this suppression. */
   public int getSuppressionCommentLine() {
      return _commentLine;
   }

   
   /**
    * Set user description.
    * 
    * @param desc User description.
    */
   void setDescription( String desc ) {
      Logger.getLogger().info("Setting suppression description: " + desc); //$NON-NLS-1$
      
      _sDescription = desc;
   }

   
   /**
    * Get user description.
    * 
    * @return Suppression description.
    */
   public String getDescription(){ 
      return _sDescription;
   }

   
   /**
    * Return true when suppression activated for next line of code only. 
    */
   public boolean isSingleLineSuppression() {
      return _bSingleLineSuppression;
   }
   
   public boolean isEndGroupSuppression() { 
      return _bEndGroupSuppression;
   }
   
   /**
    * Returns the live internal set; callers that change it change this suppression.
    */
   public Set<String> getRuleIds() {
      return _suppressedRuleIds;
   }

   /**
    * @return Returns the rule patterns.
    */
   public List<String> getRulePatterns() { 
      return _rulePatterns;
   }
   
   void addSuppressionPatterns( List<String> rulePatterns) {
      if( rulePatterns == null) {
         return;
      }
      _rulePatterns.addAll( rulePatterns);
   }
   
   void addRuleIds( Set<String> rules) {
      if( rules == null) {
         return;
      }
      _suppressedRuleIds.addAll( rules);
   }
   
   /**
    * Exact, case-sensitive lookup among resolved rule IDs, not a pattern match.
    */
   public boolean contain( String rule) {
      if( rule == null) {
         return false;
      }
      return _suppressedRuleIds.contains( rule);
   }
   
   @Override
   public String toString() {
      if( _rulePatterns.size() <= 0) {
         return "";  //$NON-NLS-1$
      }
      
      boolean bAppendComma = false;
      StringBuffer sbRules = new StringBuffer(""); //$NON-NLS-1$
      for( String sPattern : _rulePatterns) {
         if( sPattern == null) {
            Logger.getLogger().warn( "Null pattern detected."); //$NON-NLS-1$
            continue;
         } 
         if( bAppendComma) {
            sbRules.append( ',');
         } else {
            bAppendComma = true;
         }
         sbRules.append( sPattern);
      }

      return sbRules.toString();
   }
   
}
