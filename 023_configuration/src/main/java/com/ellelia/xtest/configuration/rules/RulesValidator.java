/*
 * Checks rule descriptions, category descriptions and the parts of a rule map, and returns the
 * accepted entries together with a list of error messages. Most failed checks add a formatted
 * message to that list, log it as a warning and skip the entry, so one bad entry never stops the
 * rest. validateRuleMap checks rule mappings before rule clones, because a clone may not reuse a
 * new id of an accepted mapping, and then checks category mappings; all three share one error
 * list. The id-format and severity helpers serve every check, and in mappings and clones a
 * severity of -1 means unset.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IDeprecatedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesValidator;
import com.ellelia.xtest.configuration.api.rules.mapping.ICategoryMapping;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleClone;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMap;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMapping;
import com.ellelia.xtest.configuration.rules.mapping.DefaultRuleMap;
import com.ellelia.xtest.configuration.rules.mapping.RuleClone;
import com.ellelia.xtest.configuration.rules.mapping.RuleMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class RulesValidator implements IRulesValidator {

  /**
   * Walks the list from its end, so for a repeated rule id the last rule in the input is kept and
   * the earlier ones are dropped, and the kept list comes out in reverse input order. Only
   * accepted rules enter uniqueIds, so a later rule that fails a check does not block an earlier
   * rule with the same id. Checks run in this order: duplicate id, blank id, id format with the
   * rule's own separator, blank header, severity.
   */
  @Override
  public RulesValidationResult validateRules( List<IRuleDescription> rules ) {
    List<IRuleDescription> valid = new ArrayList<IRuleDescription>( rules.size() );
    List<String> errors = new ArrayList<String>();
    Map<String, String> uniqueIds = new HashMap<String, String>( rules.size() );

    ListIterator<IRuleDescription> ruleIterator = rules.listIterator( rules.size() );
    while( ruleIterator.hasPrevious() ) {
      IRuleDescription rule = ruleIterator.previous();

      String otherProviderId;
      // Duplicates are only logged and never added to errors. Example: input [A from p1, A from
      // p2] keeps the p2 rule, and the p1 rule logs a message built from A, p2 and p1.
      if( ( otherProviderId = uniqueIds.get( rule.getRuleId() ) ) != null ) {
        String errorMessage = NLS.getFormatted( Messages.RULE_ALREADY_REGISTERED, new Object[] { rule.getRuleId(),
            otherProviderId, rule.getProviderId() } );
        Logger.getLogger().warn( errorMessage );
        continue;
      }
      if( UString.isEmptyTrimmed( rule.getRuleId() ) ) {
        String errorMessage = NLS.getFormatted( Messages.EMPTY_RULE_ID, new Object[] {} );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }
      if( ! checkIdFormat( rule.getRuleId(), String.valueOf( rule.getSeparator() ) ) ) {
        String errorMessage = NLS.getFormatted( Messages.INVALID_RULE_ID_FORMAT, new Object[] { rule.getRuleId() } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }
      if( UString.isEmptyTrimmed( rule.getHeader() ) ) {
        String errorMessage = NLS.getFormatted( Messages.EMPTY_HEADER, new Object[] { rule.getRuleId() } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }
      // checkSeverity rejects -1, so a rule description must carry a listed severity, unlike
      // mappings and clones.
      if( ! checkSeverity( rule.getSeverity() ) ) {
        String errorMessage = NLS.getFormatted( Messages.INVALID_SEVERITY_FORMAT, new Object[] { rule.getRuleId() } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }

      valid.add( rule );
      uniqueIds.put( rule.getRuleId(), rule.getProviderId() );
    }

    return new RulesValidationResult( valid, errors );
  }

  /**
   * Walks forward, so the first accepted category for an id wins. A repeated id is tested before
   * the id itself is validated and never yields an error. Its only effect is that when the kept
   * category's description is empty or exactly "UNKNOWN", the kept entry is replaced by a copy
   * carrying the newer description. The result is taken from HashMap values, so its order does not
   * follow the input.
   */
  @Override
  public CategoriesValidationResult validateCategories( List<ICategoryDescription> categories ) {
    Map<String, ICategoryDescription> uniqueIds = new HashMap<String, ICategoryDescription>();
    List<String> errors = new ArrayList<String>();
    for( ICategoryDescription cat : categories ) {
      ICategoryDescription other;
      if( (other = uniqueIds.get( cat.getCategoryId() )) != null ) {
        String otherDesc = other.getDescription();
        if( UString.isEmpty( otherDesc ) || "UNKNOWN".equals( otherDesc ) ) {
          // create new cat carrying the description of the current category
          CategoryDescription updated = new CategoryDescription( other );
          // Example: a kept c1 with description "UNKNOWN" followed by c1 with "Naming" gives a
          // copy of the first with "Naming"; a third c1 with "Style" is then ignored, because the
          // copy's description is neither empty nor "UNKNOWN".
          updated.setDescription( cat.getDescription() );
          uniqueIds.put( updated.getCategoryId(), updated );
        }
        continue;
      }
      if( UString.isEmptyTrimmed( cat.getCategoryId() ) ) {
        String errorMessage = NLS.getFormatted( Messages.EMPTY_CATEGORY_ID, new Object[] {} );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }
      final String separator = String.valueOf( cat.getSeparator() );
      // Uses the category's own separator; see checkIdFormat for the accepted shapes.
      if( !checkIdFormat( cat.getCategoryId(), separator, true ) ) { 
        String errorMessage = NLS.getFormatted( Messages.INVALID_CATEGORY_ID_FORMAT, new Object[] { cat.getCategoryId() } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }

      uniqueIds.put( cat.getCategoryId(), cat );
    }

    List<ICategoryDescription> valid = new ArrayList<ICategoryDescription>();
    valid.addAll( uniqueIds.values() );

    return new CategoriesValidationResult( valid, errors );
  }

  /**
   * Returns the given deprecations as they are, with an empty immutable error list; no deprecation
   * is checked or removed.
   */
  @Override
  public DeprecationsValidationResult validateDeprecations( List<IRuleDescription> rules,
                                                            List<IDeprecatedRuleDescription> deprRules ) {
    return new DeprecationsValidationResult( deprRules, Collections.<String> emptyList() );
  }

  /**
   * Builds two id maps from the rules. The first holds every rule id plus the originals behind
   * cloned rules. The second also holds the originals behind mapped rules. The original of a
   * mapping or clone must be found in the first map, while its new id must be absent from the
   * second.
   */
  @Override
  public RuleMapValidationResult validateRuleMap( List<IRuleDescription> rules,
                                                  List<ICategoryDescription> categories,
                                                  IRuleMap map ) {
    List<String> errors = new ArrayList<String>();

    // check rule mappings and rule clones
    List<IRuleClone> multiRuleMappingAsClones = new ArrayList<IRuleClone>();
    Map<String, IRuleDescription> ruleIds = getRuleIdsMap( rules, false );
    Map<String, IRuleDescription> ruleIdsAlsoHidden = getRuleIdsMap( rules, true );

    List<IRuleMapping> resultRuleMappings = validateRuleMappings( ruleIds, ruleIdsAlsoHidden, map.getRuleMappings(),
                                                                 errors, multiRuleMappingAsClones );
    List<IRuleClone> resultRuleClones = validateRuleClones( ruleIds, ruleIdsAlsoHidden, map.getRuleClones(),
                                                            resultRuleMappings, errors );
    // Clones made from repeated mappings of one original are added after validateRuleClones has
    // run, so they are never compared with the other clones' new ids.
    resultRuleClones.addAll( multiRuleMappingAsClones );

    // check category mappings
    List<ICategoryMapping> resultCategoryMappings = validateCategoryMappings( categories, map.getCategoryMappings(),
                                                                              errors );

    return new RuleMapValidationResult( new DefaultRuleMap( resultRuleMappings, resultRuleClones,
                                                            resultCategoryMappings ), errors );
  }

  /*
   * Checks some aspects of rule mappings.
   */
  private static List<IRuleMapping> validateRuleMappings( Map<String, IRuleDescription> ruleIds,
                                                          Map<String, IRuleDescription> ruleIdsAlsoHidden,
                                                          List<IRuleMapping> validatedRuleMappings,
                                                          List<String> errors,
                                                          List<IRuleClone> multiRuleMappingAsClones ) {
    // stringRuleMappings records original id to new id for the first accepted mapping of each
    // original. It keeps that entry even after the original's mappings are moved into
    // mappingsToTransform. Example: mappings X to A, X to B and X to C leave no mapping for X and
    // yield clones B, A, C in that order. Each repeat queues itself and then pulls in any
    // remaining accepted mapping for X.
    List<IRuleMapping> resultRuleMappings = new ArrayList<IRuleMapping>();
    List<IRuleMapping> mappingsToTransform = new ArrayList<IRuleMapping>();
    Map<String, String> stringRuleMappings = new HashMap<String, String>();
    String ruleIdSeparator = "";

    for( IRuleMapping ruleMapping : validatedRuleMappings ) {
      final String newId = ruleMapping.getNewId();
      final String orginalId = ruleMapping.getOriginalId();
      final String header = ruleMapping.getHeader();
      final int severity = ruleMapping.getSeverity();

      // The chain rejects a blank original id, then a mapping that changes nothing (blank new id,
      // blank header and severity -1), then runs the remaining checks only for an original found
      // in ruleIds.
      if( UString.isEmptyTrimmed( orginalId ) ) {
        String errorMessage = NLS.getFormatted( Messages.EMPTY_ORIGINAL_RULE_ID_IN_MAPPING_OR_CLONING, new Object[] {} );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      } else if( UString.isNonEmptyTrimmed( orginalId ) && UString.isEmptyTrimmed( newId )
                 && UString.isEmptyTrimmed( header ) && severity == -1 ) {
        String errorMessage = NLS.getFormatted( Messages.EMPTY_ATTRIBUTES, new Object[] { orginalId } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      } else if( ruleIds.containsKey( orginalId ) ) {
        if( ruleIdsAlsoHidden.containsKey( newId ) ) {
          String errorMessage = NLS.getFormatted( Messages.TARGET_RULE_ID_IN_THE_SYSTEM, new Object[] { orginalId, newId } );
          errors.add( errorMessage );
          Logger.getLogger().warn( errorMessage );
          continue;
        }
        // The new id must follow the separator of the rule being mapped.
        ruleIdSeparator = String.valueOf( ruleIds.get( orginalId ).getSeparator() );
        // A null new id skips both this format check and the occupancy check below, so a mapping
        // can change only the header or the severity.
        if( newId != null && !checkIdFormat( newId, ruleIdSeparator ) ) {
          String errorMessage = NLS.getFormatted( Messages.INVALID_TARGET_RULE_ID_FORMAT, new Object[] { orginalId, newId } );
          errors.add( errorMessage );
          Logger.getLogger().warn( errorMessage );
          continue;
        }
        // -1 marks an unset severity and is exempt; any other value must be one of
        // RuleMapping.SEVERITY_VALUES.
        if( severity != -1 && !checkSeverity( ruleMapping.getSeverity() ) ) {
          String errorMessage = NLS.getFormatted( Messages.INVALID_SEVERITY_IN_MAPPING_OR_CLONING, new Object[] { orginalId } );
          errors.add( errorMessage );
          Logger.getLogger().warn( errorMessage );
          continue;
        }
        // Compares against the new ids stored for originals seen so far; only the first mapping of
        // each original is stored there.
        if( newId != null && !checkTargetRuleIdAvailabilityMapping( ruleMapping, stringRuleMappings ) ) {
          String errorMessage = NLS.getFormatted( Messages.TARGET_RULE_ID_OCCUPIED, new Object[] { orginalId, newId } );
          errors.add( errorMessage );
          Logger.getLogger().warn( errorMessage );
          continue;
        }
        // A second mapping for the same original turns every mapping of that original into a
        // clone. This one is queued, and removeRuleMapping moves the earlier accepted ones into
        // the queue as well. This is logged only at debug level and adds no error.
        if( !checkOriginalRuleIdAvailability( ruleMapping, stringRuleMappings ) ) {
          mappingsToTransform.add( ruleMapping );
          removeRuleMapping( ruleMapping.getOriginalId(), resultRuleMappings, mappingsToTransform );
          Logger.getLogger().debug( Messages.MULTI_MAPPING_TO_CLONES );
          continue;
        } else {
          stringRuleMappings.put( orginalId, newId );
          resultRuleMappings.add( ruleMapping );
        }
      } else {
        // Reached when the original is absent from ruleIds, which leaves out originals known only
        // through mapped rules.
        String errorMessage = NLS.getFormatted( Messages.ORIGINAL_RULE_ID_NOT_IN_THE_SYSTEM, new Object[] { orginalId } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
      }
    }

    transformMultiMappingToClones( mappingsToTransform, multiRuleMappingAsClones );
    return resultRuleMappings;
  }

  /**
   * Copies the original id, new id, header, severity and overridden default parameters into
   * RuleClone objects appended to clones. It then empties the queue so that the same mappings are
   * not converted twice.
   */
  private static void transformMultiMappingToClones( List<IRuleMapping> mappingsToTransform, List<IRuleClone> clones ) {
    for( IRuleMapping ruleMapping : mappingsToTransform ) {
      IRuleClone ruleClone = new RuleClone( ruleMapping.getOriginalId(), ruleMapping.getNewId(), ruleMapping.getHeader(),
                                            ruleMapping.getSeverity(), ruleMapping.getOverridenDefaultParameters() );
      clones.add( ruleClone );
    }
    mappingsToTransform.clear();
  }

  /**
   * Moves every mapping with the given original id from ruleMappings into mappingsToTransform.
   * Removing through the explicit Iterator avoids the ConcurrentModificationException that
   * list.remove inside a for-each loop would throw.
   */
  private static void removeRuleMapping( String originalId, List<IRuleMapping> ruleMappings, List<IRuleMapping> mappingsToTransform ) {
    Iterator<IRuleMapping> it = ruleMappings.iterator();
    while( it.hasNext() ) {
      IRuleMapping ruleMapping = it.next();
      if( ruleMapping.getOriginalId().equals( originalId ) ) {
        mappingsToTransform.add( ruleMapping );
        it.remove();
      }
    }
  }

  /**
   * Performed checks:
   * - is id pattern the same as system id pattern
   * - is id non empty
   */
  private static boolean checkIdFormat( String id, String separator ) {
    return checkIdFormat(id, separator, false);
  }
  
  /**
   * Performed checks:
   * - is id pattern the same as system id format
   * - is id non empty
   * - is id does not contain space characters
   * @param id - Rule or category id
   * @param separator - Special character used as separator in id format
   * @param isCategoryId true if checking categories
   * @return true if format is valid
   */
  private static boolean checkIdFormat( String id, String separator, boolean isCategoryId ) {
    // A null id is invalid, so a clone with a null new id fails here, while the mapping check
    // guards against null before calling.
    if( id == null ) {
      return false;
    }

    // Trimming first tolerates surrounding whitespace. With separator ".", " a.b " passes, while
    // ".a", "a." and "a..b" fail.
    id = id.trim();
    if( id.length() == 0
      || id.startsWith( separator )
      || id.endsWith( separator )
      || id.contains( separator + separator ) ) {
      return false;
    }

    if( isCategoryId && id.startsWith( separator ) ) {
      return false;
    }
    
    // If there is a space character.
    if( id.indexOf( ' ' ) >= 0 ) {
      return false;
    }
    
    // Reaching here means a non-empty id in which every separator sits between two non-separator
    // parts and no inner space appears.
    return true;
  }

  /*
   * Returns true if checkedSeverity is a valid severity value.
   */
  private static boolean checkSeverity( final int checkedSeverity ) {
    // True only for a value listed in RuleMapping.SEVERITY_VALUES other than -1, so -1 fails even
    // if the array lists it. Callers checking mappings and clones skip this test when the value is
    // -1.
    for( int severity : RuleMapping.SEVERITY_VALUES ) {
      if( checkedSeverity == severity && checkedSeverity != -1 ) {
        return true;
      }
    }
    return false;
  }

  private static boolean checkOriginalRuleIdAvailability( IRuleMapping ruleMappingToCheck, Map<String, String> ruleMappings ) {
    return !ruleMappings.containsKey( ruleMappingToCheck.getOriginalId() );
  }

  private static boolean checkCategoryIdAvailability( ICategoryMapping categoryMappingToCheck,
                                                      Set<String> categoryMappings ) {
    return !categoryMappings.contains( categoryMappingToCheck.getCategoryId() );
  }

  /**
   * containsValue scans every stored new id, so each call takes time linear in the number of
   * originals mapped so far.
   */
  private static boolean checkTargetRuleIdAvailabilityMapping( IRuleMapping ruleMappingToCheck,
                                                               Map<String, String> ruleMappings ) {
    return !ruleMappings.containsValue( ruleMappingToCheck.getNewId() );
  }

  /*
   * Returns true when clone's newId attribute does not occupy any newId attribute of
   * valid rule clones parsed so far.
   */
  private static boolean checkTargetRuleIdAvailabilityClones( IRuleClone ruleCloneToCheck, Set<String> targetRuleIds ) {
    return targetRuleIds.contains( ruleCloneToCheck.getNewId() ) ? false : true;
  }

  /*
   * Returns true when rule clone's newId attribute does not occupy any newId attribute of
   * valid rule mappings parsed so far.
   */
  private static boolean checkTargetRuleIdAvailabilityClones( IRuleClone ruleCloneToCheck, List<IRuleMapping> validMappings ) {
    // Rebuilt on every call, so each clone costs time linear in the accepted mappings. Clones made
    // from repeated mappings are not in validMappings, so they are not compared here.
    List<String> sValidMappings = new ArrayList<String>( validMappings.size() );
    for( IRuleMapping mapping : validMappings ) {
      sValidMappings.add( mapping.getNewId() );
    }
    return sValidMappings.contains( ruleCloneToCheck.getNewId() ) ? false : true;
  }

  /*
   * Returns map of ruleIds with their rules descriptions.
   */
  private static Map<String, IRuleDescription> getRuleIdsMap( List<IRuleDescription> rules, boolean attachMappedRules ) {
    // A later rule overwrites an earlier entry with the same id, and an original reached through a
    // cloned or mapped rule can overwrite a listed rule stored under that id.
    Map<String, IRuleDescription> ruleIds = new HashMap<String, IRuleDescription>();
    for( IRuleDescription rule : rules ) {
      ruleIds.put( rule.getRuleId(), rule );
      // Originals behind cloned rules go into both maps, so a clone's original can still be mapped
      // or cloned.
      if( rule instanceof ClonedRuleDescription ) {
        ClonedRuleDescription clonedRule = ( ClonedRuleDescription )rule;
        IRuleDescription originalRule = clonedRule.getOriginal();
        ruleIds.put( originalRule.getRuleId(), originalRule );
      }
      // Example: for a mapped rule whose original has id A, only the second map in validateRuleMap
      // holds A. A therefore cannot serve as the original of a mapping or clone, yet no mapping or
      // clone may take A as its new id.
      if( attachMappedRules && rule instanceof MappedRuleDescription ) {
        AbstractMappedRuleDescription mappedRule = ( AbstractMappedRuleDescription )rule;
        IRuleDescription originalRule = mappedRule.getOriginal();
        ruleIds.put( originalRule.getRuleId(), originalRule );
      }
    }
    return ruleIds;
  }

  /*
   * Checks some aspects of rule clones.
   */
  private static List<IRuleClone> validateRuleClones( Map<String, IRuleDescription> ruleIds,
                                                      Map<String, IRuleDescription> ruleIdsAlsoHidden,
                                                      List<IRuleClone> validatedRuleClones,
                                                      List<IRuleMapping> resultRuleMappings,
                                                      List<String> errors ) {
    // Keyed by new id, so each clone is checked against the earlier accepted ones by key lookup,
    // and the returned list follows HashMap order.
    Map<String, IRuleClone> resultRuleClones = new HashMap<String, IRuleClone>();

    for( IRuleClone ruleClone : validatedRuleClones ) {
      String separator = "";

      if( UString.isEmptyTrimmed( ruleClone.getOriginalId() ) ) {
        String errorMessage = NLS.getFormatted( Messages.EMPTY_ORIGINAL_RULE_ID_IN_MAPPING_OR_CLONING, new Object[] {} );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }
      if( ruleIds.containsKey( ruleClone.getOriginalId() ) ) {
        // A new id matching any id in the map with hidden originals is recorded as an error. When
        // the matching rule is an IClonedRuleDescription, validation goes on and the clone can
        // still be accepted, with the error kept in the list.
        IRuleDescription otherRule = ruleIdsAlsoHidden.get( ruleClone.getNewId() );
        if( otherRule != null ) {
          String errorMessage = NLS.getFormatted( Messages.TARGET_RULE_ID_IN_THE_SYSTEM, new Object[] {
              ruleClone.getOriginalId(), ruleClone.getNewId() } );
          errors.add( errorMessage );
          Logger.getLogger().warn( errorMessage );
          if( !(otherRule instanceof IClonedRuleDescription) ) { 
            continue;
          }
          // allowed
        }
        separator = String.valueOf( ruleIds.get( ruleClone.getOriginalId() ).getSeparator() );
        // Unlike a mapping, a clone always needs a well-formed new id, and a null one fails here.
        if( !checkIdFormat( ruleClone.getNewId(), separator ) ) {
          String errorMessage = NLS.getFormatted( Messages.INVALID_TARGET_RULE_ID_FORMAT,
                                                  new Object[] { ruleClone.getOriginalId(), ruleClone.getNewId() } );
          errors.add( errorMessage );
          Logger.getLogger().warn( errorMessage );
          continue;
        }
        if( !checkTargetRuleIdAvailabilityClones( ruleClone, resultRuleClones.keySet() ) ) {
          String errorMessage = NLS.getFormatted( Messages.TARGET_RULE_ID_OCCUPIED,
                                                  new Object[] { ruleClone.getOriginalId(), ruleClone.getNewId() } );
          errors.add( errorMessage );
          Logger.getLogger().warn( errorMessage );
          continue;
        }
        // A clone may not take the new id of an accepted mapping, which is why validateRuleMap
        // checks mappings first.
        if( !checkTargetRuleIdAvailabilityClones( ruleClone, resultRuleMappings ) ) {
          String errorMessage = NLS.getFormatted( Messages.TARGET_RULE_ID_OCCUPIED,
                                                  new Object[] { ruleClone.getOriginalId(), ruleClone.getNewId() } );
          errors.add( errorMessage );
          Logger.getLogger().warn( errorMessage );
          continue;
        }
        if( ruleClone.getSeverity() != -1
            && !checkSeverity( ruleClone.getSeverity() ) ) {
          String errorMessage = NLS.getFormatted( Messages.INVALID_SEVERITY_IN_MAPPING_OR_CLONING,
                                                  new Object[] { ruleClone.getOriginalId() } );
          errors.add( errorMessage );
          Logger.getLogger().warn( errorMessage );
          continue;
        }

        resultRuleClones.put( ruleClone.getNewId(), ruleClone );
      } else {
        String errorMessage = NLS.getFormatted( Messages.ORIGINAL_RULE_ID_NOT_IN_THE_SYSTEM,
                                                new Object[] { ruleClone.getOriginalId() } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
      }
    }
    return new ArrayList<IRuleClone>( resultRuleClones.values() );
  }

  /*
   * Checks some aspects of category mappings.
   */
  public static List<ICategoryMapping> validateCategoryMappings( List<ICategoryDescription> categories,
                                                                 List<ICategoryMapping> validatedCategoryMappings,
                                                                 List<String> errors ) {
    // Keyed by category id, so the first accepted mapping for an id wins, later ones yield
    // CATEGORY_ID_USED_TWICE, and the result follows HashMap order.
    Map<String, ICategoryMapping> resultCategoryMappings = new HashMap<String, ICategoryMapping>();
    String separator;

    // Every category mapping is checked against the separator of the first category, or against
    // "." when the list is null or empty.
    if( categories != null && categories.size() > 0 ) {
      separator = String.valueOf( categories.get( 0 ).getSeparator() );
    } else {
      separator = ".";
    }

    for( ICategoryMapping categoryMapping : validatedCategoryMappings ) {
      if( UString.isEmptyTrimmed( categoryMapping.getCategoryId() ) ) {
        String errorMessage = NLS.getFormatted( Messages.EMPTY_CATEGORY_ID_IN_MAPPING, new Object[] {} );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }

      if( !checkIdFormat( categoryMapping.getCategoryId(), separator, true ) ) {
        String errorMessage = NLS.getFormatted( Messages.INVALID_CATEGORY_ID_FORMAT,
                                                new Object[] { categoryMapping.getCategoryId() } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }

      if( UString.isEmptyTrimmed( categoryMapping.getDescription() ) ) {
        String errorMessage = NLS.getFormatted( Messages.EMPTY_DESCRIPTION,
                                                new Object[] { categoryMapping.getCategoryId() } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }
      if( !checkCategoryIdAvailability( categoryMapping, resultCategoryMappings.keySet() ) ) {
        String errorMessage = NLS.getFormatted( Messages.CATEGORY_ID_USED_TWICE,
                                                new Object[] { categoryMapping.getCategoryId() } );
        errors.add( errorMessage );
        Logger.getLogger().warn( errorMessage );
        continue;
      }

      resultCategoryMappings.put( categoryMapping.getCategoryId(), categoryMapping );
    }
    return new ArrayList<ICategoryMapping>( resultCategoryMappings.values() );
  }
}
