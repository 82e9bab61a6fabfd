/*
 * Keeps one shared, static registry of test execution categories and their subcategories, keyed by
 * integer ids, and also holds subcategories added at run time. The static initializers run in text
 * order: first they fill the long and short subcategory names, then they build the descriptor
 * constants that read those names, and last they map category ids to category descriptors and each
 * subcategory id to its category. Lookups chain through the synchronized maps: subcategory id to
 * name, subcategory id to category id, then category id to descriptor and label.
 * registerDynamicSubcategory takes the id after the largest known one and records that id's names,
 * category, descriptor and parent subcategory in the same shared maps and sets.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.math.UInteger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class stores the definition of the test execution categories.
 */
@Deprecated
@SuppressWarnings("deprecation")
public final class UExecutionCategories {
  /**
   * Maps each static subcategory id 0–16 to one of the category ids 0–6, and dynamic registration
   * adds more entries. A subcategory with no entry here makes getCategoryIdForSubcategory return
   * -1.
   */
  private static final Map<Integer, Integer> SUBCATEGORY_TO_CATEGORY_MAPPING = Collections.synchronizedMap( new HashMap<Integer, Integer>() );
  /**
   * Maps a category id to its descriptor. It is filled in the second static block, after the
   * CategoryDescriptor constants exist; filled any earlier, it would hold nulls.
   */
  private static final Map<Integer, CategoryDescriptor> CATEGORY_DESCRIPTORS = Collections.synchronizedMap( new HashMap<Integer, CategoryDescriptor>() );

  /**
   * Ids created by registerDynamicSubcategory. isDynamicSubcategory answers only from membership
   * here.
   */
  private static final Set<Integer> DYNAMIC_SUBCATEGORIES = Collections.synchronizedSet( new HashSet<Integer>() );
  /**
   * Descriptors of the dynamic ids, which getDynamicSubcategories hands out. The set relies on
   * SubCategoryDescriptor equality and hash code, and both use only the subcategory id.
   */
  private static final Set<SubCategoryDescriptor> DYNAMIC_SUBCATEGORIES_DESCRIPTORS = Collections.synchronizedSet( new HashSet<SubCategoryDescriptor>() );
  /**
   * Maps a dynamic subcategory id to the parent subcategory id given at registration. Static ids
   * have no entry here.
   */
  private static final Map<Integer, Integer> DYNAMIC_SUBCATEGORIES_MAP = Collections.synchronizedMap(new HashMap<Integer, Integer>() );

  /**
   * Full subcategory names. Its keys also decide the next dynamic id, which is the largest key
   * plus one, and getSubCategoryId searches its values for a reverse lookup.
   */
  private static final Map<Integer, String> SUBCATEGORY_NAMES = Collections.synchronizedMap( new HashMap<Integer, String>() );
  /**
   * Short names, keyed like SUBCATEGORY_NAMES. A dynamic subcategory stores its full name here as
   * well.
   */
  private static final Map<Integer, String> SUBCATEGORY_SHORT_NAMES = Collections.synchronizedMap( new HashMap<Integer, String>() );

