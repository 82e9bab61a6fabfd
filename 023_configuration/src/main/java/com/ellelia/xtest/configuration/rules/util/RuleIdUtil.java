package com.ellelia.xtest.configuration.rules.util;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to perform useful operations on rule ids.
 */
public final class RuleIdUtil {

  /** Private constructor, only static methods. */
  private RuleIdUtil() {}

  /**
   * Generates category id for given category name.
   * @param sCategoryId full category id
   * @param separator category id component separator
   * @return category id with its last component replaced by a CODE
   */
  public static String makeCategoryIdCODE( String sCategoryId, char separator ) {
    // A leading separator or no separator yields no parent, so the whole id is returned unchanged
    // and never shortened.
    String sParentId = RuleUtil.getParentId( sCategoryId, separator );
    if( sParentId == null ) { //if there is no parent, then use whole id as code
      return sCategoryId;
    }
    String sCatLastComponent = RuleUtil.getLastIdComponent( sCategoryId, separator );
    // Example with separator '.': "Examples.InternalNaming" gives "Examples.IN".
    return sParentId + separator + makeCODE( sCatLastComponent );
  }

  /**
   * Generates rule id for given rule name.
   * @param sRuleId full rule id
   * @param separator rule id component separator
   * @return CODE made from the last component of the rule id
   */
  public static String makeRuleIdCODE( String sRuleId, char separator ) {
    String sCatLastComponent = RuleUtil.getLastIdComponent( sRuleId, separator );
    return makeCODE( sCatLastComponent );
  }

  /**
   * Creates short CODE for given name ID part: up to three upper-cased leading letters
   * if the part cannot be split, otherwise the first characters of its tokens.
   * @param sId name ID part
   * @return CODE
   */
  private static String makeCODE( String sId ) {
    String[] sTokens = splitId( sId );

    // Zero tokens happens only for an empty part, which then returns an empty CODE.
    if( sTokens.length <= 1 ) { //unsplittable
      if( sId.length() < 3 ) {
        return sId.toUpperCase();
      }
      else {
        return sId.substring( 0, 3 ).toUpperCase();
      }
    }
    else {
      StringBuilder sb = new StringBuilder();
      for( String sToken : sTokens ) {
        // Tokens are never empty, so charAt(0) cannot fail; the first token keeps its original
        // case, e.g. "myFooBar" gives "mFB".
        sb.append( sToken.charAt( 0 ) );
      }
      return sb.toString();
    }
  }

  /**
   * Splits given name in ID part to tokens.
   * @param sId name ID part
   * @return tokens
   */
  private static String[] splitId( String sId ) {
    Collection<String> result = new ArrayList<String>();
    int lastBeginIdx = 0;
    //split id into tokens starting with upper case or digits
    int idx;
    char c;
    for( idx = 0; idx < sId.toCharArray().length; idx++ ) {
      c = sId.toCharArray()[idx];
      // Each upper-case letter or digit starts a new token, so "ab12" splits into "ab", "1", "2".
      if( Character.isUpperCase( c ) || Character.isDigit( c ) ) {
        if( lastBeginIdx != idx ) {
          result.add( sId.substring( lastBeginIdx, idx ) );
        }
        lastBeginIdx = idx;
      }
    }
    // Flush the trailing token; idx equals the length here.
    if( lastBeginIdx != idx ) {
      result.add( sId.substring( lastBeginIdx, idx ) );
    }

    return result.toArray( new String[result.size()] );
  }
  
  /**
   * Makes sure that every rule has unique ID and fix the duplicates without changing the order of rules in given collection.
   * @param input input collection, order of rules is not changed during processing
   * @param console optional parameter - the console, if console is 
   * present uniqueness fix message will be written there
   */
  public static void ensureIdUniqueness( Collection<? extends IModifiableIdRuleDescription> input
                                                      , IConsole console ) {
    boolean bHasConsole = console != null;
    
    Map<String,IModifiableIdRuleDescription> rulesById = new HashMap<String, IModifiableIdRuleDescription>();
    for( IModifiableIdRuleDescription desc : input ) {
      String sId = desc.getRuleId();
      // Removing the match frees its id, so it is not counted as taken by the ordinal search
      // below.
      IModifiableIdRuleDescription existingDescription = rulesById.remove( sId );
      if( existingDescription != null ) {
        // Both duplicates get the lowest free suffixes, e.g. two "R" give "R1" and "R2", while the
        // bare id "R" is left free.
        int ordinal = 1;
        while( rulesById.containsKey( sId + ordinal ) ) {
          ordinal += 1;
        }
        existingDescription.setRuleId( sId + ordinal );  // repack first occurrence.
        // Start past the suffix just given to the first occurrence so the two never collide.
        ordinal += 1;
        while( rulesById.containsKey( sId + ordinal ) ) {
          ordinal += 1;
        }
        desc.setRuleId( sId + ordinal );  // repack new occurrence.
        // Suffixed ids are registered, so a later "R" in the input restarts at "R" and a third "R"
        // skips the taken "R1" and "R2".
        rulesById.put( existingDescription.getRuleId(), existingDescription );
        rulesById.put( desc.getRuleId(), desc );
        if(bHasConsole) {
          console.writeln( "Fixed uniqueness of rules with common id " + sId );
        }
      } else {
        rulesById.put( sId, desc );
      }
    }
  }
  
  /**
   * Allows to modify rule id
   */
  public static interface IModifiableIdRuleDescription extends IRuleDescription {
    /**
     * Sets given ID to this description
     * @param sNewId new rule id
     */
    void setRuleId( String sNewId );
  }
}