  static {
    // This block must stay above the descriptor constants. Java runs static initializers in text
    // order, and those constants call getSubCategoryName, which would otherwise log a warning and
    // return the unknown label. All ids 0–16 are filled, though not in numeric order: ids 8, 10
    // and 11 come after 13.
    SUBCATEGORY_NAMES.put( UInteger.get( 0 ), Messages.EXECUTION_SUBCATEGORY_EXCEPTIONS_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 0 ), Messages.EXECUTION_SUBCATEGORY_EXCEPTIONS_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 1 ), Messages.EXECUTION_SUBCATEGORY_FAILURES_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 1 ), Messages.EXECUTION_SUBCATEGORY_FAILURES_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 2 ), Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_EXCEPTIONS_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 2 ), Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_EXCEPTIONS_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 3 ), Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_FAILURES_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 3 ), Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_FAILURES_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 4 ), Messages.EXECUTION_SUBCATEGORY_CONTRACT_VIOLATION_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 4 ), Messages.EXECUTION_SUBCATEGORY_CONTRACT_VIOLATION_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 5 ), Messages.EXECUTION_SUBCATEGORY_PROFILE_PROBLEM_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 5 ), Messages.EXECUTION_SUBCATEGORY_PROFILE_PROBLEM_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 6 ), Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 6 ), Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 7 ), Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_DISTRIBUTION_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 7 ), Messages.EXECUTION_SUBCATEGORY_UNVERIFIED_OUTCOME_DISTRIBUTION_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 9 ), Messages.EXECUTION_SUBCATEGORY_INSURE_RUNTIME_VIOLATIONS_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 9 ), Messages.EXECUTION_SUBCATEGORY_INSURE_RUNTIME_VIOLATIONS_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 12 ), Messages.EXECUTION_SUBCATEGORY_INSURE_COMPILE_VIOLATIONS_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 12 ), Messages.EXECUTION_SUBCATEGORY_INSURE_COMPILE_VIOLATIONS_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 13 ), Messages.EXECUTION_SUBCATEGORY_INSURE_LEAKS_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 13 ), Messages.EXECUTION_SUBCATEGORY_INSURE_LEAKS_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 8 ), Messages.EXECUTION_SUBCATEGORY_FUNCTIONAL_FAILURES_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 8 ), Messages.EXECUTION_SUBCATEGORY_FUNCTIONAL_FAILURES_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 10 ), Messages.EXECUTION_SUBCATEGORY_XML_VALIDATION_ERROR_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 10 ), Messages.EXECUTION_SUBCATEGORY_XML_VALIDATION_ERROR_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 11 ), Messages.EXECUTION_SUBCATEGORY_MISCELLANEOUS_ERROR_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 11 ), Messages.EXECUTION_SUBCATEGORY_MISCELLANEOUS_ERROR_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 14 ), Messages.EXECUTION_SUBCATEGORY_EXECUTION_PROBLEMS_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 14 ), Messages.EXECUTION_SUBCATEGORY_EXECUTION_PROBLEMS_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 15 ), Messages.EXECUTION_SUBCATEGORY_TEST_PROBLEMS_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 15 ), Messages.EXECUTION_SUBCATEGORY_TEST_PROBLEMS_SHORT_LABEL );

    SUBCATEGORY_NAMES.put( UInteger.get( 16 ), Messages.EXECUTION_SUBCATEGORY_CHANGE_IMPACT_LABEL );
    SUBCATEGORY_SHORT_NAMES.put( UInteger.get( 16 ), Messages.EXECUTION_SUBCATEGORY_CHANGE_IMPACT_SHORT_LABEL );
  }

  // List of fields that represents test execution categories
  //
  public static final SubCategoryDescriptor SUBCATEGORY_EXCEPTION_DESCRIPTOR = new SubCategoryDescriptor( 0, getSubCategoryName( 0 ), 10 );

  /**
   * Shares subcategory id 0 and priority 10 with the exception descriptor but carries unverified
   * id 2. So getUnverifiedSubCategoryId returns 2 here and 0 there. Equality and hash code look
   * only at id 0, so the two descriptors compare equal and collide in a set.
   */
  public static final SubCategoryDescriptor SUBCATEGORY_UN_VERIFIED_EXCEPTION_DESCRIPTOR = new SubCategoryDescriptor( 0, getSubCategoryName( 0 ), 10, 2 );

  public static final SubCategoryDescriptor SUBCATEGORY_FAILURE_DESCRIPTOR = new SubCategoryDescriptor( 1, getSubCategoryName( 1 ), 20 );

  /**
   * Mirrors the pairing above: subcategory id 1 and priority 20 like the failure descriptor, with
   * unverified id 3 returned by getUnverifiedSubCategoryId.
   */
  public static final SubCategoryDescriptor SUBCATEGORY_UN_VERIFIED_FAILURE_DESCRIPTOR = new SubCategoryDescriptor( 1, getSubCategoryName( 1 ), 20, 3 );

  public static final SubCategoryDescriptor SUBCATEGORY_CONTRACT_VIOLATION_DESCRIPTOR = new SubCategoryDescriptor( 4, getSubCategoryName( 4 ), 30 );

  public static final SubCategoryDescriptor SUBCATEGORY_PROFILE_PROBLEM_DESCRIPTOR = new SubCategoryDescriptor( 5, getSubCategoryName( 5 ), 40 );

  public static final SubCategoryDescriptor SUBCATEGORY_UNVERIFIED_OUTCOME_DESCRIPTOR = new SubCategoryDescriptor( 6, getSubCategoryName( 6 ), 50 );

  public static final SubCategoryDescriptor SUBCATEGORY_UNVERIFIED_OUTCOME_DISTRIBUTION_DESCRIPTOR = new SubCategoryDescriptor( 7, getSubCategoryName( 7 ), 60 );

  public static final SubCategoryDescriptor SUBCATEGORY_INSURE_RUNTIME_VIOLATION_DESCRIPTOR = new SubCategoryDescriptor( 9, getSubCategoryName( 9 ), 70 );

  public static final SubCategoryDescriptor SUBCATEGORY_INSURE_COMPILE_VIOLATION_DESCRIPTOR = new SubCategoryDescriptor( 12, getSubCategoryName( 12 ), 80 );

  public static final SubCategoryDescriptor SUBCATEGORY_INSURE_LEAK_DESCRIPTOR = new SubCategoryDescriptor( 13, getSubCategoryName( 13 ), 90 );

  public static final SubCategoryDescriptor SUBCATEGORY_FUNCTIONAL_FAILURE_DESCRIPTOR = new SubCategoryDescriptor( 8, getSubCategoryName( 8 ), 100 );

  public static final SubCategoryDescriptor SUBCATEGORY_XML_VALIDATION_ERROR_DESCRIPTOR = new SubCategoryDescriptor( 10, getSubCategoryName( 10 ), 110 );

  public static final SubCategoryDescriptor SUBCATEGORY_MISCELLANEOUS_ERROR_DESCRIPTOR = new SubCategoryDescriptor( 11, getSubCategoryName( 11 ), 120 );

  /**
   * Priority 15 falls between exception (10) and failure (20). The other priorities here rise in
   * steps of ten in declaration order.
   */
  public static final SubCategoryDescriptor SUBCATEGORY_EXECUTION_PROBLEM_DESCRIPTOR = new SubCategoryDescriptor( 14, getSubCategoryName( 14 ), 15 );

  public static final SubCategoryDescriptor SUBCATEGORY_TEST_PROBLEM_DESCRIPTOR = new SubCategoryDescriptor( 15, getSubCategoryName( 15 ), 130 );

  public static final SubCategoryDescriptor SUBCATEGORY_CHANGE_IMPACT_DESCRIPTOR = new SubCategoryDescriptor( 16, getSubCategoryName( 16 ), 140 );

  /**
   * The category ids 0–6 given to these constructors must match the keys used for
   * CATEGORY_DESCRIPTORS and SUBCATEGORY_TO_CATEGORY_MAPPING below. Each goal key prefix ends with
   * a dot.
   */
  public static final CategoryDescriptor CATEGORY_UNIT_TESTING_PROBLEMS_DESCRIPTOR = new CategoryDescriptor(
    0,
    Messages.EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_NAME,
    Messages.EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_LABEL,
    new String[]{Messages.EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_LABEL_LINE1, Messages.EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_LABEL_LINE2},
    Messages.EXECUTION_CATEGORY_UNIT_TESTING_PROBLEMS_DESC,
    "verified.",
    true
    );

  public static final CategoryDescriptor CATEGORY_UNVERIFIED_EXCEPTIONS_DESCRIPTOR = new CategoryDescriptor(
    1,
    Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_NAME,
    Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_LABEL,
    new String[]{Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_LABEL_LINE1,
      Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_LABEL_LINE2},
    Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_EXCEPTIONS_DESC,
    "unverifiedExceptions.",
    true
    );

  public static final CategoryDescriptor CATEGORY_UNVERIFIED_FAILURES_DESCRIPTOR = new CategoryDescriptor(
    2,
    Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_NAME,
    Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_LABEL,
    new String[]{Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_LABEL_LINE1,
      Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_LABEL_LINE2},
    Messages.EXECUTION_CATEGORY_UNVERIFIED_UNIT_TESTING_FAILURES_DESC,
    "unverifiedFailures.",
    true
    );

  public static final CategoryDescriptor CATEGORY_UNVERIFIED_OUTCOMES_DESCRIPTOR = new CategoryDescriptor(
    3,
    Messages.EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_NAME,
    Messages.EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_LABEL,
    new String[]{Messages.EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_LABEL_LINE1,
      Messages.EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_LABEL_LINE2},
    Messages.EXECUTION_CATEGORY_UNVERIFIED_OUTCOMES_DESC,
    "unverifiedOutcomes.",
    true
    );

  public static final CategoryDescriptor CATEGORY_FUNCTIONAL_FAILURES_DESCRIPTOR = new CategoryDescriptor(
    4,
    Messages.EXECUTION_CATEGORY_FUNCTIONAL_TEST_VIOLATIONS_NAME,
    Messages.EXECUTION_CATEGORY_FUNCTIONAL_TEST_VIOLATIONS_LABEL,
    new String[]{Messages.EXECUTION_CATEGORY_FUNCTIONAL_TEST_VIOLATIONS_LABEL_LINE1,
      Messages.EXECUTION_CATEGORY_FUNCTIONAL_TEST_VIOLATIONS_LABEL_LINE2},
    "",
    "functionalFailures.",
    true
    );

  /**
   * The only category built with displaySubcategories set to false.
   */
  public static final CategoryDescriptor CATEGORY_INSURE_VIOLATIONS_DESCRIPTOR = new CategoryDescriptor(
    5,
    Messages.EXECUTION_CATEGORY_INSURE_VIOLATIONS_NAME,
    Messages.EXECUTION_CATEGORY_INSURE_VIOLATIONS_LABEL,
    new String[]{Messages.EXECUTION_CATEGORY_INSURE_VIOLATIONS_LABEL_LINE1,
      Messages.EXECUTION_CATEGORY_INSURE_VIOLATIONS_LABEL_LINE2},
    "",
    "insureViolations.",
    false
    );

  public static final CategoryDescriptor CATEGORY_CHANGE_IMPACT_DESCRIPTOR = new CategoryDescriptor(
    6,
    Messages.EXECUTION_CATEGORY_CHANGE_IMPACT_NAME,
    Messages.EXECUTION_CATEGORY_CHANGE_IMPACT_LABEL,
    new String[]{Messages.EXECUTION_CATEGORY_CHANGE_IMPACT_LABEL_LINE1,
      Messages.EXECUTION_CATEGORY_CHANGE_IMPACT_LABEL_LINE2},
    "",
    "changeImpact.",
    true
    );

  static {
    CATEGORY_DESCRIPTORS.put( UInteger.get( 0 ), CATEGORY_UNIT_TESTING_PROBLEMS_DESCRIPTOR );
    CATEGORY_DESCRIPTORS.put( UInteger.get( 1 ), CATEGORY_UNVERIFIED_EXCEPTIONS_DESCRIPTOR );
    CATEGORY_DESCRIPTORS.put( UInteger.get( 2 ), CATEGORY_UNVERIFIED_FAILURES_DESCRIPTOR );
    CATEGORY_DESCRIPTORS.put( UInteger.get( 3 ), CATEGORY_UNVERIFIED_OUTCOMES_DESCRIPTOR );
    CATEGORY_DESCRIPTORS.put( UInteger.get( 4 ), CATEGORY_FUNCTIONAL_FAILURES_DESCRIPTOR );
    CATEGORY_DESCRIPTORS.put( UInteger.get( 5 ), CATEGORY_INSURE_VIOLATIONS_DESCRIPTOR );
    CATEGORY_DESCRIPTORS.put( UInteger.get( 6 ), CATEGORY_CHANGE_IMPACT_DESCRIPTOR );

    // Category 0 collects subcategories 0, 1, 4, 5, 14 and 15. For example,
    // getCategorySubCategories(0) returns these six ids, in map iteration order.
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 0 ), UInteger.get( 0 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 1 ), UInteger.get( 0 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 4 ), UInteger.get( 0 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 5 ), UInteger.get( 0 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 14 ), UInteger.get( 0 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 15 ), UInteger.get( 0 ) );

    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 6 ), UInteger.get( 3 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 7 ), UInteger.get( 3 ) );

    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 2 ), UInteger.get( 1 ) );

    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 3 ), UInteger.get( 2 ) );

    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 10 ), UInteger.get( 4 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 11 ), UInteger.get( 4 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 8 ), UInteger.get( 4 ) );

    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 9 ), UInteger.get( 5 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 12 ), UInteger.get( 5 ) );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 13 ), UInteger.get( 5 ) );

    SUBCATEGORY_TO_CATEGORY_MAPPING.put( UInteger.get( 16 ), UInteger.get( 6 ) );

  }

  // hide constructor
  //
  private UExecutionCategories() {
  }

  /**
   * With only the static ids 0–16 present, the first call gets id 17 and priority 1700, and the
   * next gets 18 and 1800. The names must be put before getSubCategoryName is called, or the
   * descriptor would get the unknown label. categoryId is not checked against
   * CATEGORY_DESCRIPTORS; an unknown value later makes getCategoryNameForSubcategory return the
   * unknown label.
   */
  public static void registerDynamicSubcategory( int categoryId, int parentSubCategoryId, String sSubcategoryName ) {
    Integer newId = UInteger.get( findUnusedId() );
    DYNAMIC_SUBCATEGORIES.add( newId );
    SUBCATEGORY_NAMES.put( newId, sSubcategoryName );
    SUBCATEGORY_SHORT_NAMES.put( newId, sSubcategoryName );
    SUBCATEGORY_TO_CATEGORY_MAPPING.put( newId, UInteger.get( categoryId ) );
    // Reads back the name that was just stored, so the descriptor name equals sSubcategoryName.
    String sSubId = getSubCategoryName( newId );
    // Priority is the id times 100, so every dynamic priority is above every static one (the
    // largest static priority is 140).
    DYNAMIC_SUBCATEGORIES_DESCRIPTORS.add( new SubCategoryDescriptor( newId, sSubId, newId * 100 ) );
    // Records the parent so getParentSubcategory can answer for this id; the parent id is stored
    // without any check.
    DYNAMIC_SUBCATEGORIES_MAP.put( newId, UInteger.get( parentSubCategoryId ) );
  }

  /**
   * True only for ids created by registerDynamicSubcategory; the static ids 0–16 give false.
   */
  public static boolean isDynamicSubcategory( int execCategory ) {
    return DYNAMIC_SUBCATEGORIES.contains( UInteger.get( execCategory ) );
  }

  /**
   * Scans the keys of SUBCATEGORY_NAMES for the largest one. Because maxId starts at 0, the result
   * is at least 1 and negative keys never count.
   */
  private static int findUnusedId() {
    Iterator<Map.Entry<Integer, String>> entrySetIterator = SUBCATEGORY_NAMES.entrySet().iterator();
    int maxId = 0;
    while( entrySetIterator.hasNext() ) {
      Map.Entry<Integer, String> entry = entrySetIterator.next();
      int id = entry.getKey();
      if( id > maxId ) {
        maxId = id;
      }
    }
    return maxId + 1;
  }

  /**
   * Gets execution category name for provided subcategory.
   * 
   * @param subCategoryId
   *          sub category ID
   * @return category name
   */
  public static String getCategoryNameForSubcategory( int subCategoryId ) {
    // An unknown subcategory gives -1. getCategoryDescriptor(-1) then logs a warning and returns
    // null, so the unknown label is returned. Note that the result is the descriptor's label, not
    // its name.
    int categoryId = getCategoryIdForSubcategory( subCategoryId );
    CategoryDescriptor descriptor = getCategoryDescriptor( categoryId );
    if( descriptor == null ) {
      return Messages.UNKNOWN_LABEL;
    }
    return descriptor.getLabel();
  }

  /**
   * Gets execution category identifier for provided subcategory.
   * 
   * @param subCategoryId
   *          sub category ID
   * @return category identifier
   */
  public static int getCategoryIdForSubcategory( int subCategoryId ) {
    // For example, 12 maps to 5 and 16 maps to 6, while an unregistered id such as 99 gives -1.
    Integer categoryId = SUBCATEGORY_TO_CATEGORY_MAPPING.get( UInteger.get( subCategoryId ) );
    if( categoryId == null ) {
      return -1;
    }
    return categoryId.intValue();
  }

  /**
   * Get all subcategories for given category.
   * 
   * @param categoryId
   *          category identifier
   * @return array of subcategories identifiers
   */
  public static int[] getCategorySubCategories( int categoryId ) {
    // Scans every mapping entry, so the result order follows map iteration and is not sorted. An
    // unknown category gives an empty array. For example, category 5 yields 9, 12 and 13.
    List<Integer> subCategories = new ArrayList<Integer>();
    Iterator<Map.Entry<Integer, Integer>> itEntries = SUBCATEGORY_TO_CATEGORY_MAPPING.entrySet().iterator();
    while( itEntries.hasNext() ) {
      Map.Entry<Integer, Integer> entry = itEntries.next();
      Integer category = entry.getValue();
      if( category.intValue() == categoryId ) {
        subCategories.add( entry.getKey() );
      }
    }
    // Unboxes the collected ids into a primitive array of exactly the matched size.
    int[] aSubCategories = new int[subCategories.size()];
    for( int i = 0; i < aSubCategories.length; ++i ) {
      aSubCategories[i] = (subCategories.get( i ) ).intValue();
    }
    return aSubCategories;
  }

  /**
   * Gets the descriptor of the given execution category.
   * 
   * @param categoryId
   *          category identifier
   * @return category descriptor, or <code>null</code> if the category is unknown
   */
  public static CategoryDescriptor getCategoryDescriptor( int categoryId ) {
    // Logs a warning on every miss and returns null, so callers such as
    // getCategoryNameForSubcategory must handle null.
    CategoryDescriptor categoryDesc = CATEGORY_DESCRIPTORS.get( UInteger.get( categoryId ) );
    if( categoryDesc == null ) {
      Logger.getLogger().warn( "Unknown execution category:" + categoryId );
      return null;
    }
    return categoryDesc;
  }

  /**
   * Gets name/label for provided execution category.
   * 
   * @param subCategoryId
   *          sub category ID
   * @return name of given execution category
   */
  public static String getSubCategoryName( int subCategoryId ) {
    // Never returns null: an unknown id logs a warning and gives Messages.UNKNOWN_LABEL. The
    // static descriptor constants depend on this method during class initialization.
    String sSubCategory = SUBCATEGORY_NAMES.get( UInteger.get( subCategoryId ) );
    if( sSubCategory == null ) {
      Logger.getLogger().warn( "Unknown execution category:" + subCategoryId );
      sSubCategory = Messages.UNKNOWN_LABEL;
    }
    return sSubCategory;
  }

  /**
   * Reverse lookup by exact, case-sensitive equality against full names only, never short names,
   * in a linear scan. Registration does not stop two ids from sharing a name; if they do, which id
   * is returned depends on map iteration order. No match logs a warning and returns -1.
   */
  public static int getSubCategoryId( String sSubCategoryName ) {
    Iterator<Map.Entry<Integer, String>> mapIterator = SUBCATEGORY_NAMES.entrySet().iterator();
    while( mapIterator.hasNext() ) {
      Map.Entry<Integer, String> entry = mapIterator.next();
      String sValue = entry.getValue();
      if( sValue.equals( sSubCategoryName ) ) {
        return entry.getKey().intValue();
      }
    }
    Logger.getLogger().warn( "Unknown execution subcategory:" + sSubCategoryName );
    return -1;
  }

  /**
   * Same lookup as getSubCategoryName, but in the short-name map, again falling back to the
   * unknown label with a warning.
   */
  public static String getSubCategoryShortName( int subCategoryId ) {
    String sSubCategory = SUBCATEGORY_SHORT_NAMES.get( UInteger.get( subCategoryId ) );
    if( sSubCategory == null ) {
      Logger.getLogger().warn( "Unknown execution category:" + subCategoryId );
      sSubCategory = Messages.UNKNOWN_LABEL;
    }
    return sSubCategory;
  }

  /**
   * Provides information about parent subcategory for given dynamic categoryId.
   * 
   * @param dynamicCategoryId
   *          dynamic category id
   * @return ID of parent subcategory (or <code>-1</code> if given categoryId is incorrect)
   */
  public static int getParentSubcategory( int dynamicCategoryId ) {
    // Only dynamic ids have entries, so any static id gives -1. For example, after registering id
    // 17 with parent 0, this returns 0 for 17.
    Integer parentSubcategoryId = DYNAMIC_SUBCATEGORIES_MAP.get( UInteger.get( dynamicCategoryId ) );
    if( parentSubcategoryId == null ) {
      return -1;
    }
    return parentSubcategoryId.intValue();
  }

  // inner classes
  //
  public static class CategoryDescriptor implements IExecutionCategory {
    /**
     * Id, names, goal key prefix and the two-line label are fixed at construction.
     */
    private final int _categoryId;
    private final String _sName;
    private final String _sLabel;
    private final String _sGoalKeyPrefix;
    private final String _sDescription;
    private final String[] _asTwoLinesLabel;

    /**
     * The initial true is always overwritten by the constructor argument.
     */
    private boolean _bDisplaySubcategories = true;

    public CategoryDescriptor( int categoryId, String sName, String sLabel, String[] asTwoLinesLabel,
                               String sDescription, String sGoalKeyPrefix, boolean bDisplaySubcategories ) {
      // Requires exactly two label lines. A null or any other length throws
      // IllegalArgumentException before any field is set. The array is stored as given and
      // returned by getTwoLinesLabel, so later changes to it show through.
      if( ( asTwoLinesLabel == null ) || ( asTwoLinesLabel.length != 2 ) ) {
        throw new IllegalArgumentException( "Expected two lines label for category" );
      }
      _asTwoLinesLabel = asTwoLinesLabel;
      _categoryId = categoryId;
      _sName = sName;
      _sLabel = sLabel;
      _sGoalKeyPrefix = sGoalKeyPrefix;
      _sDescription = sDescription;
      _bDisplaySubcategories = bDisplaySubcategories;
    }

    public int getCategoryId() {
      return _categoryId;
    }

    public String getName() {
      return _sName;
    }

    public String getLabel() {
      return _sLabel;
    }

    public String getDescription() {
      return _sDescription;
    }

    public String[] getTwoLinesLabel() {
      return _asTwoLinesLabel;
    }

    public String getGoalKeyPrefix() {
      return _sGoalKeyPrefix;
    }

    /**
     * Equality uses the category id alone, so two descriptors with different names but the same id
     * compare equal. hashCode returns that same id, which keeps the two consistent.
     */
    public boolean equals( Object object ) {
      if( !( object instanceof CategoryDescriptor ) ) {
        return false;
      }
      if( getCategoryId() == ( (CategoryDescriptor)object ).getCategoryId() ) {
        return true;
      }
      return false;
    }

    public int hashCode() {
      return _categoryId;
    }

    public boolean displaySubcategories() {
      return _bDisplaySubcategories;
    }

    /**
     * Every category reports 150, above every static subcategory priority (at most 140) but below
     * dynamic ones (1700 and up).
     */
    public int getPriority() {
      return 150;
    }

    /**
     * Both subcategory getters return the category id. SubCategoryDescriptor.equals compares
     * getSubCategoryId of any IExecutionCategory, so subcategory descriptor 4 equals category
     * descriptor 4, because this getter returns the category id.
     */
    public int getSubCategoryId() {
      return getCategoryId();
    }

    public int getUnverifiedSubCategoryId() {
      return getCategoryId();
    }

  }

  public final static class SubCategoryDescriptor implements IExecutionCategory {
    private final int _subCategoryId;
    private final String _sName;
    private final int _priority;
    /**
     * Defaults to the -1 sentinel, which means no separate unverified id.
     */
    private int _unverifiedSubCategoryId = UNDEFINED_SUBCATEGORY;
    public static final int UNDEFINED_SUBCATEGORY = -1;

    /**
     * The parameter named categoryId is stored as the subcategory id.
     */
    public SubCategoryDescriptor( int categoryId, String sName, int priority ) {
      _subCategoryId = categoryId;
      _sName = sName;
      _priority = priority;
    }

    /**
     * Package-private; used here only for the two unverified descriptor constants.
     */
    SubCategoryDescriptor( int categoryId, String sName, int priority, int unverifiedSubCategoryId ) {
      this( categoryId, sName, priority );
      _unverifiedSubCategoryId = unverifiedSubCategoryId;
    }

    public int getSubCategoryId() {
      return _subCategoryId;
    }

    public String getName() {
      return _sName;
    }

    public int getPriority() {
      return _priority;
    }

    public int getUnverifiedSubCategoryId() {
      // Falls back to the subcategory's own id when no unverified id was given. For example, the
      // unverified exception descriptor gives 2, while the plain exception descriptor gives 0.
      return _unverifiedSubCategoryId != UNDEFINED_SUBCATEGORY ? _unverifiedSubCategoryId : _subCategoryId;
    }

    public boolean equals( Object object ) {
      // Accepts any IExecutionCategory, not only SubCategoryDescriptor, and compares only the
      // values from getSubCategoryId.
      if( !( object instanceof IExecutionCategory ) ) {
        return false;
      }
      if( getSubCategoryId() == ( (IExecutionCategory)object ).getSubCategoryId() ) {
        return true;
      }
      return false;
    }

    /**
     * Consistent with equals, since both use only the subcategory id.
     */
    public int hashCode() {
      return _subCategoryId;
    }

  }

  public static IExecutionCategory[] getDynamicSubcategories() {
    // Builds a new array on each call from the dynamic descriptor set, in that set's iteration
    // order. The array is empty before any registration.
    IExecutionCategory[] aResult = new IExecutionCategory[DYNAMIC_SUBCATEGORIES_DESCRIPTORS.size()];
    DYNAMIC_SUBCATEGORIES_DESCRIPTORS.toArray( aResult );
    return aResult;
  }

}
