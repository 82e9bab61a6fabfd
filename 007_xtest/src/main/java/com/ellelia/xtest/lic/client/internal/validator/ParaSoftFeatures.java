/*
 * Builds one fixed array of predefined license feature entries when the class is first
 * initialized, and answers lookups against it. Each private builder method returns the entries for
 * one group as a list. The static initializer joins these lists in a fixed order into _TOOL_LIST,
 * which nothing writes to afterwards. getFeature scans that array in order and returns the first
 * entry whose name matches without regard to case and whose getMajor and getMinor values equal the
 * requested numbers; if none matches, it logs a warning and returns null. getAllFeatures returns
 * the same array instance that the lookup scans.
 */
package com.ellelia.xtest.lic.client.internal.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Predefined license features of Parasoft Tools, grouped per product, with lookup over them.
 */
@SuppressWarnings("all")
public final class ParaSoftFeatures {

  /** List of all available Parasoft Tool features */
  private final static Feature[] _TOOL_LIST;

  /** Lists of Parasoft Tools to make final array _TOOL_LIST. */
  static {
    // The builder results are fixed-size Arrays.asList views, or in a few cases plain collections,
    // so they cannot be appended to one another. They are collected into one growable ArrayList
    // instead. addAll copies each group's element references in that group's iteration order.
    final List<Feature> list = new ArrayList<Feature>();

    // The order of these addAll calls, not the order of the builder methods in the source, decides
    // the order of _TOOL_LIST. getFeature returns the first match, so if entries from two groups
    // ever compare equal on name (ignoring case) and on both version getters, the group appended
    // earlier wins. This group adds 14 entries, and only its first passes false as the last
    // argument.
    list.addAll( getCodeWizardFeatures() );
    // Adds 42 entries. The first nine pass false and vary the second argument (0, 3, 4, 7, 8,
    // 1024). The remaining 33 pass true, and their second argument is always 0.
    list.addAll( getInsureFeatures() );
    // Adds a single entry that passes false as the last argument and 0 as the sixth.
    list.addAll( getMagnateFeatures() );
    // Adds the largest group, 281 entries. They come in blocks that share the third and fourth
    // arguments. The first five entries pass false; every later entry passes true.
    list.addAll( getCppTestFeatures() );
    // This group is appended fifth, although its builder is the last method in the source. Its 157
    // entries therefore come before every group below in getFeature's scan order.
    list.addAll( getDotTestFeatures() );
    list.addAll( getWebKingFeatures() );
    // Adds 186 entries. The last three differ from the rest in the second argument, pass 0 as the
    // sixth and pass false. They still keep this group's place in the scan order.
    list.addAll( getJtestFeatures() );
    // Adds three entries, each passing false as the last argument and 0 as the sixth.
    list.addAll( getLicenseServerFeatures() );
    // Adds 205 entries whose base name appears in three spellings. Two of those spellings differ
    // only in letter case, and getFeature compares names with equalsIgnoreCase, so those two act
    // as one name during lookup.
    list.addAll( getSOAPTestFeatures() );
    // Adds 286 entries: 13 blocks of 22 that repeat the same tier names with different third and
    // fourth arguments.
    list.addAll( getLoadTestFeatures() );
    list.addAll( getWebTestFeatures() );
    // Adds four entries that share one name, pass false and pass 0x0 as the sixth argument.
    list.addAll( getJContractFeatures() );
    // Adds 30 entries produced by three loops that each run once.
    list.addAll( getDataReconFeatures() );
    // Adds two entries that share their third and fourth arguments.
    list.addAll( getGUITestFeatures() );
    // Adds 30 entries: the same two names over 15 blocks.
    list.addAll( getBPELMaestroFeatures() );
    list.addAll( getTCMFeatures() );
    // Adds 72 entries: four blocks of 18 that are identical apart from the version arguments.
    list.addAll( getGRSFeatures() );
    // Adds 38 entries. The last two blocks hold one more name than the first two.
    list.addAll( getPSTFeatures() );
    // Adds 55 entries in four blocks that grow from 11 to 15 names.
    list.addAll( getConcertoFeatures() );
    // Adds 105 entries in six blocks. One block uses a four-digit third argument and is listed
    // between blocks whose third argument is 5.
    list.addAll( getDTPFeatures() );
    // Adds 30 entries. The six blocks with third argument 10 each hold only the base name.
    list.addAll( getParasoftTestFeatures() );
    // Adds 150 entries in twelve blocks that grow from 10 to 17 names.
    list.addAll( getVirtualizeFeatures() );
    // Adds three entries that share their version arguments.
    list.addAll( getMobileTestFeatures() );
    // Adds eight entries that differ only in the fourth argument, 0 to 7.
    list.addAll( getEnvironmentManagerFeatures() );
    // Adds seven entries with one name. The first two pass false and 0; the rest pass true and 1.
    list.addAll( getDummyEntriesFeatures() );
    // Adds 17 entries, laid out entry for entry like the group on the next line.
    list.addAll( getEntUserFeatures() );
    // Adds 17 entries that mirror the previous group, but with different second and fifth
    // arguments.
    list.addAll( getEntFloatFeatures() );
    // Adds 52 entries in four blocks.
    list.addAll( getCTPFeatures() );
    // Adds 15 entries: five names repeated for three fourth-argument values.
    list.addAll( getRuleWizardFeatures() );
    // Adds 47 entries: 15 in the first block and 16 in each of the next two.
    list.addAll( getMLPFeatures() ) ;
    // Adds 38 entries whose third argument is a four-digit value.
    list.addAll( getSelenicFeatures() );
    // Appended last: a single entry built from an empty name, zeros and false. It is therefore the
    // final element of _TOOL_LIST, and getFeature reaches it only after every other entry has
    // failed to match.
    list.addAll( getEmptyFeature() );

    // The presized array keeps the list order unchanged. _TOOL_LIST is a static final field
    // assigned during class initialization, so the JVM makes the full array visible to every
    // thread once the class is initialized. If any builder threw, initialization would fail with
    // ExceptionInInitializerError and the class could not be used.
    _TOOL_LIST = list.toArray( new Feature[list.size()] );
  }

  /**
   * The private constructor means no instance is ever created; every member is static.
   */
  private ParaSoftFeatures() {}

  /**
   * @param sName
   * @param major
   * @param minor
   * @return the Feature satisfying parameters or null if no such Feature is defined.
   */
  public static Feature getFeature( String sName, int major, int minor ) {
    // The scan is linear, in array order. Its cost grows with the number of entries, and the first
    // matching entry ends the search.
    for( Feature feat : _TOOL_LIST ) {
      // The name is compared first, and because of && the two version comparisons run only for
      // entries whose name matched. equalsIgnoreCase makes "abc" match "ABC". For a null sName it
      // returns false on every entry, so a null name always falls through to the warning.
      if( (feat.getName().equalsIgnoreCase( sName )) &&
          (feat.getMajor() == major) &&
          (feat.getMinor() == minor) ) {
        // Returns the Feature object held in the shared array itself, so every caller asking for
        // the same match receives the same instance.
        return feat;
      }
    }
    // The concatenation starts with a String, so ' ' and '.' are appended as characters rather
    // than added as numbers. For example, sName "abc", major 10 and minor 4 produce "No predefined
    // feature license for abc 10.4". A null sName prints as "null".
    Logger.getLogger().warn( "No predefined feature license for " + sName + ' ' + major + '.' + minor );
    // Callers must check for null. It is returned both for an unknown name and for a known name
    // with a version pair that no entry has.
    return null;
  }

  /**
   * Returns all the predefined features for Parasoft Tools.
   */
  public static Feature[] getAllFeatures() {
    // Returns the very array that getFeature scans. Storing into an element through this reference
    // changes what later lookups find, so a caller that needs to modify the entries should work on
    // a clone.
    return _TOOL_LIST;
  }

  //---------------------------------------------------------------------------------

  private static List<Feature> getCodeWizardFeatures() {
    // Returns 14 entries under three names. Only the first passes false, with 0 as the sixth
    // argument. The base name appears in every block from 2/0 to 5/0 (third/fourth arguments). The
    // Command Line Mode name first appears at 4/2 and the Rule Wizard name at 4/3. They use sixth
    // values 1, 3 = 2 + 1 and 5 = 4 + 1. The block comment inside the argument list is an ordinary
    // comment.
    final List<Feature> list = Arrays.asList(
      /** CodeWizard features */
      new Feature("CodeWizard", 2,2, 0, 2,0, false),
      new Feature("CodeWizard", 2,3, 0, 2,1, true),
      new Feature("CodeWizard", 2,3, 1, 2,1, true),
      new Feature("CodeWizard", 2,3, 2, 2,1, true),
      new Feature("CodeWizard", 2,4, 0, 2,1, true),
      new Feature("CodeWizard", 2,4, 1, 2,1, true),
      new Feature("CodeWizard", 2,4, 2, 2,1, true),
      new Feature("CodeWizard Command Line Mode", 2,4, 2, 2,3, true),
      new Feature("CodeWizard", 2,4, 3, 2,1, true),
      new Feature("CodeWizard Command Line Mode", 2,4, 3, 2,3, true),
      new Feature("CodeWizard Rule Wizard", 2,4, 3, 2,5, true),
      new Feature("CodeWizard", 2,5, 0, 2,1, true), 
      new Feature("CodeWizard Command Line Mode", 2,5, 0, 2,3, true),
      new Feature("CodeWizard Rule Wizard", 2,5, 0, 2,5, true)
    );
    // Returns the fixed-size view directly. The initializer only reads it through addAll and
    // copies it, so the view is never changed.
    return list;
  }

  //---------------------------------------------------------------------------------

  private static Collection<Feature> getInsureFeatures() {
    // Returns 42 entries. The nine false entries have third/fourth 3/1 or 4/1. The 33 true entries
    // form blocks 5/1 (6), 6/1 (9), 7/0 (9) and 7/1 (9). From 6/1 on, the values 34, 18, 66, 130,
    // 258 and 514 are each 2 plus one higher bit, for example 130 = 128 + 2. In the 5/1 block the
    // corresponding names use 32 and 16, without that added 2.
    final List<Feature> list = Arrays.asList(
      new Feature("Insure++",             0,3, 1, 1,2, false),
      new Feature("Inuse",                3,3, 1, 1,8, false),
      new Feature("TCA",                  4,3, 1, 1,4, false),
      new Feature("Insure++",             0,4, 1, 1,2, false),
      new Feature("Inuse",                3,4, 1, 1,8, false),
      new Feature("TCA",                  4,4, 1, 1,4, false),
      new Feature("Threads++",            7,4, 1, 1,32, false),
      new Feature("Insure++ Package",     1024,4, 1, 1,14, false),
      new Feature("Insure++ Lite",        8,4, 1, 1,1, false),

      /** Insure features */
      new Feature("Insure++",             0,5, 1, 1,2, true),
      new Feature("Inuse",                0,5, 1, 1,8, true),
      new Feature("TCA",                  0,5, 1, 1,4, true),
      new Feature("Threads++",            0,5, 1, 1,32, true),
      new Feature("Insure++64",           0,5, 1, 1,16, true),
      new Feature("Insure++ Lite",        0,5, 1, 1,1, true),
      new Feature("Insure++",             0,6, 1, 1,2, true),
      new Feature("Threads++",            0,6, 1, 1,34, true),
      new Feature("Insure++64",           0,6, 1, 1,18, true),
      new Feature("Insure++ Runtime",     0,6, 1, 1,66, true),
      new Feature("Insure++ Threaded Runtime",              0,6, 1, 1,130, true),
      new Feature("Insure++ Runtime License Required",      0,6, 1, 1,258, true),
      new Feature("Insure++ License From Server Only",      0,6, 1, 1,514, true),
      new Feature("Inuse",                0,6, 1, 1,8, true),
      new Feature("TCA",                  0,6, 1, 1,4, true),
      new Feature("Insure++",             0,7, 0, 1,2, true),
      new Feature("Threads++",            0,7, 0, 1,34, true),
      new Feature("Insure++64",           0,7, 0, 1,18, true),
      new Feature("Insure++ Runtime",     0,7, 0, 1,66, true),
      new Feature("Insure++ Threaded Runtime",              0,7, 0, 1,130, true),
      new Feature("Insure++ Runtime License Required",      0,7, 0, 1,258, true),
      new Feature("Insure++ License From Server Only",      0,7, 0, 1,514, true),
      new Feature("Inuse",                0,7, 0, 1,8, true),
      new Feature("TCA",                  0,7, 0, 1,4, true),
      new Feature("Insure++",             0,7, 1, 1,2, true),
      new Feature("Threads++",            0,7, 1, 1,34, true),
      new Feature("Insure++64",           0,7, 1, 1,18, true),
      new Feature("Insure++ Runtime",     0,7, 1, 1,66, true),
      new Feature("Insure++ Threaded Runtime",              0,7, 1, 1,130, true),
      new Feature("Insure++ Runtime License Required",      0,7, 1, 1,258, true),
      new Feature("Insure++ License From Server Only",      0,7, 1, 1,514, true),
      new Feature("Inuse",                0,7, 1, 1,8, true),
      new Feature("TCA",                  0,7, 1, 1,4, true)
    );
    return list;
  }

  //---------------------------------------------------------------------------------

  private static Collection<Feature> getMagnateFeatures() {
    // A one-entry list: false as the last argument and 0 as the sixth.
    final List<Feature> list = Arrays.asList(
      new Feature("Magnate", 10,4, 0, 5,0, false)
    );
    return list;
  }


  //---------------------------------------------------------------------------------

/**
 * Builds the collection of C++Test feature entries, grouped by release.
 */
private static Collection<Feature> getCppTestFeatures(){
    // Returns 281 entries in blocks that share the third and fourth arguments. The first five pass
    // false and 0; every later entry passes true. Within one block, distinct names can share a
    // sixth value; for example, the Unit Testing and Dynamic Analysis names both use 17 at 2/2.
    // Values 257, 17, 65, 8193 and 129 reappear under different names in the 10/5 and 10/6 blocks.
    // The last rule-set name in the 10/4 to 10/6 blocks passes -2147483647, the int with bits
    // 0x80000001, because 2147483649 does not fit a decimal int literal.
    return Arrays.asList(

    // ---------------------------------------------------------------
    // C++Test 1.x - 2.0
    new Feature( "C++Test", 11, 1, 0, 6, 0, false ),
    new Feature( "C++Test", 11, 1, 1, 6, 0, false ),
    new Feature( "C++Test", 11, 1, 2, 6, 0, false ),
    new Feature( "C++Test", 11, 1, 3, 6, 0, false ),
    new Feature( "C++Test", 11, 2, 0, 6, 0, false ),

    // ---------------------------------------------------------------
    // C++Test 2.1
    new Feature( "C++Test", 11, 2, 1, 6, 1, true ),
    new Feature( "C++Test Command Line Mode", 11, 2, 1, 6, 3, true ),
    new Feature( "C++Test Team Administration", 11, 2, 1, 6, 5, true ),

    // ---------------------------------------------------------------
    // C++Test 2.2
    new Feature( "C++Test", 11, 2, 2, 6, 1, true ),
    new Feature( "C++Test Unit Testing", 11, 2, 2, 6, 17, true ),
    new Feature( "C++Test Coding Standards", 11, 2, 2, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 2, 2, 6, 5, true ),
    new Feature( "C++Test Dynamic Analysis", 11, 2, 2, 6, 17, true ),
    new Feature( "C++Test Static Analysis", 11, 2, 2, 6, 9, true ),
    new Feature( "C++Test Command Line Mode", 11, 2, 2, 6, 3, true ),
    new Feature( "C++Test Team Administration", 11, 2, 2, 6, 5, true ),
    new Feature( "C++Test GRS", 11, 2, 2, 6, 33, true ),

    // ---------------------------------------------------------------
    // C++Test 2.3
    new Feature( "C++Test", 11, 2, 3, 6, 1, true ),
    new Feature( "C++Test Unit Testing", 11, 2, 3, 6, 17, true ),
    new Feature( "C++Test Coding Standards", 11, 2, 3, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 2, 3, 6, 5, true ),
    new Feature( "C++Test Dynamic Analysis", 11, 2, 3, 6, 17, true ),
    new Feature( "C++Test Static Analysis", 11, 2, 3, 6, 9, true ),
    new Feature( "C++Test Command Line Mode", 11, 2, 3, 6, 3, true ),
    new Feature( "C++Test Team Administration", 11, 2, 3, 6, 5, true ),
    new Feature( "C++Test GRS", 11, 2, 3, 6, 33, true ),

    // ---------------------------------------------------------------
    // C++Test 6.0
    new Feature( "C++Test", 11, 6, 0, 6, 1, true ),
    new Feature( "C++Test Unit Testing", 11, 6, 0, 6, 17, true ),
    new Feature( "C++Test Coding Standards", 11, 6, 0, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 6, 0, 6, 5, true ),
    new Feature( "C++Test Dynamic Analysis", 11, 6, 0, 6, 17, true ),
    new Feature( "C++Test Static Analysis", 11, 6, 0, 6, 9, true ),
    new Feature( "C++Test Command Line Mode", 11, 6, 0, 6, 3, true ),
    new Feature( "C++Test Team Administration", 11, 6, 0, 6, 5, true ),
    new Feature( "C++Test GRS", 11, 6, 0, 6, 33, true ),

    // ---------------------------------------------------------------
    // C++Test 6.5
    new Feature( "C++Test", 11, 6, 5, 6, 1, true ),
    new Feature( "C++Test Unit Testing", 11, 6, 5, 6, 17, true ),
    new Feature( "C++Test Coding Standards", 11, 6, 5, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 6, 5, 6, 5, true ),
    new Feature( "C++Test Dynamic Analysis", 11, 6, 5, 6, 17, true ),
    new Feature( "C++Test Static Analysis", 11, 6, 5, 6, 9, true ),
    new Feature( "C++Test Team Administration", 11, 6, 5, 6, 5, true ),
    new Feature( "C++Test GRS", 11, 6, 5, 6, 33, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 6, 5, 6, 1025, true ),
    new Feature( "C++Test Source Unit Testing", 11, 6, 5, 6, 129, true ),
    new Feature( "C++Test Export Source Tests", 11, 6, 5, 6, 257, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 6, 5, 6, 65, true ),

    // ---------------------------------------------------------------
    // C++Test 6.6
    new Feature( "C++Test", 11, 6, 6, 6, 1, true ),
    new Feature( "C++Test Unit Testing", 11, 6, 6, 6, 17, true ),
    new Feature( "C++Test Coding Standards", 11, 6, 6, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 6, 6, 6, 5, true ),
    new Feature( "C++Test Dynamic Analysis", 11, 6, 6, 6, 17, true ),
    new Feature( "C++Test Static Analysis", 11, 6, 6, 6, 9, true ),
    new Feature( "C++Test Team Administration", 11, 6, 6, 6, 5, true ),
    new Feature( "C++Test GRS", 11, 6, 6, 6, 33, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 6, 6, 6, 1025, true ),
    new Feature( "C++Test Source Unit Testing", 11, 6, 6, 6, 129, true ),
    new Feature( "C++Test Export Source Tests", 11, 6, 6, 6, 257, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 6, 6, 6, 65, true ),

    // ---------------------------------------------------------------
    // C++Test 6.7
    new Feature( "C++Test", 11, 6, 7, 6, 1, true ),
    new Feature( "C++Test Unit Testing", 11, 6, 7, 6, 17, true ),
    new Feature( "C++Test Coding Standards", 11, 6, 7, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 6, 7, 6, 5, true ),
    new Feature( "C++Test Dynamic Analysis", 11, 6, 7, 6, 17, true ),
    new Feature( "C++Test Static Analysis", 11, 6, 7, 6, 9, true ),
    new Feature( "C++Test Team Administration", 11, 6, 7, 6, 5, true ),
    new Feature( "C++Test GRS", 11, 6, 7, 6, 33, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 6, 7, 6, 1025, true ),
    new Feature( "C++Test Source Unit Testing", 11, 6, 7, 6, 129, true ),
    new Feature( "C++Test Export Source Tests", 11, 6, 7, 6, 257, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 6, 7, 6, 65, true ),

    // ---------------------------------------------------------------
    // C++Test 7.0
    new Feature( "C++Test", 11, 7, 0, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 7, 0, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 7, 0, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 7, 0, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 7, 0, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 7, 0, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 7, 0, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 7, 0, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 7, 0, 6, 1025, true ),

    // ---------------------------------------------------------------
    // C++Test 7.1
    new Feature( "C++Test", 11, 7, 1, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 7, 1, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 7, 1, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 7, 1, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 7, 1, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 7, 1, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 7, 1, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 7, 1, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 7, 1, 6, 1025, true ),

    // ---------------------------------------------------------------
    // C++Test 7.2
    new Feature( "C++Test", 11, 7, 2, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 7, 2, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 7, 2, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 7, 2, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 7, 2, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 7, 2, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 7, 2, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 7, 2, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 7, 2, 6, 1025, true ),
    new Feature( "C++Test Native Tests Import", 11, 7, 2, 6, 8193, true ),
    new Feature( "C++Test Code Review", 11, 7, 2, 6, 16385, true ),

    // ---------------------------------------------------------------
    // C++Test 7.3
    new Feature( "C++Test", 11, 7, 3, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 7, 3, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 7, 3, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 7, 3, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 7, 3, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 7, 3, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 7, 3, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 7, 3, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 7, 3, 6, 1025, true ),
    new Feature( "C++Test Native Tests Import", 11, 7, 3, 6, 8193, true ),
    new Feature( "C++Test Code Review", 11, 7, 3, 6, 16385, true ),
    new Feature( "C++Test Application Monitoring", 11, 7, 3, 6, 32769, true ),
    new Feature( "C++Test Runtime Error Detection", 11, 7, 3, 6, 65537, true ),

    // ---------------------------------------------------------------
    // C++Test 9.0
    new Feature( "C++Test", 11, 9, 0, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 9, 0, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 9, 0, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 9, 0, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 9, 0, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 9, 0, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 9, 0, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 9, 0, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 9, 0, 6, 1025, true ),
    new Feature( "C++Test Native Tests Import", 11, 9, 0, 6, 8193, true ),
    new Feature( "C++Test Code Review", 11, 9, 0, 6, 16385, true ),
    new Feature( "C++Test Application Monitoring", 11, 9, 0, 6, 32769, true ),
    new Feature( "C++Test Runtime Error Detection", 11, 9, 0, 6, 65537, true ),

    // ---------------------------------------------------------------
    // C++Test 9.1
    new Feature( "C++Test", 11, 9, 1, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 9, 1, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 9, 1, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 9, 1, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 9, 1, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 9, 1, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 9, 1, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 9, 1, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 9, 1, 6, 1025, true ),
    new Feature( "C++Test Native Tests Import", 11, 9, 1, 6, 8193, true ),
    new Feature( "C++Test Code Review", 11, 9, 1, 6, 16385, true ),
    new Feature( "C++Test Application Monitoring", 11, 9, 1, 6, 32769, true ),
    new Feature( "C++Test Runtime Error Detection", 11, 9, 1, 6, 65537, true ),

    // ---------------------------------------------------------------
    // C++Test 9.2
    new Feature( "C++Test", 11, 9, 2, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 9, 2, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 9, 2, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 9, 2, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 9, 2, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 9, 2, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 9, 2, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 9, 2, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 9, 2, 6, 1025, true ),
    new Feature( "C++Test Native Tests Import", 11, 9, 2, 6, 8193, true ),
    new Feature( "C++Test Code Review", 11, 9, 2, 6, 16385, true ),
    new Feature( "C++Test Application Monitoring", 11, 9, 2, 6, 32769, true ),
    new Feature( "C++Test Runtime Error Detection", 11, 9, 2, 6, 65537, true ),

    // ---------------------------------------------------------------
    // C++Test 9.3
    new Feature( "C++Test", 11, 9, 3, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 9, 3, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 9, 3, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 9, 3, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 9, 3, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 9, 3, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 9, 3, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 9, 3, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 9, 3, 6, 1025, true ),
    new Feature( "C++Test Native Tests Import", 11, 9, 3, 6, 8193, true ),
    new Feature( "C++Test Code Review", 11, 9, 3, 6, 16385, true ),
    new Feature( "C++Test Application Monitoring", 11, 9, 3, 6, 32769, true ),
    new Feature( "C++Test Runtime Error Detection", 11, 9, 3, 6, 65537, true ),

    // ---------------------------------------------------------------
    // C++Test 9.4
    new Feature( "C++Test", 11, 9, 4, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 9, 4, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 9, 4, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 9, 4, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 9, 4, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 9, 4, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 9, 4, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 9, 4, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 9, 4, 6, 1025, true ),
    new Feature( "C++Test Native Tests Import", 11, 9, 4, 6, 8193, true ),
    new Feature( "C++Test Code Review", 11, 9, 4, 6, 16385, true ),
    new Feature( "C++Test Application Monitoring", 11, 9, 4, 6, 32769, true ),
    new Feature( "C++Test Runtime Error Detection", 11, 9, 4, 6, 65537, true ),

    // ---------------------------------------------------------------
    // C++Test 9.5
    new Feature( "C++Test", 11, 9, 5, 6, 1, true ),
    new Feature( "C++Test Source Unit Testing", 11, 9, 5, 6, 129, true ),
    new Feature( "C++Test Coding Standards", 11, 9, 5, 6, 9, true ),
    new Feature( "C++Test RuleWizard", 11, 9, 5, 6, 5, true ),
    new Feature( "C++Test Command Line Mode", 11, 9, 5, 6, 3, true ),
    new Feature( "C++Test Extended Command Line Mode", 11, 9, 5, 6, 3, true ),
    new Feature( "C++Test BugDetective", 11, 9, 5, 6, 2049, true ),
    new Feature( "C++Test Embedded Support", 11, 9, 5, 6, 4097, true ),
    new Feature( "C++Test Desktop Command Line Mode", 11, 9, 5, 6, 1025, true ),
    new Feature( "C++Test Native Tests Import", 11, 9, 5, 6, 8193, true ),
    new Feature( "C++Test Code Review", 11, 9, 5, 6, 16385, true ),
    new Feature( "C++Test Application Monitoring", 11, 9, 5, 6, 32769, true ),
    new Feature( "C++Test Runtime Error Detection", 11, 9, 5, 6, 65537, true ),

    // ---------------------------------------------------------------
    // C++Test 10.0
    new Feature( "C++Test", 11, 10, 0, 6, 1, true ),
    new Feature( "C++Test Coding Standards", 11, 10, 0, 6, 9, true ),
    new Feature( "C++Test Command Line Mode", 11, 10, 0, 6, 3, true ),
    new Feature( "C++Test Flow Analysis", 11, 10, 0, 6, 2049, true ),
    new Feature( "C++Test Automation", 11, 10, 0, 6, 131073, true ),
    // ---------------------------------------------------------------
    // C++Test 10.2
    new Feature( "C++Test", 11, 10, 2, 6, 1, true ),
    new Feature( "C++Test Coding Standards", 11, 10, 2, 6, 9, true ),
    new Feature( "C++Test Command Line Mode", 11, 10, 2, 6, 3, true ),
    new Feature( "C++Test Flow Analysis", 11, 10, 2, 6, 2049, true ),
    new Feature( "C++Test Automation", 11, 10, 2, 6, 131073, true ),
    new Feature( "C++Test Unit Test", 11, 10, 2, 6, 262145, true ),
    new Feature( "C++Test Coverage", 11, 10, 2, 6, 524289, true ),
    new Feature( "C++Test Desktop Command Line", 11, 10, 2, 6, 1025, true ),
    // ---------------------------------------------------------------
    // C++Test 10.3
    new Feature( "C++Test", 11, 10, 3, 6, 1, true ),
    new Feature( "C++Test Coding Standards", 11, 10, 3, 6, 9, true ),
    new Feature( "C++Test Command Line Mode", 11, 10, 3, 6, 3, true ),
    new Feature( "C++Test Flow Analysis", 11, 10, 3, 6, 2049, true ),
    new Feature( "C++Test Automation", 11, 10, 3, 6, 131073, true ),
    new Feature( "C++Test Unit Test", 11, 10, 3, 6, 262145, true ),
    new Feature( "C++Test Coverage", 11, 10, 3, 6, 524289, true ),
    new Feature( "C++Test Desktop Command Line", 11, 10, 3, 6, 1025, true ),
    new Feature( "C++Test DTP Publish", 11, 10, 3, 6, 2097153, true ),
    // ---------------------------------------------------------------
    // C++Test 10.4
    new Feature( "C++Test", 11, 10, 4, 6, 1, true ),
    new Feature( "C++Test Coding Standards", 11, 10, 4, 6, 9, true ),
    new Feature( "C++Test Command Line Mode", 11, 10, 4, 6, 3, true ),
    new Feature( "C++Test Flow Analysis", 11, 10, 4, 6, 2049, true ),
    new Feature( "C++Test Automation", 11, 10, 4, 6, 131073, true ),
    new Feature( "C++Test Unit Test", 11, 10, 4, 6, 262145, true ),
    new Feature( "C++Test Coverage", 11, 10, 4, 6, 524289, true ),
    new Feature( "C++Test Desktop Command Line", 11, 10, 4, 6, 1025, true ),
    new Feature( "C++Test DTP Publish", 11, 10, 4, 6, 2097153, true ),
    new Feature( "C++Test MISRA Rules", 11, 10, 4, 6, 4194305, true ),
    new Feature( "C++Test Security Rules", 11, 10, 4, 6, 8388609, true ),
    new Feature( "C++Test MISRA C 2012 Rules", 11, 10, 4, 6, 16777217, true ),
    new Feature( "C++Test AUTOSAR Rules", 11, 10, 4, 6, 33554433, true ),
    new Feature( "C++Test SEI CERT C Rules", 11, 10, 4, 6, 67108865, true ),
    new Feature( "C++Test HIC++ Rules", 11, 10, 4, 6, 134217729, true ),
    new Feature( "C++Test JSF Rules", 11, 10, 4, 6, 268435457, true ),
    new Feature( "C++Test SEI CERT C++ Rules", 11, 10, 4, 6, 536870913, true ),
    new Feature( "C++Test OWASP Rules", 11, 10, 4, 6, 1073741825, true ),
    new Feature( "C++Test CWE Rules", 11, 10, 4, 6, -2147483647, true ),
    new Feature( "C++Test Coverage Advisor", 11, 10, 4, 6, 33, true ),

    // ---------------------------------------------------------------
    // C++Test 10.5
    new Feature( "C++Test", 11, 10, 5, 6, 1, true ),
    new Feature( "C++Test Coding Standards", 11, 10, 5, 6, 9, true ),
    new Feature( "C++Test Command Line Mode", 11, 10, 5, 6, 3, true ),
    new Feature( "C++Test Flow Analysis", 11, 10, 5, 6, 2049, true ),
    new Feature( "C++Test Automation", 11, 10, 5, 6, 131073, true ),
    new Feature( "C++Test Unit Test", 11, 10, 5, 6, 262145, true ),
    new Feature( "C++Test Coverage", 11, 10, 5, 6, 524289, true ),
    new Feature( "C++Test Desktop Command Line", 11, 10, 5, 6, 1025, true ),
    new Feature( "C++Test DTP Publish", 11, 10, 5, 6, 2097153, true ),
    new Feature( "C++Test MISRA Rules", 11, 10, 5, 6, 4194305, true ),
    new Feature( "C++Test Security Rules", 11, 10, 5, 6, 8388609, true ),
    new Feature( "C++Test MISRA C 2012 Rules", 11, 10, 5, 6, 16777217, true ),
    new Feature( "C++Test AUTOSAR Rules", 11, 10, 5, 6, 33554433, true ),
    new Feature( "C++Test SEI CERT C Rules", 11, 10, 5, 6, 67108865, true ),
    new Feature( "C++Test HIC++ Rules", 11, 10, 5, 6, 134217729, true ),
    new Feature( "C++Test JSF Rules", 11, 10, 5, 6, 268435457, true ),
    new Feature( "C++Test SEI CERT C++ Rules", 11, 10, 5, 6, 536870913, true ),
    new Feature( "C++Test OWASP Rules", 11, 10, 5, 6, 1073741825, true ),
    new Feature( "C++Test CWE Rules", 11, 10, 5, 6, -2147483647, true ),
    new Feature( "C++Test Coverage Advisor", 11, 10, 5, 6, 33, true ),
    new Feature( "C++Test Requirements Traceability", 11, 10, 5, 6, 257, true ),
    new Feature( "C++Test Code Dependency Export", 11, 10, 5, 6, 17, true ),
    // ---------------------------------------------------------------
    // C++Test 10.6
    new Feature( "C++Test", 11, 10, 6, 6, 1, true ),
    new Feature( "C++Test Coding Standards", 11, 10, 6, 6, 9, true ),
    new Feature( "C++Test Command Line Mode", 11, 10, 6, 6, 3, true ),
    new Feature( "C++Test Flow Analysis", 11, 10, 6, 6, 2049, true ),
    new Feature( "C++Test Automation", 11, 10, 6, 6, 131073, true ),
    new Feature( "C++Test Unit Test", 11, 10, 6, 6, 262145, true ),
    new Feature( "C++Test Coverage", 11, 10, 6, 6, 524289, true ),
    new Feature( "C++Test Desktop Command Line", 11, 10, 6, 6, 1025, true ),
    new Feature( "C++Test DTP Publish", 11, 10, 6, 6, 2097153, true ),
    new Feature( "C++Test MISRA Rules", 11, 10, 6, 6, 4194305, true ),
    new Feature( "C++Test Security Rules", 11, 10, 6, 6, 8388609, true ),
    new Feature( "C++Test MISRA C 2012 Rules", 11, 10, 6, 6, 16777217, true ),
    new Feature( "C++Test AUTOSAR Rules", 11, 10, 6, 6, 33554433, true ),
    new Feature( "C++Test SEI CERT C Rules", 11, 10, 6, 6, 67108865, true ),
    new Feature( "C++Test HIC++ Rules", 11, 10, 6, 6, 134217729, true ),
    new Feature( "C++Test JSF Rules", 11, 10, 6, 6, 268435457, true ),
    new Feature( "C++Test SEI CERT C++ Rules", 11, 10, 6, 6, 536870913, true ),
    new Feature( "C++Test OWASP Rules", 11, 10, 6, 6, 1073741825, true ),
    new Feature( "C++Test CWE Rules", 11, 10, 6, 6, -2147483647, true ),
    new Feature( "C++Test Coverage Advisor", 11, 10, 6, 6, 33, true ),
    new Feature( "C++Test Requirements Traceability", 11, 10, 6, 6, 257, true ),
    new Feature( "C++Test Code Dependency Export", 11, 10, 6, 6, 17, true ),
    new Feature( "C++Test DISA STIG Rules", 11, 10, 6, 6, 65, true ),
    new Feature( "C++Test Coverage Tool", 11, 10, 6, 6, 8193, true ),
    new Feature( "C++Test Assembly Coverage", 11, 10, 6, 6, 1048577, true ),
    new Feature( "C++Test MISRA C++ 2023 Rules", 11, 10, 6, 6, 129, true )
    );
}

  //---------------------------------------------------------------------------------

  /*
   * Builds the collection of WebKing-related feature entries, grouped by release.
   */
  private static Collection<Feature> getWebKingFeatures() {
    // Returns 114 entries, with the sixth argument written in hex. The 3/0 and 3/1 blocks hold two
    // names each, later blocks 10 and then 15. Most values set 0x1 plus one other bit: 0x00000009
    // is 0x8 | 0x1 and 0x00000401 is 0x400 | 0x1, with 0x201 never used. The Server name (0x4) and
    // the name with 0x4000 leave 0x1 clear. 0x80000001 is a valid hex int literal whose value is
    // negative. From 5/1 on, every name carries a prefix.
    return Arrays.asList(new Feature[] { new Feature(                 "WebKing", 12, 3, 0,    3, 0x00000001, true ),
                                         new Feature("WebKing Server", 12, 3, 0,    3, 0x00000004, true ),

                                         new Feature(                 "WebKing", 12, 3, 1,    3, 0x00000001, true ),
                                         new Feature("WebKing Server", 12, 3, 1,    3, 0x00000004, true ),

                                         new Feature(                 "WebKing", 12, 3, 2,    3, 0x00000001, true ),
                                         new Feature("100 Virtual Users",        12, 3, 2,    3, 0x00000009, true ),
                                         new Feature("500 Virtual Users",        12, 3, 2,    3, 0x00000011, true ),
                                         new Feature("1000 Virtual Users",       12, 3, 2,    3, 0x00000021, true ),
                                         new Feature("5000 Virtual Users",       12, 3, 2,    3, 0x00000041, true ),
                                         new Feature("10000 Virtual Users",      12, 3, 2,    3, 0x00000081, true ),
                                         new Feature("25000 Virtual Users",      12, 3, 2,    3, 0x00000101, true ),
                                         new Feature("Unlimited Virtual Users",  12, 3, 2,    3, 0x00000401, true ),
                                         new Feature("WebKing Server",           12, 3, 2,    3, 0x00000004, true ),
                                         new Feature("SOAP Edition",             12, 3, 2,    3, 0x00000801, true ),

                                         new Feature(                 "WebKing", 12, 3, 5,    3, 0x00000001, true ),
                                         new Feature("100 Virtual Users",        12, 3, 5,    3, 0x00000009, true ),
                                         new Feature("500 Virtual Users",        12, 3, 5,    3, 0x00000011, true ),
                                         new Feature("1000 Virtual Users",       12, 3, 5,    3, 0x00000021, true ),
                                         new Feature("5000 Virtual Users",       12, 3, 5,    3, 0x00000041, true ),
                                         new Feature("10000 Virtual Users",      12, 3, 5,    3, 0x00000081, true ),
                                         new Feature("25000 Virtual Users",      12, 3, 5,    3, 0x00000101, true ),
                                         new Feature("Unlimited Virtual Users",  12, 3, 5,    3, 0x00000401, true ),
                                         new Feature("WebKing Server",           12, 3, 5,    3, 0x00000004, true ),
                                         new Feature("SOAP Edition",             12, 3, 5,    3, 0x00000801, true ),

                                         new Feature(                 "WebKing", 12, 4, 0,    3, 0x00000001, true ),
                                         new Feature("100 Virtual Users",        12, 4, 0,    3, 0x00000009, true ),
                                         new Feature("500 Virtual Users",        12, 4, 0,    3, 0x00000011, true ),
                                         new Feature("1000 Virtual Users",       12, 4, 0,    3, 0x00000021, true ),
                                         new Feature("5000 Virtual Users",       12, 4, 0,    3, 0x00000041, true ),
                                         new Feature("10000 Virtual Users",      12, 4, 0,    3, 0x00000081, true ),
                                         new Feature("25000 Virtual Users",      12, 4, 0,    3, 0x00000101, true ),
                                         new Feature("Unlimited Virtual Users",  12, 4, 0,    3, 0x00000401, true ),
                                         new Feature("WebKing Server",           12, 4, 0,    3, 0x00000004, true ),
                                         new Feature("Web Service",              12, 4, 0,    3, 0x00001001, true ),
                                         new Feature("WebBox",                   12, 4, 0,    3, 0x00004000, true ),
                                         new Feature("GRT",                      12, 4, 0,    3, 0x00002001, true ),
                                         new Feature("SOAP Edition",             12, 4, 0,    3, 0x00000801, true ),
                                         new Feature("RuleWizard Rule Creation", 12, 4, 0,    3, 0x00008001, true ),
                                         new Feature("Groupware",                12, 4, 0,    3, 0x00020001, true ),


                                         new Feature(                 "WebKing", 12, 4, 1,    3, 0x00000001, true ),
                                         new Feature("100 Virtual Users",        12, 4, 1,    3, 0x00000009, true ),
                                         new Feature("500 Virtual Users",        12, 4, 1,    3, 0x00000011, true ),
                                         new Feature("1000 Virtual Users",       12, 4, 1,    3, 0x00000021, true ),
                                         new Feature("5000 Virtual Users",       12, 4, 1,    3, 0x00000041, true ),
                                         new Feature("10000 Virtual Users",      12, 4, 1,    3, 0x00000081, true ),
                                         new Feature("25000 Virtual Users",      12, 4, 1,    3, 0x00000101, true ),
                                         new Feature("Unlimited Virtual Users",  12, 4, 1,    3, 0x00000401, true ),
                                         new Feature("WebKing Server",           12, 4, 1,    3, 0x00000004, true ),
                                         new Feature("Web Service",              12, 4, 1,    3, 0x00001001, true ),
                                         new Feature("WebBox",                   12, 4, 1,    3, 0x00004000, true ),
                                         new Feature("GRT",                      12, 4, 1,    3, 0x00002001, true ),
                                         new Feature("SOAP Edition",             12, 4, 1,    3, 0x00000801, true ),
                                         new Feature("RuleWizard Rule Creation", 12, 4, 1,    3, 0x00008001, true ),
                                         new Feature("Groupware",                12, 4, 1,    3, 0x00020001, true ),

                                          new Feature(                 "WebKing", 12, 5, 0,    3, 0x00000001, true ),
                                         new Feature("100 Virtual Users",        12, 5, 0,    3, 0x00000009, true ),
                                         new Feature("500 Virtual Users",        12, 5, 0,    3, 0x00000011, true ),
                                         new Feature("1000 Virtual Users",       12, 5, 0,    3, 0x00000021, true ),
                                         new Feature("5000 Virtual Users",       12, 5, 0,    3, 0x00000041, true ),
                                         new Feature("10000 Virtual Users",      12, 5, 0,    3, 0x00000081, true ),
                                         new Feature("25000 Virtual Users",      12, 5, 0,    3, 0x00000101, true ),
                                         new Feature("Unlimited Virtual Users",  12, 5, 0,    3, 0x00000401, true ),
                                         new Feature("WebKing Server",           12, 5, 0,    3, 0x00000004, true ),
                                         new Feature("Web Service",              12, 5, 0,    3, 0x00001001, true ),
                                         new Feature("WebBox",                   12, 5, 0,    3, 0x00004000, true ),
                                         new Feature("GRT",                      12, 5, 0,    3, 0x00002001, true ),
                                         new Feature("RuleWizard Rule Creation", 12, 5, 0,    3, 0x00008001, true ),
                                         new Feature("Groupware",                12, 5, 0,    3, 0x00020001, true ),
                                         new Feature("Security",                 12, 5, 0,    3, 0x80000001, true ),

                                          new Feature(                 "WebKing", 12, 5, 1,    3, 0x00000001, true ),
                                         new Feature("WebKing 100 Virtual Users",        12, 5, 1,    3, 0x00000009, true ),
                                         new Feature("WebKing 500 Virtual Users",        12, 5, 1,    3, 0x00000011, true ),
                                         new Feature("WebKing 1000 Virtual Users",       12, 5, 1,    3, 0x00000021, true ),
                                         new Feature("WebKing 5000 Virtual Users",       12, 5, 1,    3, 0x00000041, true ),
                                         new Feature("WebKing 10000 Virtual Users",      12, 5, 1,    3, 0x00000081, true ),
                                         new Feature("WebKing 25000 Virtual Users",      12, 5, 1,    3, 0x00000101, true ),
                                         new Feature("WebKing Unlimited Virtual Users",  12, 5, 1,    3, 0x00000401, true ),
                                         new Feature("WebKing Server",           12, 5, 1,    3, 0x00000004, true ),
                                         new Feature("WebKing Web Service",              12, 5, 1,    3, 0x00001001, true ),
                                         new Feature("WebKing WebBox",                   12, 5, 1,    3, 0x00004000, true ),
                                         new Feature("WebKing GRT",                      12, 5, 1,    3, 0x00002001, true ),
                                         new Feature("WebKing RuleWizard Rule Creation", 12, 5, 1,    3, 0x00008001, true ),
                                         new Feature("WebKing Groupware",                12, 5, 1,    3, 0x00020001, true ),
                                         new Feature("WebKing Security",                 12, 5, 1,    3, 0x80000001, true ),

                                          new Feature(                 "WebKing", 12, 5, 5,    3, 0x00000001, true ),
                                         new Feature("WebKing 100 Virtual Users",        12, 5, 5,    3, 0x00000009, true ),
                                         new Feature("WebKing 500 Virtual Users",        12, 5, 5,    3, 0x00000011, true ),
                                         new Feature("WebKing 1000 Virtual Users",       12, 5, 5,    3, 0x00000021, true ),
                                         new Feature("WebKing 5000 Virtual Users",       12, 5, 5,    3, 0x00000041, true ),
                                         new Feature("WebKing 10000 Virtual Users",      12, 5, 5,    3, 0x00000081, true ),
                                         new Feature("WebKing 25000 Virtual Users",      12, 5, 5,    3, 0x00000101, true ),
                                         new Feature("WebKing Unlimited Virtual Users",  12, 5, 5,    3, 0x00000401, true ),
                                         new Feature("WebKing Server",           12, 5, 5,    3, 0x00000004, true ),
                                         new Feature("WebKing Web Service",              12, 5, 5,    3, 0x00001001, true ),
                                         new Feature("WebKing WebBox",                   12, 5, 5,    3, 0x00004000, true ),
                                         new Feature("WebKing GRT",                      12, 5, 5,    3, 0x00002001, true ),
                                         new Feature("WebKing RuleWizard Rule Creation", 12, 5, 5,    3, 0x00008001, true ),
                                         new Feature("WebKing Groupware",                12, 5, 5,    3, 0x00020001, true ),
                                         new Feature("WebKing Security",                 12, 5, 5,    3, 0x80000001, true ),

                                          new Feature(                 "WebKing", 12, 6, 0,    3, 0x00000001, true ),
                                         new Feature("WebKing 100 Virtual Users",        12, 6, 0,    3, 0x00000009, true ),
                                         new Feature("WebKing 500 Virtual Users",        12, 6, 0,    3, 0x00000011, true ),
                                         new Feature("WebKing 1000 Virtual Users",       12, 6, 0,    3, 0x00000021, true ),
                                         new Feature("WebKing 5000 Virtual Users",       12, 6, 0,    3, 0x00000041, true ),
                                         new Feature("WebKing 10000 Virtual Users",      12, 6, 0,    3, 0x00000081, true ),
                                         new Feature("WebKing 25000 Virtual Users",      12, 6, 0,    3, 0x00000101, true ),
                                         new Feature("WebKing Unlimited Virtual Users",  12, 6, 0,    3, 0x00000401, true ),
                                         new Feature("WebKing Server",           12, 6, 0,    3, 0x00000004, true ),
                                         new Feature("WebKing Web Service",              12, 6, 0,    3, 0x00001001, true ),
                                         new Feature("WebKing WebBox",                   12, 6, 0,    3, 0x00004000, true ),
                                         new Feature("WebKing GRT",                      12, 6, 0,    3, 0x00002001, true ),
                                         new Feature("WebKing RuleWizard Rule Creation", 12, 6, 0,    3, 0x00008001, true ),
                                         new Feature("WebKing Groupware",                12, 6, 0,    3, 0x00020001, true ),
                                         new Feature("WebKing Security",                 12, 6, 0,    3, 0x80000001, true ) });
      }

  //---------------------------------------------------------------------------------

    private static Collection<Feature> getJtestFeatures() {

        // Returns 186 entries. Up to the 9/5 block the sixth values are plain powers of two, such
        // as 1, 8 and 4096. In the blocks with third argument 10, every value other than the base
        // entry's 1 is a power of two plus one, for example 129 = 128 + 1, 3 = 2 + 1 and
        // -2147483647 = 0x80000001. The "parametrization" spelling at 6/0 and 7/0 and the
        // "Parameterization" spelling at 8/0 differ by a letter, so equalsIgnoreCase does not
        // treat them as one name. The final three entries pass other second arguments, 0 and
        // false.
        return Arrays.asList(
            new Feature("jtest!", 5, 4, 5, 4, 1, true),
            new Feature("jtest! Agent", 5, 4, 5, 4, 8, true),
            new Feature("jtest! Static", 5, 4, 5, 4, 4096, true),
            new Feature("jtest! Dynamic", 5, 4, 5, 4, 2, true),
            new Feature("jtest! JUnit", 5, 4, 5, 4, 4, true),
            new Feature("jtest! GRT", 5, 4, 5, 4, 32, true),
            new Feature("jtest! Demo", 5, 4, 5, 4, 32768, true),
            new Feature("jtest!", 5, 5, 0, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 5, 0, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 5, 0, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 5, 0, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 5, 0, 4, 1024, true),
            new Feature("jtest!", 5, 6, 0, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 6, 0, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 6, 0, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 6, 0, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 6, 0, 4, 1024, true),
            new Feature("jtest! Test case sniffer", 5, 6, 0, 4, 64, true),
            new Feature("jtest! Test case parametrization", 5, 6, 0, 4, 16, true),
            new Feature("jtest! Security", 5, 6, 0, 4, 8192, true),
            new Feature("jtest!", 5, 7, 0, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 7, 0, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 7, 0, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 7, 0, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 7, 0, 4, 1024, true),
            new Feature("jtest! Test case sniffer", 5, 7, 0, 4, 64, true),
            new Feature("jtest! Test case parametrization", 5, 7, 0, 4, 16, true),
            new Feature("jtest! Security", 5, 7, 0, 4, 8192, true),
            new Feature("jtest!", 5, 8, 0, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 8, 0, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 8, 0, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 8, 0, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 8, 0, 4, 1024, true),
            new Feature("jtest! Tracer", 5, 8, 0, 4, 131072, true),
            new Feature("jtest! Test Case Parameterization", 5, 8, 0, 4, 16, true),
            new Feature("jtest! Security", 5, 8, 0, 4, 8192, true),
            new Feature("jtest! BugDetective", 5, 8, 0, 4, 65536, true),
            new Feature("jtest!", 5, 9, 0, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 9, 0, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 9, 0, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 9, 0, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 9, 0, 4, 1024, true),
            new Feature("jtest! Tracer", 5, 9, 0, 4, 131072, true),
            new Feature("jtest! Security", 5, 9, 0, 4, 8192, true),
            new Feature("jtest! BugDetective", 5, 9, 0, 4, 65536, true),
            new Feature("jtest! Runtime Error Detection", 5, 9, 0, 4, 262144, true),
            new Feature("jtest! Code Review", 5, 9, 0, 4, 524288, true),
            new Feature("jtest!", 5, 9, 1, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 9, 1, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 9, 1, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 9, 1, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 9, 1, 4, 1024, true),
            new Feature("jtest! Tracer", 5, 9, 1, 4, 131072, true),
            new Feature("jtest! Security", 5, 9, 1, 4, 8192, true),
            new Feature("jtest! BugDetective", 5, 9, 1, 4, 65536, true),
            new Feature("jtest! Runtime Error Detection", 5, 9, 1, 4, 262144, true),
            new Feature("jtest! Code Review", 5, 9, 1, 4, 524288, true),
            new Feature("jtest!", 5, 9, 2, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 9, 2, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 9, 2, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 9, 2, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 9, 2, 4, 1024, true),
            new Feature("jtest! Tracer", 5, 9, 2, 4, 131072, true),
            new Feature("jtest! Security", 5, 9, 2, 4, 8192, true),
            new Feature("jtest! BugDetective", 5, 9, 2, 4, 65536, true),
            new Feature("jtest! Runtime Error Detection", 5, 9, 2, 4, 262144, true),
            new Feature("jtest! Code Review", 5, 9, 2, 4, 524288, true),
            new Feature("jtest!", 5, 9, 3, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 9, 3, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 9, 3, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 9, 3, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 9, 3, 4, 1024, true),
            new Feature("jtest! Tracer", 5, 9, 3, 4, 131072, true),
            new Feature("jtest! Security", 5, 9, 3, 4, 8192, true),
            new Feature("jtest! BugDetective", 5, 9, 3, 4, 65536, true),
            new Feature("jtest! Runtime Error Detection", 5, 9, 3, 4, 262144, true),
            new Feature("jtest! Code Review", 5, 9, 3, 4, 524288, true),

            new Feature("jtest!", 5, 9, 4, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 9, 4, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 9, 4, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 9, 4, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 9, 4, 4, 1024, true),
            new Feature("jtest! Tracer", 5, 9, 4, 4, 131072, true),
            new Feature("jtest! Security", 5, 9, 4, 4, 8192, true),
            new Feature("jtest! BugDetective", 5, 9, 4, 4, 65536, true),
            new Feature("jtest! Runtime Error Detection", 5, 9, 4, 4, 262144, true),
            new Feature("jtest! Code Review", 5, 9, 4, 4, 524288, true),
            new Feature("jtest!", 5, 9, 5, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 9, 5, 4, 128, true),
            new Feature("jtest! Unit Testing", 5, 9, 5, 4, 256, true),
            new Feature("jtest! Command Line Mode", 5, 9, 5, 4, 2048, true),
            new Feature("jtest! RuleWizard", 5, 9, 5, 4, 1024, true),
            new Feature("jtest! Tracer", 5, 9, 5, 4, 131072, true),
            new Feature("jtest! Security", 5, 9, 5, 4, 8192, true),
            new Feature("jtest! BugDetective", 5, 9, 5, 4, 65536, true),
            new Feature("jtest! Runtime Error Detection", 5, 9, 5, 4, 262144, true),
            new Feature("jtest! Code Review", 5, 9, 5, 4, 524288, true),
            new Feature("jtest!", 5, 10, 0, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 10, 0, 4, 129, true),
            new Feature("jtest! Command Line Mode", 5, 10, 0, 4, 2049, true),
            new Feature("jtest! Flow Analysis", 5, 10, 0, 4, 65537, true),
            new Feature("jtest! Automation", 5, 10, 0, 4, 1048577, true),
            new Feature("jtest!", 5, 10, 2, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 10, 2, 4, 129, true),
            new Feature("jtest! Command Line Mode", 5, 10, 2, 4, 2049, true),
            new Feature("jtest! Flow Analysis", 5, 10, 2, 4, 65537, true),
            new Feature("jtest! Automation", 5, 10, 2, 4, 1048577, true),
            new Feature("jtest! Unit Test", 5, 10, 2, 4, 257, true),
            new Feature("jtest! Coverage", 5, 10, 2, 4, 2097153, true),
            new Feature("jtest! Desktop Command Line", 5, 10, 2, 4, 4194305, true),
            new Feature("jtest!", 5, 10, 3, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 10, 3, 4, 129, true),
            new Feature("jtest! Command Line Mode", 5, 10, 3, 4, 2049, true),
            new Feature("jtest! Flow Analysis", 5, 10, 3, 4, 65537, true),
            new Feature("jtest! Automation", 5, 10, 3, 4, 1048577, true),
            new Feature("jtest! Unit Test", 5, 10, 3, 4, 257, true),
            new Feature("jtest! Coverage", 5, 10, 3, 4, 2097153, true),
            new Feature("jtest! Desktop Command Line", 5, 10, 3, 4, 4194305, true),
            new Feature("jtest! DTP Publish", 5, 10, 3, 4, 8388609, true),
            new Feature("jtest! Unit Test Bulk Creation", 5, 10, 3, 4, 16777217, true),
            new Feature("jtest! Unit Test Spring Framework", 5, 10, 3, 4, 33554433, true),
            new Feature("jtest!", 5, 10, 4, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 10, 4, 4, 129, true),
            new Feature("jtest! Command Line Mode", 5, 10, 4, 4, 2049, true),
            new Feature("jtest! Flow Analysis", 5, 10, 4, 4, 65537, true),
            new Feature("jtest! Automation", 5, 10, 4, 4, 1048577, true),
            new Feature("jtest! Unit Test", 5, 10, 4, 4, 257, true),
            new Feature("jtest! Coverage", 5, 10, 4, 4, 2097153, true),
            new Feature("jtest! Desktop Command Line", 5, 10, 4, 4, 4194305, true),
            new Feature("jtest! DTP Publish", 5, 10, 4, 4, 8388609, true),
            new Feature("jtest! Unit Test Bulk Creation", 5, 10, 4, 4, 16777217, true),
            new Feature("jtest! Unit Test Spring Framework", 5, 10, 4, 4, 33554433, true),
            new Feature("jtest! Change Based Testing", 5, 10, 4, 4, 67108865, true),
            new Feature("jtest! OWASP Rules", 5, 10, 4, 4, 134217729, true),
            new Feature("jtest! CWE Rules", 5, 10, 4, 4, 268435457, true),
            new Feature("jtest! PCI DSS Rules", 5, 10, 4, 4, 5, true),
            new Feature("jtest! Security Rules", 5, 10, 4, 4, 8193, true),
            // tiers
            new Feature("jtest! Unit Test Tier 1", 5, 10, 4, 4, 536870913, true),
            new Feature("jtest! Unit Test Tier 2", 5, 10, 4, 4, 1073741825, true),
            new Feature("jtest! Unit Test Tier 3", 5, 10, 4, 4, -2147483647, true),
            new Feature("jtest! Unit Test Tier 4", 5, 10, 4, 4, 3, true),
            new Feature("jtest!", 5, 10, 5, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 10, 5, 4, 129, true),
            new Feature("jtest! Command Line Mode", 5, 10, 5, 4, 2049, true),
            new Feature("jtest! Flow Analysis", 5, 10, 5, 4, 65537, true),
            new Feature("jtest! Automation", 5, 10, 5, 4, 1048577, true),
            new Feature("jtest! Unit Test", 5, 10, 5, 4, 257, true),
            new Feature("jtest! Coverage", 5, 10, 5, 4, 2097153, true),
            new Feature("jtest! Desktop Command Line", 5, 10, 5, 4, 4194305, true),
            new Feature("jtest! DTP Publish", 5, 10, 5, 4, 8388609, true),
            new Feature("jtest! Unit Test Bulk Creation", 5, 10, 5, 4, 16777217, true),
            new Feature("jtest! Unit Test Spring Framework", 5, 10, 5, 4, 33554433, true),
            new Feature("jtest! Change Based Testing", 5, 10, 5, 4, 67108865, true),
            new Feature("jtest! OWASP Rules", 5, 10, 5, 4, 134217729, true),
            new Feature("jtest! CWE Rules", 5, 10, 5, 4, 268435457, true),
            new Feature("jtest! PCI DSS Rules", 5, 10, 5, 4, 5, true),
            new Feature("jtest! Security Rules", 5, 10, 5, 4, 8193, true),
            // tiers
            new Feature("jtest! Unit Test Tier 1", 5, 10, 5, 4, 536870913, true),
            new Feature("jtest! Unit Test Tier 2", 5, 10, 5, 4, 1073741825, true),
            new Feature("jtest! Unit Test Tier 3", 5, 10, 5, 4, -2147483647, true),
            new Feature("jtest! Unit Test Tier 4", 5, 10, 5, 4, 3, true),
            new Feature("jtest!", 5, 10, 6, 4, 1, true),
            new Feature("jtest! Coding Standards", 5, 10, 6, 4, 129, true),
            new Feature("jtest! Command Line Mode", 5, 10, 6, 4, 2049, true),
            new Feature("jtest! Flow Analysis", 5, 10, 6, 4, 65537, true),
            new Feature("jtest! Automation", 5, 10, 6, 4, 1048577, true),
            new Feature("jtest! Unit Test", 5, 10, 6, 4, 257, true),
            new Feature("jtest! Coverage", 5, 10, 6, 4, 2097153, true),
            new Feature("jtest! Desktop Command Line", 5, 10, 6, 4, 4194305, true),
            new Feature("jtest! DTP Publish", 5, 10, 6, 4, 8388609, true),
            new Feature("jtest! Unit Test Bulk Creation", 5, 10, 6, 4, 16777217, true),
            new Feature("jtest! Unit Test Spring Framework", 5, 10, 6, 4, 33554433, true),
            new Feature("jtest! Test Impact Analysis", 5, 10, 6, 4, 67108865, true),
            new Feature("jtest! OWASP Rules", 5, 10, 6, 4, 134217729, true),
            new Feature("jtest! CWE Rules", 5, 10, 6, 4, 268435457, true),
            new Feature("jtest! PCI DSS Rules", 5, 10, 6, 4, 5, true),
            new Feature("jtest! DISA STIG Rules", 5, 10, 6, 4, 9, true),
            new Feature("jtest! Security Rules", 5, 10, 6, 4, 8193, true),
            // tiers
            new Feature("jtest! Unit Test Tier 1", 5, 10, 6, 4, 536870913, true),
            new Feature("jtest! Unit Test Tier 2", 5, 10, 6, 4, 1073741825, true),
            new Feature("jtest! Unit Test Tier 3", 5, 10, 6, 4, -2147483647, true),
            new Feature("jtest! Unit Test Tier 4", 5, 10, 6, 4, 3, true),

            new Feature("jtest! LLM Integration", 5, 10, 6, 4, 33, true),

            // CodeWizardJava
            new Feature( "CodeWizardJava", 6, 1, 1, 4, 0, false),
            new Feature( "CodeWizardJava", 6, 1, 2, 4, 0, false),
            // PerlWizard
            new Feature( "PerlWizard", 29, 1, 0, 4, 0, false));

    }

    /**
     * Three entries in one list. Two share a name and differ only in the third argument; the third
     * has its own name. All pass 0 as the sixth argument and false as the last. The shared name
     * uses 30 and 8 as second and fifth arguments, the other 31 and 9.
     */
    private static Collection<Feature> getLicenseServerFeatures() {
        return Arrays.asList(new Feature("LicenseServer", 30, 1, 0, 8, 0, false),
                new Feature("LicenseServer", 30, 2, 0, 8, 0, false), new Feature("iidecode", 31, 0, 0, 9, 0, false));
    }

  //---------------------------------------------------------------------------------

  /**
   * SOAPtest / SOAtest license features, grouped by product version.
   */
  private static Collection<Feature> getSOAPTestFeatures()
  {
    return Arrays.asList(new Feature[] { new Feature( "SOAPtest", 32, 1, 0, 10, 1, true ),
                                         new Feature( "100 Virtual Users", 32, 1, 0, 10, 8, true ),
                                         new Feature( "500 Virtual Users", 32, 1, 0, 10, 16, true ),
                                         new Feature( "1000 Virtual Users", 32, 1, 0, 10, 32, true ),
                                         new Feature( "5000 Virtual Users", 32, 1, 0, 10, 64, true ),
                                         new Feature( "10000 Virtual Users", 32, 1, 0, 10, 128, true ),
                                         new Feature( "25000 Virtual Users", 32, 1, 0, 10, 256, true ),
                                         new Feature( "Unlimited Virtual Users", 32, 1, 0, 10, 1024, true ),
                                         new Feature( "SOAPtest Server", 32, 1, 0, 10, 4, true ),
                                         new Feature( "SOAPtest", 32, 2, 0, 10, 1, true ),
                                         new Feature( "100 Virtual Users", 32, 2, 0, 10, 8, true ),
                                         new Feature( "500 Virtual Users", 32, 2, 0, 10, 16, true ),
                                         new Feature( "1000 Virtual Users", 32, 2, 0, 10, 32, true ),
                                         new Feature( "5000 Virtual Users", 32, 2, 0, 10, 64, true ),
                                         new Feature( "10000 Virtual Users", 32, 2, 0, 10, 128, true ),
                                         new Feature( "25000 Virtual Users", 32, 2, 0, 10, 256, true ),
                                         new Feature( "Unlimited Virtual Users", 32, 2, 0, 10, 1024, true ),
                                         new Feature( "SOAPtest Server", 32, 2, 0, 10, 4, true ),
                                         new Feature( "Web Service", 32, 2, 0, 10, 4096, true ),
                                         new Feature( "GRT", 32, 2, 0, 10, 8192, true ),
                                         new Feature( "RuleWizard Rule Creation", 32, 2, 0, 10, 32768, true ),
                                         new Feature( "SOAPBox", 32, 2, 0, 10, 65536, true ),
                                         new Feature( "Groupware", 32, 2, 0, 10, 131072, true ),
                                         new Feature( "SOAPtest", 32, 2, 1, 10, 1, true ),
                                         new Feature( "100 Virtual Users", 32, 2, 1, 10, 8, true ),
                                         new Feature( "500 Virtual Users", 32, 2, 1, 10, 16, true ),
                                         new Feature( "1000 Virtual Users", 32, 2, 1, 10, 32, true ),
                                         new Feature( "5000 Virtual Users", 32, 2, 1, 10, 64, true ),
                                         new Feature( "10000 Virtual Users", 32, 2, 1, 10, 128, true ),
                                         new Feature( "25000 Virtual Users", 32, 2, 1, 10, 256, true ),
                                         new Feature( "Unlimited Virtual Users", 32, 2, 1, 10, 1024, true ),
                                         new Feature( "SOAPtest Server", 32, 2, 1, 10, 4, true ),
                                         new Feature( "Web Service", 32, 2, 1, 10, 4096, true ),
                                         new Feature( "GRT", 32, 2, 1, 10, 8192, true ),
                                         new Feature( "RuleWizard Rule Creation", 32, 2, 1, 10, 32768, true ),
                                         new Feature( "SOAPBox", 32, 2, 1, 10, 65536, true ),
                                         new Feature( "Groupware", 32, 2, 1, 10, 131072, true ),
                                         new Feature( "SOAPtest", 32, 2, 5, 10, 1, true ),
                                         new Feature( "100 Virtual Users", 32, 2, 5, 10, 8, true ),
                                         new Feature( "500 Virtual Users", 32, 2, 5, 10, 16, true ),
                                         new Feature( "1000 Virtual Users", 32, 2, 5, 10, 32, true ),
                                         new Feature( "5000 Virtual Users", 32, 2, 5, 10, 64, true ),
                                         new Feature( "10000 Virtual Users", 32, 2, 5, 10, 128, true ),
                                         new Feature( "25000 Virtual Users", 32, 2, 5, 10, 256, true ),
                                         new Feature( "Unlimited Virtual Users", 32, 2, 5, 10, 1024, true ),
                                         new Feature( "SOAPtest Server", 32, 2, 5, 10, 4, true ),
                                         new Feature( "Web Service", 32, 2, 5, 10, 4096, true ),
                                         new Feature( "GRT", 32, 2, 5, 10, 8192, true ),
                                         new Feature( "RuleWizard Rule Creation", 32, 2, 5, 10, 32768, true ),
                                         new Feature( "SOAPBox", 32, 2, 5, 10, 65536, true ),
                                         new Feature( "Groupware", 32, 2, 5, 10, 131072, true ),
                                         new Feature( "SOAPtest", 32, 2, 6, 10, 1, true ),
                                         new Feature( "100 Virtual Users", 32, 2, 6, 10, 8, true ),
                                         new Feature( "200 Virtual Users", 32, 2, 6, 10, 262144, true ),
                                         new Feature( "300 Virtual Users", 32, 2, 6, 10, 524288, true ),
                                         new Feature( "400 Virtual Users", 32, 2, 6, 10, 1048576, true ),
                                         new Feature( "500 Virtual Users", 32, 2, 6, 10, 16, true ),
                                         new Feature( "600 Virtual Users", 32, 2, 6, 10, 2097152, true ),
                                         new Feature( "700 Virtual Users", 32, 2, 6, 10, 4194304, true ),
                                         new Feature( "800 Virtual Users", 32, 2, 6, 10, 8388608, true ),
                                         new Feature( "900 Virtual Users", 32, 2, 6, 10, 16777216, true ),
                                         new Feature( "1000 Virtual Users", 32, 2, 6, 10, 32, true ),
                                         new Feature( "1500 Virtual Users", 32, 2, 6, 10, 33554432, true ),
                                         new Feature( "2000 Virtual Users", 32, 2, 6, 10, 67108864, true ),
                                         new Feature( "2500 Virtual Users", 32, 2, 6, 10, 134217728, true ),
                                         new Feature( "3000 Virtual Users", 32, 2, 6, 10, 268435456, true ),
                                         new Feature( "4000 Virtual Users", 32, 2, 6, 10, 536870912, true ),
                                         new Feature( "5000 Virtual Users", 32, 2, 6, 10, 64, true ),
                                         new Feature( "Unlimited Virtual Users", 32, 2, 6, 10, 1024, true ),
                                         new Feature( "SOAPtest Server", 32, 2, 6, 10, 4, true ),
                                         new Feature( "Web Service", 32, 2, 6, 10, 4096, true ),
                                         new Feature( "GRT", 32, 2, 6, 10, 8192, true ),
                                         new Feature( "RuleWizard Rule Creation", 32, 2, 6, 10, 32768, true ),
                                         new Feature( "SOAPBox", 32, 2, 6, 10, 65536, true ),
                                         new Feature( "Groupware", 32, 2, 6, 10, 131072, true ),
                                         new Feature( "TCM", 32, 2, 6, 10, 1073741824, true ),
                                         new Feature( "SOAPtest", 32, 3, 0, 10, 1, true ),
                                         new Feature( "100 Virtual Users", 32, 3, 0, 10, 8, true ),
                                         new Feature( "200 Virtual Users", 32, 3, 0, 10, 262144, true ),
                                         new Feature( "300 Virtual Users", 32, 3, 0, 10, 524288, true ),
                                         new Feature( "400 Virtual Users", 32, 3, 0, 10, 1048576, true ),
                                         new Feature( "500 Virtual Users", 32, 3, 0, 10, 16, true ),
                                         new Feature( "600 Virtual Users", 32, 3, 0, 10, 2097152, true ),
                                         new Feature( "700 Virtual Users", 32, 3, 0, 10, 4194304, true ),
                                         new Feature( "800 Virtual Users", 32, 3, 0, 10, 8388608, true ),
                                         new Feature( "900 Virtual Users", 32, 3, 0, 10, 16777216, true ),
                                         new Feature( "1000 Virtual Users", 32, 3, 0, 10, 32, true ),
                                         new Feature( "1500 Virtual Users", 32, 3, 0, 10, 33554432, true ),
                                         new Feature( "2000 Virtual Users", 32, 3, 0, 10, 67108864, true ),
                                         new Feature( "2500 Virtual Users", 32, 3, 0, 10, 134217728, true ),
                                         new Feature( "3000 Virtual Users", 32, 3, 0, 10, 268435456, true ),
                                         new Feature( "4000 Virtual Users", 32, 3, 0, 10, 536870912, true ),
                                         new Feature( "5000 Virtual Users", 32, 3, 0, 10, 64, true ),
                                         new Feature( "Unlimited Virtual Users", 32, 3, 0, 10, 1024, true ),
                                         new Feature( "SOAPtest Server", 32, 3, 0, 10, 4, true ),
                                         new Feature( "Web Service", 32, 3, 0, 10, 4096, true ),
                                         new Feature( "GRT", 32, 3, 0, 10, 8192, true ),
                                         new Feature( "RuleWizard Rule Creation", 32, 3, 0, 10, 32768, true ),
                                         new Feature( "SOAPBox", 32, 3, 0, 10, 65536, true ),
                                         new Feature( "Groupware", 32, 3, 0, 10, 131072, true ),
                                         new Feature( "TCM", 32, 3, 0, 10, 1073741824, true ),
                                         new Feature( "SOAPtest", 32, 4, 0, 10, 1, true ),
                                         new Feature( "SOAPtest 100 Virtual Users", 32, 4, 0, 10, 8, true ),
                                         new Feature( "SOAPtest 200 Virtual Users", 32, 4, 0, 10, 262144, true ),
                                         new Feature( "SOAPtest 300 Virtual Users", 32, 4, 0, 10, 524288, true ),
                                         new Feature( "SOAPtest 400 Virtual Users", 32, 4, 0, 10, 1048576, true ),
                                         new Feature( "SOAPtest 500 Virtual Users", 32, 4, 0, 10, 16, true ),
                                         new Feature( "SOAPtest 600 Virtual Users", 32, 4, 0, 10, 2097152, true ),
                                         new Feature( "SOAPtest 700 Virtual Users", 32, 4, 0, 10, 4194304, true ),
                                         new Feature( "SOAPtest 800 Virtual Users", 32, 4, 0, 10, 8388608, true ),
                                         new Feature( "SOAPtest 900 Virtual Users", 32, 4, 0, 10, 16777216, true ),
                                         new Feature( "SOAPtest 1000 Virtual Users", 32, 4, 0, 10, 32, true ),
                                         new Feature( "SOAPtest 1500 Virtual Users", 32, 4, 0, 10, 33554432, true ),
                                         new Feature( "SOAPtest 2000 Virtual Users", 32, 4, 0, 10, 67108864, true ),
                                         new Feature( "SOAPtest 2500 Virtual Users", 32, 4, 0, 10, 134217728, true ),
                                         new Feature( "SOAPtest 3000 Virtual Users", 32, 4, 0, 10, 268435456, true ),
                                         new Feature( "SOAPtest 4000 Virtual Users", 32, 4, 0, 10, 536870912, true ),
                                         new Feature( "SOAPtest 5000 Virtual Users", 32, 4, 0, 10, 64, true ),
                                         new Feature( "SOAPtest Unlimited Virtual Users", 32, 4, 0, 10, 1024, true ),
                                         new Feature( "SOAPtest Server", 32, 4, 0, 10, 4, true ),
                                         new Feature( "SOAPtest Web Service", 32, 4, 0, 10, 4096, true ),
                                         new Feature( "SOAPtest GRT", 32, 4, 0, 10, 8192, true ),
                                         new Feature( "SOAPtest RuleWizard Rule Creation", 32, 4, 0, 10, 32768, true ),
                                         new Feature( "SOAPtest SOAPBox", 32, 4, 0, 10, 65536, true ),
                                         new Feature( "SOAPtest Groupware", 32, 4, 0, 10, 131072, true ),
                                         new Feature( "SOAPtest TCM", 32, 4, 0, 10, 1073741824, true ),
                                         new Feature( "SOAPtest Security", 32, 4, 0, 10, -2147483648, true ),
                                         new Feature( "SOATest", 44, 4, 1, 18, 1, true ),
                                         new Feature( "SOATest 100 Virtual Users", 44, 4, 1, 18, 8, true ),
                                         new Feature( "SOATest 200 Virtual Users", 44, 4, 1, 18, 262144, true ),
                                         new Feature( "SOATest 300 Virtual Users", 44, 4, 1, 18, 524288, true ),
                                         new Feature( "SOATest 400 Virtual Users", 44, 4, 1, 18, 1048576, true ),
                                         new Feature( "SOATest 500 Virtual Users", 44, 4, 1, 18, 16, true ),
                                         new Feature( "SOATest 600 Virtual Users", 44, 4, 1, 18, 2097152, true ),
                                         new Feature( "SOATest 700 Virtual Users", 44, 4, 1, 18, 4194304, true ),
                                         new Feature( "SOATest 800 Virtual Users", 44, 4, 1, 18, 8388608, true ),
                                         new Feature( "SOATest 900 Virtual Users", 44, 4, 1, 18, 16777216, true ),
                                         new Feature( "SOATest 1000 Virtual Users", 44, 4, 1, 18, 32, true ),
                                         new Feature( "SOATest 1500 Virtual Users", 44, 4, 1, 18, 33554432, true ),
                                         new Feature( "SOATest 2000 Virtual Users", 44, 4, 1, 18, 67108864, true ),
                                         new Feature( "SOATest 2500 Virtual Users", 44, 4, 1, 18, 134217728, true ),
                                         new Feature( "SOATest 3000 Virtual Users", 44, 4, 1, 18, 268435456, true ),
                                         new Feature( "SOATest 4000 Virtual Users", 44, 4, 1, 18, 536870912, true ),
                                         new Feature( "SOATest 5000 Virtual Users", 44, 4, 1, 18, 64, true ),
                                         new Feature( "SOATest Unlimited Virtual Users", 44, 4, 1, 18, 1024, true ),
                                         new Feature( "SOATest Server", 44, 4, 1, 18, 4, true ),
                                         new Feature( "SOATest Web Service", 44, 4, 1, 18, 4096, true ),
                                         new Feature( "SOATest GRT", 44, 4, 1, 18, 8192, true ),
                                         new Feature( "SOATest RuleWizard Rule Creation", 44, 4, 1, 18, 32768, true ),
                                         new Feature( "SOATest SOAPBox", 44, 4, 1, 18, 65536, true ),
                                         new Feature( "SOATest Groupware", 44, 4, 1, 18, 131072, true ),
                                         new Feature( "SOATest TCM", 44, 4, 1, 18, 1073741824, true ),
                                         new Feature( "SOATest Security", 44, 4, 1, 18, -2147483648, true ),
                                         new Feature( "SOAtest", 45, 4, 5, 19, 1, true ),
                                         new Feature( "SOAtest 100 Virtual Users", 45, 4, 5, 19, 8, true ),
                                         new Feature( "SOAtest 200 Virtual Users", 45, 4, 5, 19, 262144, true ),
                                         new Feature( "SOAtest 300 Virtual Users", 45, 4, 5, 19, 524288, true ),
                                         new Feature( "SOAtest 400 Virtual Users", 45, 4, 5, 19, 1048576, true ),
                                         new Feature( "SOAtest 500 Virtual Users", 45, 4, 5, 19, 16, true ),
                                         new Feature( "SOAtest 600 Virtual Users", 45, 4, 5, 19, 2097152, true ),
                                         new Feature( "SOAtest 700 Virtual Users", 45, 4, 5, 19, 4194304, true ),
                                         new Feature( "SOAtest 800 Virtual Users", 45, 4, 5, 19, 8388608, true ),
                                         new Feature( "SOAtest 900 Virtual Users", 45, 4, 5, 19, 16777216, true ),
                                         new Feature( "SOAtest 1000 Virtual Users", 45, 4, 5, 19, 32, true ),
                                         new Feature( "SOAtest 1500 Virtual Users", 45, 4, 5, 19, 33554432, true ),
                                         new Feature( "SOAtest 2000 Virtual Users", 45, 4, 5, 19, 67108864, true ),
                                         new Feature( "SOAtest 2500 Virtual Users", 45, 4, 5, 19, 134217728, true ),
                                         new Feature( "SOAtest 3000 Virtual Users", 45, 4, 5, 19, 268435456, true ),
                                         new Feature( "SOAtest 4000 Virtual Users", 45, 4, 5, 19, 536870912, true ),
                                         new Feature( "SOAtest 5000 Virtual Users", 45, 4, 5, 19, 64, true ),
                                         new Feature( "SOAtest Unlimited Virtual Users", 45, 4, 5, 19, 1024, true ),
                                         new Feature( "SOAtest Server", 45, 4, 5, 19, 4, true ),
                                         new Feature( "SOAtest Web Service", 45, 4, 5, 19, 4096, true ),
                                         new Feature( "SOAtest GRT", 45, 4, 5, 19, 8192, true ),
                                         new Feature( "SOAtest RuleWizard Rule Creation", 45, 4, 5, 19, 32768, true ),
                                         new Feature( "SOAtest SOAPBox", 45, 4, 5, 19, 65536, true ),
                                         new Feature( "SOAtest Groupware", 45, 4, 5, 19, 131072, true ),
                                         new Feature( "SOAtest TCM", 45, 4, 5, 19, 1073741824, true ),
                                         new Feature( "SOAtest Security", 45, 4, 5, 19, -2147483648, true ),
                                         new Feature( "SOAtest", 45, 5, 0, 19, 1, true ),
                                         new Feature( "SOAtest 100 Virtual Users", 45, 5, 0, 19, 8, true ),
                                         new Feature( "SOAtest 200 Virtual Users", 45, 5, 0, 19, 262144, true ),
                                         new Feature( "SOAtest 300 Virtual Users", 45, 5, 0, 19, 524288, true ),
                                         new Feature( "SOAtest 400 Virtual Users", 45, 5, 0, 19, 1048576, true ),
                                         new Feature( "SOAtest 500 Virtual Users", 45, 5, 0, 19, 16, true ),
                                         new Feature( "SOAtest 600 Virtual Users", 45, 5, 0, 19, 2097152, true ),
                                         new Feature( "SOAtest 700 Virtual Users", 45, 5, 0, 19, 4194304, true ),
                                         new Feature( "SOAtest 800 Virtual Users", 45, 5, 0, 19, 8388608, true ),
                                         new Feature( "SOAtest 900 Virtual Users", 45, 5, 0, 19, 16777216, true ),
                                         new Feature( "SOAtest 1000 Virtual Users", 45, 5, 0, 19, 32, true ),
                                         new Feature( "SOAtest 1500 Virtual Users", 45, 5, 0, 19, 33554432, true ),
                                         new Feature( "SOAtest 2000 Virtual Users", 45, 5, 0, 19, 67108864, true ),
                                         new Feature( "SOAtest 2500 Virtual Users", 45, 5, 0, 19, 134217728, true ),
                                         new Feature( "SOAtest 3000 Virtual Users", 45, 5, 0, 19, 268435456, true ),
                                         new Feature( "SOAtest 4000 Virtual Users", 45, 5, 0, 19, 536870912, true ),
                                         new Feature( "SOAtest 5000 Virtual Users", 45, 5, 0, 19, 64, true ),
                                         new Feature( "SOAtest Unlimited Virtual Users", 45, 5, 0, 19, 1024, true ),
                                         new Feature( "SOAtest Server", 45, 5, 0, 19, 4, true ),
                                         new Feature( "SOAtest Web Service", 45, 5, 0, 19, 4096, true ),
                                         new Feature( "SOAtest GRT", 45, 5, 0, 19, 8192, true ),
                                         new Feature( "SOAtest RuleWizard Rule Creation", 45, 5, 0, 19, 32768, true ),
                                         new Feature( "SOAtest SOAPBox", 45, 5, 0, 19, 65536, true ),
                                         new Feature( "SOAtest Groupware", 45, 5, 0, 19, 131072, true ),
                                         new Feature( "SOAtest TCM", 45, 5, 0, 19, 1073741824, true ),
                                         new Feature( "SOAtest Security", 45, 5, 0, 19, -2147483648, true ) } );
  }

  //---------------------------------------------------------------------------------

// Builds the collection of load test features, one entry per virtual user tier.
  private static Collection<Feature> getLoadTestFeatures() {
    // Returns 13 blocks of 22 entries: the base name, 20 sized tiers and an unlimited tier. Values
    // are single bits: 0x1 for the base, 0x2 through 0x100 for the first eight tiers, then 0x400
    // upward from the ninth, leaving 0x200 unused. The unlimited tier uses Integer.MIN_VALUE,
    // where only bit 31 is set. Blocks exist for 6/0, for 9/0 to 9/10 without 9/3, and for 10/5
    // and 10/6; no other pair is built.
    return Arrays.asList(new Feature[]{
      new Feature("LoadTest", 47, 6, 0, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 6, 0, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 6, 0, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 6, 0, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 6, 0, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 6, 0, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 6, 0, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 6, 0, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 6, 0, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 6, 0, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 6, 0, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 6, 0, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 6, 0, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 6, 0, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 6, 0, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 6, 0, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 6, 0, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 6, 0, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 6, 0, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 6, 0, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 6, 0, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 6, 0, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 0, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 0, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 0, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 0, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 0, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 0, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 0, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 0, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 0, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 0, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 0, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 0, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 0, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 0, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 0, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 0, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 0, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 0, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 0, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 0, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 0, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 0, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 1, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 1, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 1, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 1, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 1, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 1, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 1, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 1, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 1, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 1, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 1, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 1, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 1, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 1, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 1, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 1, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 1, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 1, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 1, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 1, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 1, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 1, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 2, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 2, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 2, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 2, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 2, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 2, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 2, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 2, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 2, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 2, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 2, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 2, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 2, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 2, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 2, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 2, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 2, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 2, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 2, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 2, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 2, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 2, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 4, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 4, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 4, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 4, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 4, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 4, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 4, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 4, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 4, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 4, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 4, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 4, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 4, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 4, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 4, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 4, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 4, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 4, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 4, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 4, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 4, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 4, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 5, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 5, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 5, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 5, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 5, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 5, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 5, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 5, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 5, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 5, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 5, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 5, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 5, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 5, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 5, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 5, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 5, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 5, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 5, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 5, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 5, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 5, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 6, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 6, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 6, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 6, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 6, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 6, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 6, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 6, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 6, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 6, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 6, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 6, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 6, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 6, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 6, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 6, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 6, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 6, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 6, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 6, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 6, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 6, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 7, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 7, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 7, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 7, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 7, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 7, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 7, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 7, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 7, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 7, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 7, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 7, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 7, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 7, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 7, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 7, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 7, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 7, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 7, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 7, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 7, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 7, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 8, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 8, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 8, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 8, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 8, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 8, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 8, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 8, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 8, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 8, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 8, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 8, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 8, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 8, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 8, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 8, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 8, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 8, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 8, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 8, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 8, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 8, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 9, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 9, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 9, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 9, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 9, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 9, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 9, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 9, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 9, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 9, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 9, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 9, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 9, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 9, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 9, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 9, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 9, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 9, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 9, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 9, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 9, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 9, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 9, 10, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 9, 10, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 9, 10, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 9, 10, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 9, 10, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 9, 10, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 9, 10, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 9, 10, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 9, 10, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 9, 10, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 9, 10, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 9, 10, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 9, 10, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 9, 10, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 9, 10, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 9, 10, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 9, 10, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 9, 10, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 9, 10, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 9, 10, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 9, 10, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 9, 10, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 10, 5, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 10, 5, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 10, 5, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 10, 5, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 10, 5, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 10, 5, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 10, 5, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 10, 5, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 10, 5, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 10, 5, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 10, 5, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 10, 5, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 10, 5, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 10, 5, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 10, 5, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 10, 5, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 10, 5, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 10, 5, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 10, 5, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 10, 5, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 10, 5, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 10, 5, 21, Integer.MIN_VALUE, true),
      new Feature("LoadTest", 47, 10, 6, 21, 0x00000001, true),
      new Feature("LoadTest 100 Virtual Users", 47, 10, 6, 21, 0x00000002, true),
      new Feature("LoadTest 200 Virtual Users", 47, 10, 6, 21, 0x00000004, true),
      new Feature("LoadTest 300 Virtual Users", 47, 10, 6, 21, 0x00000008, true),
      new Feature("LoadTest 400 Virtual Users", 47, 10, 6, 21, 0x00000010, true),
      new Feature("LoadTest 500 Virtual Users", 47, 10, 6, 21, 0x00000020, true),
      new Feature("LoadTest 600 Virtual Users", 47, 10, 6, 21, 0x00000040, true),
      new Feature("LoadTest 700 Virtual Users", 47, 10, 6, 21, 0x00000080, true),
      new Feature("LoadTest 800 Virtual Users", 47, 10, 6, 21, 0x00000100, true),
      new Feature("LoadTest 900 Virtual Users", 47, 10, 6, 21, 0x00000400, true),
      new Feature("LoadTest 1000 Virtual Users", 47, 10, 6, 21, 0x00000800, true),
      new Feature("LoadTest 1500 Virtual Users", 47, 10, 6, 21, 0x00001000, true),
      new Feature("LoadTest 2000 Virtual Users", 47, 10, 6, 21, 0x00002000, true),
      new Feature("LoadTest 2500 Virtual Users", 47, 10, 6, 21, 0x00004000, true),
      new Feature("LoadTest 3000 Virtual Users", 47, 10, 6, 21, 0x00008000, true),
      new Feature("LoadTest 4000 Virtual Users", 47, 10, 6, 21, 0x00010000, true),
      new Feature("LoadTest 5000 Virtual Users", 47, 10, 6, 21, 0x00020000, true),
      new Feature("LoadTest 10000 Virtual Users", 47, 10, 6, 21, 0x00040000, true),
      new Feature("LoadTest 25000 Virtual Users", 47, 10, 6, 21, 0x00080000, true),
      new Feature("LoadTest 50000 Virtual Users", 47, 10, 6, 21, 0x00100000, true),
      new Feature("LoadTest 100000 Virtual Users", 47, 10, 6, 21, 0x00200000, true),
      new Feature("LoadTest Unlimited Virtual Users", 47, 10, 6, 21, Integer.MIN_VALUE, true)});
  }

  //---------------------------------------------------------------------------------

   private static Collection<Feature> getWebTestFeatures() {
      // Built imperatively. The loops fill an ArrayList and pass their index i as the fourth
      // argument, so one set of add calls yields a block for each value of i. The extra braces
      // only open an inner scope. In total the loops add 6 + 100 + 26 + 2 = 134 entries.
      Collection<Feature> webtestFeatures = new ArrayList<Feature>();
      {
         // SOAtest Features
         for( int i = 0; i <= 0; i++ ) {
            // The enclosing loop runs exactly once, with i = 0, so these six adds form a single
            // block with third argument 6 and fourth argument 0. The hex second and fifth
            // arguments, 0x30 = 48 and 0x16 = 22, are the same for every entry in this method.
            webtestFeatures.add( new Feature( "SOAtest", 0x30, 6, i, 0x16, 0x1, true ) );
            webtestFeatures.add( new Feature( "SOAtest RuleWizard", 0x30, 6, i, 0x16, 0x2, true ) );
            webtestFeatures.add( new Feature( "SOAtest Command Line", 0x30, 6, i, 0x16, 0x4, true ) );
            webtestFeatures.add( new Feature( "SOAtest SOA", 0x30, 6, i, 0x16, 0x8, true ) );
            // 0x10 is the highest of the five bits that every block in this method gives to its
            // first five names.
            webtestFeatures.add( new Feature( "SOAtest Web", 0x30, 6, i, 0x16, 0x10, true ) );
            // This name holds bit 0x20 here. The next loop keeps the name for 0x20 only while i is
            // below 8.
            webtestFeatures.add( new Feature( "SOAtest Web Service Enabled", 0x30, 6, i, 0x16, 0x20, true ) );
         }
         // Covers i = 0 through 10 with third argument 9. With 3 skipped, ten iterations run. They
         // add 7 entries for i = 0, 9 for i = 1, 10 each for i = 2 and 4 through 9, and 14 for i =
         // 10: 7 + 9 + 70 + 14 = 100.
         for( int i = 0; i <= 10; i++ ) {
            // Jumps straight to i = 4 before any add runs, so the third-argument-9 blocks have a
            // gap at fourth argument 3.
            if( i == 3 ) {
               continue; // 9.3 has no entries
            }
            // The first five names get the same bits, 0x1 through 0x10, as in the third-argument-6
            // block, so each name keeps its bit from block to block.
            webtestFeatures.add( new Feature( "SOAtest", 0x30, 9, i, 0x16, 0x1, true ) );
            webtestFeatures.add( new Feature( "SOAtest RuleWizard", 0x30, 9, i, 0x16, 0x2, true ) );
            webtestFeatures.add( new Feature( "SOAtest Command Line", 0x30, 9, i, 0x16, 0x4, true ) );
            webtestFeatures.add( new Feature( "SOAtest SOA", 0x30, 9, i, 0x16, 0x8, true ) );
            webtestFeatures.add( new Feature( "SOAtest Web", 0x30, 9, i, 0x16, 0x10, true ) );
            // Bit 0x20 is added in every iteration, but under one of two names depending on i. A
            // lookup that pairs either name with the other range of fourth arguments finds no
            // entry from this loop.
            if( i >= 8 ) {
               // Taken for i = 8, 9 and 10. The third-argument-10 loop below uses only this
               // spelling.
               webtestFeatures.add( new Feature( "SOAtest Server API Enabled", 0x30, 9, i, 0x16, 0x20, true ) );
            } else {
               // Taken for i = 0, 1, 2 and 4 to 7. It is the same spelling the first loop used
               // with third argument 6.
               webtestFeatures.add( new Feature( "SOAtest Web Service Enabled", 0x30, 9, i, 0x16, 0x20, true ) );
            }
            // Bit 0x40 is added in every iteration of this loop but in neither of the other two
            // full loops, so it exists only with third argument 9.
            webtestFeatures.add( new Feature( "SOAtest Jtest Connect", 0x30, 9, i, 0x16, 0x40, true ) );
            // From i = 1 on, two names take bits 0x80 and 0x100. Like 0x40, they are absent from
            // the third-argument-10 blocks.
            if( i >= 1 ) {
               webtestFeatures.add( new Feature( "SOAtest Stub Desktop", 0x30, 9, i, 0x16, 0x80, true ) );
               webtestFeatures.add( new Feature( "SOAtest Stub Server", 0x30, 9, i, 0x16, 0x100, true ) );
            }
            // From i = 2 on, this name takes 0x400; 0x200 is not used anywhere in this method. i =
            // 1 is the only iteration that has the 0x80 and 0x100 names but not this one.
            if( i >= 2 ) {
               webtestFeatures.add( new Feature( "SOAtest Message Packs", 0x30, 9, i, 0x16, 0x400, true ) );
            }
            // Only i = 10 reaches this branch. It adds four names on bits 0x800, 0x1000, 0x2000
            // and 0x4000, so no two of them share a bit, which makes 14 entries for that
            // iteration.
            if( i >= 10 ) {
               webtestFeatures.add( new Feature( "SOAtest Advanced Test Generation Desktop", 0x30, 9, i, 0x16, 0x800,
                     true ) );
               webtestFeatures.add( new Feature( "SOAtest Advanced Test Generation 5 Users", 0x30, 9, i, 0x16, 0x1000,
                     true ) );
               webtestFeatures.add( new Feature( "SOAtest Advanced Test Generation 25 Users", 0x30, 9, i, 0x16, 0x2000,
                     true ) );
               webtestFeatures.add( new Feature( "SOAtest Advanced Test Generation 100 Users", 0x30, 9, i, 0x16, 0x4000,
                     true ) );
            }
         }
         // Covers i = 5 and 6 with third argument 10, 13 adds per iteration and 26 in all. The
         // 0x20 name never switches here, and the 0x40, 0x80 and 0x100 names never appear. Two new
         // bits, 0x8000 and 0x10000, are added.
         for( int i = 5; i <= 6; i++ ) {
            // The same five leading names and bits as the other loops.
            webtestFeatures.add( new Feature( "SOAtest", 0x30, 10, i, 0x16, 0x1, true ) );
            webtestFeatures.add( new Feature( "SOAtest RuleWizard", 0x30, 10, i, 0x16, 0x2, true ) );
            webtestFeatures.add( new Feature( "SOAtest Command Line", 0x30, 10, i, 0x16, 0x4, true ) );
            webtestFeatures.add( new Feature( "SOAtest SOA", 0x30, 10, i, 0x16, 0x8, true ) );
            webtestFeatures.add( new Feature( "SOAtest Web", 0x30, 10, i, 0x16, 0x10, true ) );
            // Unlike the previous loop, which switches names at i = 8, this loop always uses this
            // name for 0x20.
            webtestFeatures.add( new Feature( "SOAtest Server API Enabled", 0x30, 10, i, 0x16, 0x20, true ) );
            webtestFeatures.add( new Feature( "SOAtest Message Packs", 0x30, 10, i, 0x16, 0x400, true ) );
            webtestFeatures.add( new Feature( "SOAtest Advanced Test Generation Desktop", 0x30, 10, i, 0x16, 0x800,
                  true ) );
            webtestFeatures.add( new Feature( "SOAtest Advanced Test Generation 5 Users", 0x30, 10, i, 0x16, 0x1000,
                  true ) );
            webtestFeatures.add( new Feature( "SOAtest Advanced Test Generation 25 Users", 0x30, 10, i, 0x16, 0x2000,
                  true ) );
            webtestFeatures.add( new Feature( "SOAtest Advanced Test Generation 100 Users", 0x30, 10, i, 0x16, 0x4000,
                  true ) );
            // Bits 0x8000 and 0x10000 appear only in the 10/5 and 10/6 blocks built by this loop.
            webtestFeatures.add( new Feature( "SOAtest Requirements Traceability", 0x30, 10, i, 0x16, 0x8000,
                  true ) );
            webtestFeatures.add( new Feature( "SOAtest API Security Testing", 0x30, 10, i, 0x16, 0x10000,
                  true ) );
         }
         // Runs once, with i = 6, and adds bits 0x20000 and 0x40000 to the 10/6 block that the
         // previous loop filled. That block ends with 15 entries and the 10/5 block with 13.
         for( int i = 6; i <= 6; i++ ) {
            webtestFeatures.add( new Feature( "SOAtest Extension Framework", 0x30, 10, i, 0x16, 0x20000,
                  true ) );
            webtestFeatures.add( new Feature( "SOAtest LLM Integration", 0x30, 10, i, 0x16, 0x40000,
                  true ) );
         }
      }
      // Returns the ArrayList itself; the initializer only reads it through addAll.
      return webtestFeatures;
   }

   // JContract Features
   private static Collection<Feature> getJContractFeatures() {
      // Builds four entries with one name, each passing 0x0 as the sixth argument and false, and
      // differing only in the fourth argument.
      Collection<Feature> jcontractFeatures = new ArrayList<Feature>();
      {
         // Produces fourth arguments 0, 1 and 2. The second and fifth arguments stay at 0x21 (33)
         // and 0xb (11).
         for( int i = 0; i <= 2; i++ ) {
            jcontractFeatures.add( new Feature( "JContract", 0x21, 1, i, 0xb, 0x0, false ) );
         }
         // Adds fourth argument 5 outside the loop, so no entry here has fourth argument 3 or 4.
         jcontractFeatures.add( new Feature( "JContract", 0x21, 1, 5, 0xb, 0x0, false ) );
      }
      return jcontractFeatures;
   }

   // DataRecon Features
   private static Collection<Feature> getDataReconFeatures() {
      // Builds 30 entries with third argument 1, from three loops that each run once, for fourth
      // arguments 0, 2 and 3. Each body hard-codes its own adds, so the three blocks differ in
      // size and content: 2, 12 and 16 entries.
      Collection<Feature> dataReconFeatures = new ArrayList<Feature>();
      {
         // Runs once with i = 0, giving the 1/0 block its only two entries.
         for( int i = 0; i <= 0; i++ ) {
            dataReconFeatures.add( new Feature( "DataRecon", 0x22, 1, i, 0x0c, 0x1, true ) );
            // Here this name uses 0x2, without the 0x1 bit that the same name carries as 0x3 in
            // the later blocks.
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor", 0x22, 1, i, 0x0c, 0x2, true ) );
         }
         // Runs once with i = 2, producing twelve entries.
         for( int i = 2; i <= 2; i++ ) {
            dataReconFeatures.add( new Feature( "DataRecon", 0x22, 1, i, 0x0c, 0x1, true ) );
            // 0x3 is 0x2 | 0x1, so this name's sixth argument differs between the 1/0 block and
            // this one.
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor", 0x22, 1, i, 0x0c, 0x3, true ) );
            // 0x5 is 0x4 | 0x1. The user-count tiers that follow each add one higher bit on top of
            // 0x5.
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor Client", 0x22, 1, i, 0x0c, 0x5,
                  true ) );
            // 0xD = 0x8 | 0x5. The next tiers continue the pattern: 0x15 = 0x10 | 0x5, 0x25, 0x45
            // and 0x85, each doubling the added bit.
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 1 User", 0x22, 1, i, 0x0c, 0xD,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 2 Users", 0x22, 1, i, 0x0c, 0x15,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 3 Users", 0x22, 1, i, 0x0c, 0x25,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 4 Users", 0x22, 1, i, 0x0c, 0x45,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 5 Users", 0x22, 1, i, 0x0c, 0x85,
                  true ) );
            // 0x105 = 0x100 | 0x5. No value in this method uses 0x200; the next used bit is 0x400.
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor Unlimited Users", 0x22, 1, i, 0x0c,
                  0x105, true ) );
            // 0x401, and 0x1001 two lines below, appear only in the fourth-argument-2 block.
            dataReconFeatures.add( new Feature( "DataRecon GRS", 0x22, 1, i, 0x0c, 0x401, true ) );
            // 0x801 is the only value, besides the base and the JDBCMonitor-related ones, shared
            // by the second and third blocks.
            dataReconFeatures.add( new Feature( "DataRecon Command Line", 0x22, 1, i, 0x0c, 0x801, true ) );
            dataReconFeatures.add( new Feature( "DataRecon Remote Publishing", 0x22, 1, i, 0x0c, 0x1001,
                  true ) );
         }
         // Runs once with i = 3 and produces 16 entries. It keeps the nine JDBCMonitor-related
         // values and 0x801 unchanged and adds six new names.
         for( int i = 3; i <= 3; i++ ) {
            dataReconFeatures.add( new Feature( "DataRecon", 0x22, 1, i, 0x0c, 0x1, true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor", 0x22, 1, i, 0x0c, 0x3, true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor Client", 0x22, 1, i, 0x0c, 0x5,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 1 User", 0x22, 1, i, 0x0c, 0xD,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 2 Users", 0x22, 1, i, 0x0c, 0x15,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 3 Users", 0x22, 1, i, 0x0c, 0x25,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 4 Users", 0x22, 1, i, 0x0c, 0x45,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor 5 Users", 0x22, 1, i, 0x0c, 0x85,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor Unlimited Users", 0x22, 1, i, 0x0c,
                  0x105, true ) );
            dataReconFeatures.add( new Feature( "DataRecon Command Line", 0x22, 1, i, 0x0c, 0x801, true ) );
            // Values 0x2001 through 0x40001 on this and the following lines are single bits from
            // 0x2000 to 0x40000, each OR'd with 0x1, and are used only in this block.
            dataReconFeatures.add( new Feature( "DataRecon Query Creator", 0x22, 1, i, 0x0c, 0x2001,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon SQL Panel", 0x22, 1, i, 0x0c, 0x4001, true ) );
            dataReconFeatures.add( new Feature( "DataRecon Analyser", 0x22, 1, i, 0x0c, 0x8001, true ) );
            dataReconFeatures.add( new Feature( "DataRecon SQL Analyser", 0x22, 1, i, 0x0c, 0x10001,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon Report Editor", 0x22, 1, i, 0x0c, 0x20001,
                  true ) );
            dataReconFeatures.add( new Feature( "DataRecon RuleWizard", 0x22, 1, i, 0x0c, 0x40001, true ) );
         }
      }
      return dataReconFeatures;
   }

   // GUITest Features
   private static Collection<Feature> getGUITestFeatures() {
      // Builds two entries with third/fourth arguments 1/0, from a loop that runs once with i = 0.
      Collection<Feature> guitestFeatures = new ArrayList<Feature>();
      {
         for( int i = 0; i <= 0; i++ ) {
            guitestFeatures.add( new Feature( "GUITest", 0x28, 1, i, 0xe, 0x1, true ) );
            // 0x3 is 0x2 | 0x1, so this name's value includes the base name's 0x1.
            guitestFeatures.add( new Feature( "GUITest Command Line", 0x28, 1, i, 0xe, 0x3, true ) );
         }
      }
      return guitestFeatures;
   }

  //---------------------------------------------------------------------------------

// Private static factory methods that each return the list of Feature entries for one product line.
  private static java.util.Collection<Feature> getBPELMaestroFeatures() {
    // Returns 30 entries: the same two names in 15 blocks, with sixth values 0x0001 and 0x0003
    // (0x2 | 0x1). The third/fourth pairs are 1/0, 1/5, 1/6, 2/0, 2/1, 2/2, 2/5, 3/0 to 3/3, 4/0,
    // 4/1, 5/0 and 5/2, so a pair between them, such as 5/1, has no entry.
    return Arrays.asList(
                         new Feature( "BPELMaestro", 41, 1, 0, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 1, 0, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 1, 5, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 1, 5, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 1, 6, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 1, 6, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 2, 0, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 2, 0, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 2, 1, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 2, 1, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 2, 2, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 2, 2, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 2, 5, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 2, 5, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 3, 0, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 3, 0, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 3, 1, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 3, 1, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 3, 2, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 3, 2, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 3, 3, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 3, 3, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 4, 0, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 4, 0, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 4, 1, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 4, 1, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 5, 0, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 5, 0, 15, 0x0003, true ),
                         new Feature( "BPELMaestro", 41, 5, 2, 15, 0x0001, true ),
                         new Feature( "BPELMaestro Server", 41, 5, 2, 15, 0x0003, true )
    );
  }

  private static java.util.Collection<Feature> getTCMFeatures() {
    return Arrays.asList(
                         new Feature( "TCM", 42, 1, 0, 16, 0x0001, true ),
                         new Feature( "TeamServer", 42, 1, 0, 16, 0x0001, true ),
                         new Feature( "TCM", 42, 1, 1, 16, 0x0001, true ),
                         new Feature( "TCM", 42, 2, 0, 16, 0x0001, true )
    );
  }

  /**
   * Four blocks of 18 entries, 72 in all, for third/fourth 1/0, 1/1, 1/2 and 2/0. The blocks are
   * identical apart from those two arguments.
   */
  private static java.util.Collection<Feature> getGRSFeatures() {
    // Every sixth value is 0x0001 or a single higher bit OR'd with 0x1. The second name uses 0x2 |
    // 0x1, the nine Developers tiers use bits 0x4 through 0x400, and the seven Views tiers use
    // bits 0x800 through 0x20000. For example, the 200 Developers entry is 0x0201 = 0x200 | 0x1,
    // and the Unlimited Views entry is 0x20001 = 0x20000 | 0x1.
    return Arrays.asList(
                         new Feature( "GRS", 43, 1, 0, 17, 0x0001, true ),
                         new Feature( "GRS Reports Editor", 43, 1, 0, 17, 0x0003, true ),
                         new Feature( "GRS 5 Developers", 43, 1, 0, 17, 0x0005, true ),
                         new Feature( "GRS 10 Developers", 43, 1, 0, 17, 0x0009, true ),
                         new Feature( "GRS 15 Developers", 43, 1, 0, 17, 0x0011, true ),
                         new Feature( "GRS 20 Developers", 43, 1, 0, 17, 0x0021, true ),
                         new Feature( "GRS 30 Developers", 43, 1, 0, 17, 0x0041, true ),
                         new Feature( "GRS 50 Developers", 43, 1, 0, 17, 0x0081, true ),
                         new Feature( "GRS 100 Developers", 43, 1, 0, 17, 0x0101, true ),
                         new Feature( "GRS 200 Developers", 43, 1, 0, 17, 0x0201, true ),
                         new Feature( "GRS Unlimited Developers", 43, 1, 0, 17, 0x0401, true ),
                         new Feature( "GRS 5 Views", 43, 1, 0, 17, 0x0801, true ),
                         new Feature( "GRS 10 Views", 43, 1, 0, 17, 0x1001, true ),
                         new Feature( "GRS 15 Views", 43, 1, 0, 17, 0x2001, true ),
                         new Feature( "GRS 20 Views", 43, 1, 0, 17, 0x4001, true ),
                         new Feature( "GRS 30 Views", 43, 1, 0, 17, 0x8001, true ),
                         new Feature( "GRS 50 Views", 43, 1, 0, 17, 0x10001, true ) ,
                         new Feature( "GRS Unlimited Views", 43, 1, 0, 17, 0x20001, true ),
                         new Feature( "GRS", 43, 1, 1, 17, 0x0001, true ),
                         new Feature( "GRS Reports Editor", 43, 1, 1, 17, 0x0003, true ),
                         new Feature( "GRS 5 Developers", 43, 1, 1, 17, 0x0005, true ),
                         new Feature( "GRS 10 Developers", 43, 1, 1, 17, 0x0009, true ),
                         new Feature( "GRS 15 Developers", 43, 1, 1, 17, 0x0011, true ),
                         new Feature( "GRS 20 Developers", 43, 1, 1, 17, 0x0021, true ),
                         new Feature( "GRS 30 Developers", 43, 1, 1, 17, 0x0041, true ),
                         new Feature( "GRS 50 Developers", 43, 1, 1, 17, 0x0081, true ),
                         new Feature( "GRS 100 Developers", 43, 1, 1, 17, 0x0101, true ),
                         new Feature( "GRS 200 Developers", 43, 1, 1, 17, 0x0201, true ),
                         new Feature( "GRS Unlimited Developers", 43, 1, 1, 17, 0x0401, true ),
                         new Feature( "GRS 5 Views", 43, 1, 1, 17, 0x0801, true ),
                         new Feature( "GRS 10 Views", 43, 1, 1, 17, 0x1001, true ),
                         new Feature( "GRS 15 Views", 43, 1, 1, 17, 0x2001, true ),
                         new Feature( "GRS 20 Views", 43, 1, 1, 17, 0x4001, true ),
                         new Feature( "GRS 30 Views", 43, 1, 1, 17, 0x8001, true ),
                         new Feature( "GRS 50 Views", 43, 1, 1, 17, 0x10001, true ) ,
                         new Feature( "GRS Unlimited Views", 43, 1, 1, 17, 0x20001, true ),
                         new Feature( "GRS", 43, 1, 2, 17, 0x0001, true ),
                         new Feature( "GRS Reports Editor", 43, 1, 2, 17, 0x0003, true ),
                         new Feature( "GRS 5 Developers", 43, 1, 2, 17, 0x0005, true ),
                         new Feature( "GRS 10 Developers", 43, 1, 2, 17, 0x0009, true ),
                         new Feature( "GRS 15 Developers", 43, 1, 2, 17, 0x0011, true ),
                         new Feature( "GRS 20 Developers", 43, 1, 2, 17, 0x0021, true ),
                         new Feature( "GRS 30 Developers", 43, 1, 2, 17, 0x0041, true ),
                         new Feature( "GRS 50 Developers", 43, 1, 2, 17, 0x0081, true ),
                         new Feature( "GRS 100 Developers", 43, 1, 2, 17, 0x0101, true ),
                         new Feature( "GRS 200 Developers", 43, 1, 2, 17, 0x0201, true ),
                         new Feature( "GRS Unlimited Developers", 43, 1, 2, 17, 0x0401, true ),
                         new Feature( "GRS 5 Views", 43, 1, 2, 17, 0x0801, true ),
                         new Feature( "GRS 10 Views", 43, 1, 2, 17, 0x1001, true ),
                         new Feature( "GRS 15 Views", 43, 1, 2, 17, 0x2001, true ),
                         new Feature( "GRS 20 Views", 43, 1, 2, 17, 0x4001, true ),
                         new Feature( "GRS 30 Views", 43, 1, 2, 17, 0x8001, true ),
                         new Feature( "GRS 50 Views", 43, 1, 2, 17, 0x10001, true ) ,
                         new Feature( "GRS Unlimited Views", 43, 1, 2, 17, 0x20001, true ),
                         new Feature( "GRS", 43, 2, 0, 17, 0x0001, true ),
                         new Feature( "GRS Reports Editor", 43, 2, 0, 17, 0x0003, true ),
                         new Feature( "GRS 5 Developers", 43, 2, 0, 17, 0x0005, true ),
                         new Feature( "GRS 10 Developers", 43, 2, 0, 17, 0x0009, true ),
                         new Feature( "GRS 15 Developers", 43, 2, 0, 17, 0x0011, true ),
                         new Feature( "GRS 20 Developers", 43, 2, 0, 17, 0x0021, true ),
                         new Feature( "GRS 30 Developers", 43, 2, 0, 17, 0x0041, true ),
                         new Feature( "GRS 50 Developers", 43, 2, 0, 17, 0x0081, true ),
                         new Feature( "GRS 100 Developers", 43, 2, 0, 17, 0x0101, true ),
                         new Feature( "GRS 200 Developers", 43, 2, 0, 17, 0x0201, true ),
                         new Feature( "GRS Unlimited Developers", 43, 2, 0, 17, 0x0401, true ),
                         new Feature( "GRS 5 Views", 43, 2, 0, 17, 0x0801, true ),
                         new Feature( "GRS 10 Views", 43, 2, 0, 17, 0x1001, true ),
                         new Feature( "GRS 15 Views", 43, 2, 0, 17, 0x2001, true ),
                         new Feature( "GRS 20 Views", 43, 2, 0, 17, 0x4001, true ),
                         new Feature( "GRS 30 Views", 43, 2, 0, 17, 0x8001, true ),
                         new Feature( "GRS 50 Views", 43, 2, 0, 17, 0x10001, true ) ,
                         new Feature( "GRS Unlimited Views", 43, 2, 0, 17, 0x20001, true )
    );
  }

  /**
   * 38 entries in blocks 2/1, 2/4, 2/6 and 2/7. The last two blocks add a borrowing entry, making
   * 10 names instead of 9.
   */
  private static java.util.Collection<Feature> getPSTFeatures() {
    // Several values build on 0x0009 rather than 0x0001. Each "additional ... in subnet" entry is
    // a new bit OR'd with 0x0009: 0x0019 = 0x10 | 0x9 and 0x0109 = 0x100 | 0x9. The borrowing
    // value is 0x0409 = 0x400 | 0x9.
    return Arrays.asList(
                         new Feature( "PST", 46, 2, 1, 20, 0x0001, true ),
                         new Feature( "PST GRS", 46, 2, 1, 20, 0x0003, true ),
                         new Feature( "PST TCM", 46, 2, 1, 20, 0x0005, true ),
                         new Feature( "PST LS", 46, 2, 1, 20, 0x0009, true ),
                         new Feature( "PST LS additional 1 in subnet", 46, 2, 1, 20, 0x0019, true ),
                         new Feature( "PST LS additional 2 in subnet", 46, 2, 1, 20, 0x0029, true ),
                         new Feature( "PST LS additional 4 in subnet", 46, 2, 1, 20, 0x0049, true ),
                         new Feature( "PST LS additional 8 in subnet", 46, 2, 1, 20, 0x0089, true ),
                         new Feature( "PST LS unlimited in subnet", 46, 2, 1, 20, 0x0109, true ),
                         new Feature( "PST", 46, 2, 4, 20, 0x0001, true ),
                         new Feature( "PST GRS", 46, 2, 4, 20, 0x0003, true ),
                         new Feature( "PST TCM", 46, 2, 4, 20, 0x0005, true ),
                         new Feature( "PST LS", 46, 2, 4, 20, 0x0009, true ),
                         new Feature( "PST LS additional 1 in subnet", 46, 2, 4, 20, 0x0019, true ),
                         new Feature( "PST LS additional 2 in subnet", 46, 2, 4, 20, 0x0029, true ),
                         new Feature( "PST LS additional 4 in subnet", 46, 2, 4, 20, 0x0049, true ),
                         new Feature( "PST LS additional 8 in subnet", 46, 2, 4, 20, 0x0089, true ),
                         new Feature( "PST LS unlimited in subnet", 46, 2, 4, 20, 0x0109, true ),
                         new Feature( "PST", 46, 2, 6, 20, 0x0001, true ),
                         new Feature( "PST GRS", 46, 2, 6, 20, 0x0003, true ),
                         new Feature( "PST TCM", 46, 2, 6, 20, 0x0005, true ),
                         new Feature( "PST LS", 46, 2, 6, 20, 0x0009, true ),
                         new Feature( "PST LS additional 1 in subnet", 46, 2, 6, 20, 0x0019, true ),
                         new Feature( "PST LS additional 2 in subnet", 46, 2, 6, 20, 0x0029, true ),
                         new Feature( "PST LS additional 4 in subnet", 46, 2, 6, 20, 0x0049, true ),
                         new Feature( "PST LS additional 8 in subnet", 46, 2, 6, 20, 0x0089, true ),
                         new Feature( "PST LS unlimited in subnet", 46, 2, 6, 20, 0x0109, true ),
                         new Feature( "PST LS borrowing", 46, 2, 6, 20, 0x0409, true ),
                         new Feature( "PST", 46, 2, 7, 20, 0x0001, true ),
                         new Feature( "PST GRS", 46, 2, 7, 20, 0x0003, true ),
                         new Feature( "PST TCM", 46, 2, 7, 20, 0x0005, true ),
                         new Feature( "PST LS", 46, 2, 7, 20, 0x0009, true ),
                         new Feature( "PST LS additional 1 in subnet", 46, 2, 7, 20, 0x0019, true ),
                         new Feature( "PST LS additional 2 in subnet", 46, 2, 7, 20, 0x0029, true ),
                         new Feature( "PST LS additional 4 in subnet", 46, 2, 7, 20, 0x0049, true ),
                         new Feature( "PST LS additional 8 in subnet", 46, 2, 7, 20, 0x0089, true ),
                         new Feature( "PST LS unlimited in subnet", 46, 2, 7, 20, 0x0109, true ),
                         new Feature( "PST LS borrowing", 46, 2, 7, 20, 0x0409, true )
    );
  }

  //---------------------------------------------------------------------------------

  private static Collection<Feature> getConcertoFeatures()
  {
    // Returns 55 entries in blocks 1/0, 3/0, 4/0 and 4/8, holding 11, 14, 15 and 15. The
    // license-server names build on 17 = 16 + 1: 49 = 32 + 17, 81 = 64 + 17, 145 = 128 + 17, 273 =
    // 256 + 17, 1041 = 1024 + 17 and 2065 = 2048 + 17, with 512 never used. The other names are
    // one bit plus 1, such as 4097 = 4096 + 1.
    return Arrays.asList(
      new Feature("Concerto", 49, 1, 0, 23, 1, true),
      new Feature("Concerto Report Center", 49, 1, 0, 23, 3, true),
      new Feature("Concerto Project Center", 49, 1, 0, 23, 5, true),
      new Feature("Concerto Team Server", 49, 1, 0, 23, 9, true),
      new Feature("Concerto License Server", 49, 1, 0, 23, 17, true),
      new Feature("Concerto License Server additional 1 in subnet", 49, 1, 0, 23, 49, true),
      new Feature("Concerto License Server additional 2 in subnet", 49, 1, 0, 23, 81, true),
      new Feature("Concerto License Server additional 4 in subnet", 49, 1, 0, 23, 145, true),
      new Feature("Concerto License Server additional 8 in subnet", 49, 1, 0, 23, 273, true),
      new Feature("Concerto License Server unlimited in subnet", 49, 1, 0, 23, 1041, true),
      new Feature("Concerto License Server borrowing", 49, 1, 0, 23, 2065, true),

      new Feature("Concerto", 49, 3, 0, 23, 1, true),
      new Feature("Concerto Report Center", 49, 3, 0, 23, 3, true),
      new Feature("Concerto Project Center", 49, 3, 0, 23, 5, true),
      new Feature("Concerto Policy Center", 49, 3, 0, 23, 4097, true),
      new Feature("Concerto Process Center", 49, 3, 0, 23, 8193, true),
      new Feature("Concerto Team Server", 49, 3, 0, 23, 9, true),
      new Feature("Concerto License Server", 49, 3, 0, 23, 17, true),
      new Feature("Concerto License Server additional 1 in subnet", 49, 3, 0, 23, 49, true),
      new Feature("Concerto License Server additional 2 in subnet", 49, 3, 0, 23, 81, true),
      new Feature("Concerto License Server additional 4 in subnet", 49, 3, 0, 23, 145, true),
      new Feature("Concerto License Server additional 8 in subnet", 49, 3, 0, 23, 273, true),
      new Feature("Concerto License Server unlimited in subnet", 49, 3, 0, 23, 1041, true),
      new Feature("Concerto License Server borrowing", 49, 3, 0, 23, 2065, true),
      new Feature("Concerto Code Review Server", 49, 3, 0, 23, 16385, true),

      new Feature("Concerto", 49, 4, 0, 23, 1, true),
      new Feature("Concerto Report Center", 49, 4, 0, 23, 3, true),
      new Feature("Concerto Project Center", 49, 4, 0, 23, 5, true),
      new Feature("Concerto Policy Center", 49, 4, 0, 23, 4097, true),
      new Feature("Concerto Process Center", 49, 4, 0, 23, 8193, true),
      new Feature("Concerto Team Server", 49, 4, 0, 23, 9, true),
      new Feature("Concerto License Server", 49, 4, 0, 23, 17, true),
      new Feature("Concerto License Server additional 1 in subnet", 49, 4, 0, 23, 49, true),
      new Feature("Concerto License Server additional 2 in subnet", 49, 4, 0, 23, 81, true),
      new Feature("Concerto License Server additional 4 in subnet", 49, 4, 0, 23, 145, true),
      new Feature("Concerto License Server additional 8 in subnet", 49, 4, 0, 23, 273, true),
      new Feature("Concerto License Server unlimited in subnet", 49, 4, 0, 23, 1041, true),
      new Feature("Concerto License Server borrowing", 49, 4, 0, 23, 2065, true),
      new Feature("Concerto Code Review Server", 49, 4, 0, 23, 16385, true),
      new Feature("Concerto Environment Manager", 49, 4, 0, 23, 32769, true),

      new Feature("Concerto", 49, 4, 8, 23, 1, true),
      new Feature("Concerto Report Center", 49, 4, 8, 23, 3, true),
      new Feature("Concerto Project Center", 49, 4, 8, 23, 5, true),
      new Feature("Concerto Policy Center", 49, 4, 8, 23, 4097, true),
      new Feature("Concerto Process Center", 49, 4, 8, 23, 8193, true),
      new Feature("Concerto Team Server", 49, 4, 8, 23, 9, true),
      new Feature("Concerto License Server", 49, 4, 8, 23, 17, true),
      new Feature("Concerto License Server additional 1 in subnet", 49, 4, 8, 23, 49, true),
      new Feature("Concerto License Server additional 2 in subnet", 49, 4, 8, 23, 81, true),
      new Feature("Concerto License Server additional 4 in subnet", 49, 4, 8, 23, 145, true),
      new Feature("Concerto License Server additional 8 in subnet", 49, 4, 8, 23, 273, true),
      new Feature("Concerto License Server unlimited in subnet", 49, 4, 8, 23, 1041, true),
      new Feature("Concerto License Server borrowing", 49, 4, 8, 23, 2065, true),
      new Feature("Concerto Code Review Server", 49, 4, 8, 23, 16385, true),
      new Feature("Concerto Environment Manager", 49, 4, 8, 23, 32769, true)

      );
  }

  /**
   * 105 entries in six blocks: 5/0 with 17, 5/3 and 5/4 with 15 each, a block with third argument
   * 2020 and fourth 2 with 19, 5/5 with 20 and 5/6 with 19. The 2020 block is listed between 5/4
   * and 5/5. getFeature tests only for equality, so the listing order matters only for entries
   * that compare equal.
   */
  private static Collection<Feature> getDTPFeatures()
  {
    // The license-server values build on 3 rather than 1: 7 = 4 | 3, 11 = 8 | 3 and 65539 = 65536
    // | 3. Values 16385 and 131073 belong to one pair of names at 5/0 and to a different pair from
    // 5/3 on. The "in subnet" names are gone from the 2020 block onward, and the 5/6 block drops
    // the Team Server name and one integration name.
    return Arrays.asList(
      new Feature("DTP", 56, 5, 0, 30, 1, true),
      new Feature("DTP License Server", 56, 5, 0, 30, 3, true),
      new Feature("DTP License Server additional 8 in subnet", 56, 5, 0, 30, 7, true),
      new Feature("DTP License Server unlimited in subnet", 56, 5, 0, 30, 11, true),
      new Feature("DTP License Server borrowing", 56, 5, 0, 30, 65539, true),
      new Feature("DTP Policy Center", 56, 5, 0, 30, 17, true),
      new Feature("DTP Project Center", 56, 5, 0, 30, 33, true),
      new Feature("DTP Report Center", 56, 5, 0, 30, 65, true),
      new Feature("DTP Team Server", 56, 5, 0, 30, 129, true),
      new Feature("DTP No Engine", 56, 5, 0, 30, 32769, true),
      new Feature("DTP For Small Entity", 56, 5, 0, 30, 257, true),
      new Feature("DTP For Medium-Small Entity", 56, 5, 0, 30, 1025, true),
      new Feature("DTP For Medium Entity", 56, 5, 0, 30, 2049, true),
      new Feature("DTP For Large-Medium Entity", 56, 5, 0, 30, 4097, true),
      new Feature("DTP For Large Entity", 56, 5, 0, 30, 8193, true),
      new Feature("DTP Centers", 56, 5, 0, 30, 16385, true),
      new Feature("DTP Restricted Centers", 56, 5, 0, 30, 131073, true),

      new Feature("DTP", 56, 5, 3, 30, 1, true),
      new Feature("DTP License Server", 56, 5, 3, 30, 3, true),
      new Feature("DTP License Server additional 8 in subnet", 56, 5, 3, 30, 7, true),
      new Feature("DTP License Server unlimited in subnet", 56, 5, 3, 30, 11, true),
      new Feature("DTP License Server borrowing", 56, 5, 3, 30, 65539, true),
      new Feature("DTP Enterprise", 56, 5, 3, 30, 16385, true),
      new Feature("DTP Standard", 56, 5, 3, 30, 131073, true),
      new Feature("DTP Team Server", 56, 5, 3, 30, 129, true),
      new Feature("DTP No Engine", 56, 5, 3, 30, 32769, true),
      new Feature("DTP For Small Entity", 56, 5, 3, 30, 257, true),
      new Feature("DTP For Medium-Small Entity", 56, 5, 3, 30, 1025, true),
      new Feature("DTP For Medium Entity", 56, 5, 3, 30, 2049, true),
      new Feature("DTP For Large-Medium Entity", 56, 5, 3, 30, 4097, true),
      new Feature("DTP For Large Entity", 56, 5, 3, 30, 8193, true),

      new Feature("DTP", 56, 5, 4, 30, 1, true),
      new Feature("DTP License Server", 56, 5, 4, 30, 3, true),
      new Feature("DTP License Server additional 8 in subnet", 56, 5, 4, 30, 7, true),
      new Feature("DTP License Server unlimited in subnet", 56, 5, 4, 30, 11, true),
      new Feature("DTP License Server borrowing", 56, 5, 4, 30, 65539, true),
      new Feature("DTP Enterprise", 56, 5, 4, 30, 16385, true),
      new Feature("DTP Standard", 56, 5, 4, 30, 131073, true),
      new Feature("DTP Team Server", 56, 5, 4, 30, 129, true),
      new Feature("DTP No Engine", 56, 5, 4, 30, 32769, true),
      new Feature("DTP For Small Entity", 56, 5, 4, 30, 257, true),
      new Feature("DTP For Medium-Small Entity", 56, 5, 4, 30, 1025, true),
      new Feature("DTP For Medium Entity", 56, 5, 4, 30, 2049, true),
      new Feature("DTP For Large-Medium Entity", 56, 5, 4, 30, 4097, true),
      new Feature("DTP For Large Entity", 56, 5, 4, 30, 8193, true),

      new Feature("DTP", 56, 2020, 2, 30, 1, true),
      new Feature("DTP License Server", 56, 2020, 2, 30, 3, true),
      new Feature("DTP License Server borrowing", 56, 2020, 2, 30, 65539, true),
      new Feature("DTP Enterprise", 56, 2020, 2, 30, 16385, true),
      new Feature("DTP Standard", 56, 2020, 2, 30, 131073, true),
      new Feature("DTP Team Server", 56, 2020, 2, 30, 129, true),
      new Feature("DTP No Engine", 56, 2020, 2, 30, 32769, true),
      new Feature("DTP For Small Entity", 56, 2020, 2, 30, 257, true),
      new Feature("DTP For Medium-Small Entity", 56, 2020, 2, 30, 1025, true),
      new Feature("DTP For Medium Entity", 56, 2020, 2, 30, 2049, true),
      new Feature("DTP For Large-Medium Entity", 56, 2020, 2, 30, 4097, true),
      new Feature("DTP For Large Entity", 56, 2020, 2, 30, 8193, true),
      new Feature("DTP Machine Learning", 56, 2020, 2, 30, 262145, true),
      new Feature("DTP Jira Integration", 56, 2020, 2, 30, 524289, true),
      new Feature("DTP VersionOne Integration", 56, 2020, 2, 30, 1048577, true),
      new Feature("DTP Polarion Integration", 56, 2020, 2, 30, 2097153, true),
      new Feature("DTP codeBeamer Integration", 56, 2020, 2, 30, 4194305, true),
      new Feature("DTP TeamForge Integration", 56, 2020, 2, 30, 8388609, true),
      new Feature("DTP Jama Connect Integration", 56, 2020, 2, 30, 16777217, true),


      new Feature("DTP", 56, 5, 5, 30, 1, true),
      new Feature("DTP License Server", 56, 5, 5, 30, 3, true),
      new Feature("DTP License Server borrowing", 56, 5, 5, 30, 65539, true),
      new Feature("DTP Enterprise", 56, 5, 5, 30, 16385, true),
      new Feature("DTP Standard", 56, 5, 5, 30, 131073, true),
      new Feature("DTP Team Server", 56, 5, 5, 30, 129, true),
      new Feature("DTP No Engine", 56, 5, 5, 30, 32769, true),
      new Feature("DTP For Small Entity", 56, 5, 5, 30, 257, true),
      new Feature("DTP For Medium-Small Entity", 56, 5, 5, 30, 1025, true),
      new Feature("DTP For Medium Entity", 56, 5, 5, 30, 2049, true),
      new Feature("DTP For Large-Medium Entity", 56, 5, 5, 30, 4097, true),
      new Feature("DTP For Large Entity", 56, 5, 5, 30, 8193, true),
      new Feature("DTP Machine Learning", 56, 5, 5, 30, 262145, true),
      new Feature("DTP Jira Integration", 56, 5, 5, 30, 524289, true),
      new Feature("DTP VersionOne Integration", 56, 5, 5, 30, 1048577, true),
      new Feature("DTP Polarion Integration", 56, 5, 5, 30, 2097153, true),
      new Feature("DTP codeBeamer Integration", 56, 5, 5, 30, 4194305, true),
      new Feature("DTP TeamForge Integration", 56, 5, 5, 30, 8388609, true),
      new Feature("DTP Jama Connect Integration", 56, 5, 5, 30, 16777217, true),
      new Feature("DTP Azure DevOps Integration", 56, 5, 5, 30, 33554433, true),

      new Feature("DTP", 56, 5, 6, 30, 1, true),
      new Feature("DTP License Server", 56, 5, 6, 30, 3, true),
      new Feature("DTP License Server borrowing", 56, 5, 6, 30, 65539, true),
      new Feature("DTP Enterprise", 56, 5, 6, 30, 16385, true),
      new Feature("DTP Standard", 56, 5, 6, 30, 131073, true),
      new Feature("DTP No Engine", 56, 5, 6, 30, 32769, true),
      new Feature("DTP For Small Entity", 56, 5, 6, 30, 257, true),
      new Feature("DTP For Medium-Small Entity", 56, 5, 6, 30, 1025, true),
      new Feature("DTP For Medium Entity", 56, 5, 6, 30, 2049, true),
      new Feature("DTP For Large-Medium Entity", 56, 5, 6, 30, 4097, true),
      new Feature("DTP For Large Entity", 56, 5, 6, 30, 8193, true),
      new Feature("DTP Machine Learning", 56, 5, 6, 30, 262145, true),
      new Feature("DTP Jira Integration", 56, 5, 6, 30, 524289, true),
      new Feature("DTP VersionOne Integration", 56, 5, 6, 30, 1048577, true),
      new Feature("DTP Polarion Integration", 56, 5, 6, 30, 2097153, true),
      new Feature("DTP codeBeamer Integration", 56, 5, 6, 30, 4194305, true),
      new Feature("DTP Jama Connect Integration", 56, 5, 6, 30, 16777217, true),
      new Feature("DTP Azure DevOps Integration", 56, 5, 6, 30, 33554433, true),
      new Feature("DTP Login-Based Active User", 56, 5, 6, 30, 67108865, true)
      );
  }

  /**
   * 30 entries. Six blocks with third argument 9 (fourth 0 to 5) each hold the base name and three
   * suffixed names. Then come six single-entry blocks with third argument 10 and fourth 0, 2, 3,
   * 4, 5 and 6.
   */
  private static Collection<Feature> getParasoftTestFeatures()
  {
    // Each suffixed name adds one bit to the base name's 1: 3 = 2 + 1, 5 = 4 + 1, 9 = 8 + 1.
    return Arrays.asList(
      new Feature("ParasoftTest", 52, 9, 0, 26, 1, true),
      new Feature("ParasoftTest Code Review", 52, 9, 0, 26, 3, true),
      new Feature("ParasoftTest Team Administration", 52, 9, 0, 26, 5, true),
      new Feature("ParasoftTest Command Line Mode", 52, 9, 0, 26, 9, true),

      new Feature("ParasoftTest", 52, 9, 1, 26, 1, true),
      new Feature("ParasoftTest Code Review", 52, 9, 1, 26, 3, true),
      new Feature("ParasoftTest Team Administration", 52, 9, 1, 26, 5, true),
      new Feature("ParasoftTest Command Line Mode", 52, 9, 1, 26, 9, true),

      new Feature("ParasoftTest", 52, 9, 2, 26, 1, true),
      new Feature("ParasoftTest Code Review", 52, 9, 2, 26, 3, true),
      new Feature("ParasoftTest Team Administration", 52, 9, 2, 26, 5, true),
      new Feature("ParasoftTest Command Line Mode", 52, 9, 2, 26, 9, true),

      new Feature("ParasoftTest", 52, 9, 3, 26, 1, true),
      new Feature("ParasoftTest Code Review", 52, 9, 3, 26, 3, true),
      new Feature("ParasoftTest Team Administration", 52, 9, 3, 26, 5, true),
      new Feature("ParasoftTest Command Line Mode", 52, 9, 3, 26, 9, true),

      new Feature("ParasoftTest", 52, 9, 4, 26, 1, true),
      new Feature("ParasoftTest Code Review", 52, 9, 4, 26, 3, true),
      new Feature("ParasoftTest Team Administration", 52, 9, 4, 26, 5, true),
      new Feature("ParasoftTest Command Line Mode", 52, 9, 4, 26, 9, true),

      new Feature("ParasoftTest", 52, 9, 5, 26, 1, true),
      new Feature("ParasoftTest Code Review", 52, 9, 5, 26, 3, true),
      new Feature("ParasoftTest Team Administration", 52, 9, 5, 26, 5, true),
      new Feature("ParasoftTest Command Line Mode", 52, 9, 5, 26, 9, true),

      new Feature("ParasoftTest", 52, 10, 0, 26, 1, true),
      new Feature("ParasoftTest", 52, 10, 2, 26, 1, true),
      new Feature("ParasoftTest", 52, 10, 3, 26, 1, true),
      new Feature("ParasoftTest", 52, 10, 4, 26, 1, true),
      new Feature("ParasoftTest", 52, 10, 5, 26, 1, true),
      new Feature("ParasoftTest", 52, 10, 6, 26, 1, true)
      );
  }

  //---------------------------------------------------------------------------------

  private static Collection<Feature> getVirtualizeFeatures() {
    // Returns 150 entries in blocks 9/1 to 9/10, then 10/5 and 10/6. The blocks hold 10, 10, 11,
    // 11, then 12 each for 9/5 to 9/9, then 15, 16 and 17. Values are single bits without a shared
    // 0x1: 1, 2, 4 up to 256, then 1024 onward, with 512 unused. The Server name with value 2
    // appears only up to 9/9, and no later block has an entry with value 2.
    return Arrays.asList(
      new Feature("Virtualize", 53, 9, 1, 27, 1, true),
      new Feature("Virtualize Server", 53, 9, 1, 27, 2, true),
      new Feature("Virtualize Validate", 53, 9, 1, 27, 1024, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 1, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 1, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 1, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 1, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 1, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 1, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 1, 27, 256, true),
      new Feature("Virtualize", 53, 9, 2, 27, 1, true),
      new Feature("Virtualize Server", 53, 9, 2, 27, 2, true),
      new Feature("Virtualize Validate", 53, 9, 2, 27, 1024, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 2, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 2, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 2, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 2, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 2, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 2, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 2, 27, 256, true),
      new Feature("Virtualize", 53, 9, 3, 27, 1, true),
      new Feature("Virtualize Server", 53, 9, 3, 27, 2, true),
      new Feature("Virtualize Validate", 53, 9, 3, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 9, 3, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 3, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 3, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 3, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 3, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 3, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 3, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 3, 27, 256, true),
      new Feature("Virtualize", 53, 9, 4, 27, 1, true),
      new Feature("Virtualize Server", 53, 9, 4, 27, 2, true),
      new Feature("Virtualize Validate", 53, 9, 4, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 9, 4, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 4, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 4, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 4, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 4, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 4, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 4, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 4, 27, 256, true),
      new Feature("Virtualize", 53, 9, 5, 27, 1, true),
      new Feature("Virtualize Server", 53, 9, 5, 27, 2, true),
      new Feature("Virtualize Validate", 53, 9, 5, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 9, 5, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 5, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 5, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 5, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 5, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 5, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 5, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 5, 27, 256, true),
      new Feature("Virtualize Message Packs", 53, 9, 5, 27, 4096, true),
      new Feature("Virtualize", 53, 9, 6, 27, 1, true),
      new Feature("Virtualize Server", 53, 9, 6, 27, 2, true),
      new Feature("Virtualize Validate", 53, 9, 6, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 9, 6, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 6, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 6, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 6, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 6, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 6, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 6, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 6, 27, 256, true),
      new Feature("Virtualize Message Packs", 53, 9, 6, 27, 4096, true),
      new Feature("Virtualize", 53, 9, 7, 27, 1, true),
      new Feature("Virtualize Server", 53, 9, 7, 27, 2, true),
      new Feature("Virtualize Validate", 53, 9, 7, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 9, 7, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 7, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 7, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 7, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 7, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 7, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 7, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 7, 27, 256, true),
      new Feature("Virtualize Message Packs", 53, 9, 7, 27, 4096, true),
      new Feature("Virtualize", 53, 9, 8, 27, 1, true),
      new Feature("Virtualize Server", 53, 9, 8, 27, 2, true),
      new Feature("Virtualize Validate", 53, 9, 8, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 9, 8, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 8, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 8, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 8, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 8, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 8, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 8, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 8, 27, 256, true),
      new Feature("Virtualize Message Packs", 53, 9, 8, 27, 4096, true),
      new Feature("Virtualize", 53, 9, 9, 27, 1, true),
      new Feature("Virtualize Server", 53, 9, 9, 27, 2, true),
      new Feature("Virtualize Validate", 53, 9, 9, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 9, 9, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 9, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 9, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 9, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 9, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 9, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 9, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 9, 27, 256, true),
      new Feature("Virtualize Message Packs", 53, 9, 9, 27, 4096, true),
      new Feature("Virtualize", 53, 9, 10, 27, 1, true),
      new Feature("Virtualize Validate", 53, 9, 10, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 9, 10, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 9, 10, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 9, 10, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 9, 10, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 9, 10, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 9, 10, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 9, 10, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 9, 10, 27, 256, true),
      new Feature("Virtualize Message Packs", 53, 9, 10, 27, 4096, true),
      new Feature("Virtualize Performance", 53, 9, 10, 27, 8192, true),
      new Feature("Virtualize Extension Pack", 53, 9, 10, 27, 16384, true),
      new Feature("Virtualize Service Enabled", 53, 9, 10, 27, 32768, true),
      new Feature("Virtualize 30 HPS", 53, 9, 10, 27, 65536, true),
      new Feature("Virtualize", 53, 10, 5, 27, 1, true),
      new Feature("Virtualize Validate", 53, 10, 5, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 10, 5, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 10, 5, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 10, 5, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 10, 5, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 10, 5, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 10, 5, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 10, 5, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 10, 5, 27, 256, true),
      new Feature("Virtualize Message Packs", 53, 10, 5, 27, 4096, true),
      new Feature("Virtualize Performance", 53, 10, 5, 27, 8192, true),
      new Feature("Virtualize Extension Pack", 53, 10, 5, 27, 16384, true),
      new Feature("Virtualize Service Enabled", 53, 10, 5, 27, 32768, true),
      new Feature("Virtualize 30 HPS", 53, 10, 5, 27, 65536, true),
      new Feature("Virtualize 100 HPS", 53, 10, 5, 27, 131072, true),

      new Feature("Virtualize", 53, 10, 6, 27, 1, true),
      new Feature("Virtualize Validate", 53, 10, 6, 27, 1024, true),
      new Feature("Virtualize Developer Sandbox 1000 Hits/Day", 53, 10, 6, 27, 2048, true),
      new Feature("Virtualize 10000 Hits/Day", 53, 10, 6, 27, 4, true),
      new Feature("Virtualize 25000 Hits/Day", 53, 10, 6, 27, 8, true),
      new Feature("Virtualize 50000 Hits/Day", 53, 10, 6, 27, 16, true),
      new Feature("Virtualize 100000 Hits/Day", 53, 10, 6, 27, 32, true),
      new Feature("Virtualize 500000 Hits/Day", 53, 10, 6, 27, 64, true),
      new Feature("Virtualize 1 Million Hits/Day", 53, 10, 6, 27, 128, true),
      new Feature("Virtualize Unlimited Hits/Day", 53, 10, 6, 27, 256, true),
      new Feature("Virtualize Message Packs", 53, 10, 6, 27, 4096, true),
      new Feature("Virtualize Performance", 53, 10, 6, 27, 8192, true),
      new Feature("Virtualize Extension Pack", 53, 10, 6, 27, 16384, true),
      new Feature("Virtualize Service Enabled", 53, 10, 6, 27, 32768, true),
      new Feature("Virtualize 30 HPS", 53, 10, 6, 27, 65536, true),
      new Feature("Virtualize 100 HPS", 53, 10, 6, 27, 131072, true),
      new Feature("Virtualize Extension Framework", 53, 10, 6, 27, 262144, true)
    );
  }

  /**
   * Three entries for the single pair 2/0, with sixth arguments 1, 2 and 4.
   */
  private static Collection<Feature> getMobileTestFeatures() {
    return Arrays.asList(
      new Feature("MobileTest", 54, 2, 0, 28, 1, true),
      new Feature("MobileTest Playback", 54, 2, 0, 28, 2, true),
      new Feature("MobileTest Record", 54, 2, 0, 28, 4, true)
    );
  }
 
  /**
   * Eight entries with one name whose arguments are all equal except the fourth, which runs 0 to
   * 7.
   */
  private static Collection<Feature> getEnvironmentManagerFeatures() {
    return Arrays.asList(
      new Feature("EnvironmentManager", 55, 2, 0, 29, 1, true),
      new Feature("EnvironmentManager", 55, 2, 1, 29, 1, true),
      new Feature("EnvironmentManager", 55, 2, 2, 29, 1, true),
      new Feature("EnvironmentManager", 55, 2, 3, 29, 1, true),
      new Feature("EnvironmentManager", 55, 2, 4, 29, 1, true),
      new Feature("EnvironmentManager", 55, 2, 5, 29, 1, true),
      new Feature("EnvironmentManager", 55, 2, 6, 29, 1, true),
      new Feature("EnvironmentManager", 55, 2, 7, 29, 1, true));
  } 

  /**
   * Seven entries with one name, covering 4/1, 5/0, 5/1, 5/2, 6/1, 7/0 and 7/1. The first two pass
   * false and 0; the remaining five pass true and 1.
   */
  private static Collection<Feature> getDummyEntriesFeatures() {
    return Arrays.asList(
      new Feature("INSLOG", 9, 4, 1, 7, 0, false),
      new Feature("INSLOG", 9, 5, 0, 7, 0, false),
      new Feature("INSLOG", 9, 5, 1, 7, 1, true),
      new Feature("INSLOG", 9, 5, 2, 7, 1, true),
      new Feature("INSLOG", 9, 6, 1, 7, 1, true),
      new Feature("INSLOG", 9, 7, 0, 7, 1, true),
      new Feature("INSLOG", 9, 7, 1, 7, 1, true)
    );
       
  }

  //---------------------------------------------------------------------------------

   private static Collection<Feature> getEntUserFeatures() {
	   // Returns 17 entries: one base entry for 1/0 and a 2/0 block of 16. Each call passes a
	   // name, five ints and a boolean. The 2/0 values are single bits from 1 to 65536, with 512
	   // absent. The seven "load test with" tiers use 64, 128 and 256, then 1024, 2048, 4096 and
	   // 8192.
	   return Arrays.asList(
				//product, pid, key-product, key-version, adplugin, adplugin-version
			    new Feature( "EntUser", 50, 1, 0, 24, 1, true ),
                new Feature( "EntUser", 50, 2, 0, 24, 1, true ),
                new Feature( "EntUser Jtest", 50, 2, 0, 24, 2, true ),
                new Feature( "EntUser c++test", 50, 2, 0, 24, 4, true ),
                new Feature( "EntUser .test", 50, 2, 0, 24, 8, true ),
                new Feature( "EntUser soatest", 50, 2, 0, 24, 16, true ),
                new Feature( "EntUser Insure", 50, 2, 0, 24, 32, true ),
                new Feature( "EntUser load test with 100", 50, 2, 0, 24, 64, true ),
                new Feature( "EntUser load test with 200", 50, 2, 0, 24, 128, true ),
                new Feature( "EntUser load test with 300", 50, 2, 0, 24, 256, true ),
                new Feature( "EntUser load test with 500", 50, 2, 0, 24, 1024, true ),
                new Feature( "EntUser load test with 1000", 50, 2, 0, 24, 2048, true ),
                new Feature( "EntUser load test with 2000", 50, 2, 0, 24, 4096, true ),
                new Feature( "EntUser load test with Unlimited", 50, 2, 0, 24, 8192, true ),
                new Feature( "EntUser soatest edi", 50, 2, 0, 24, 16384, true ),
                new Feature( "EntUser unit testing", 50, 2, 0, 24, 32768, true ),
                new Feature( "EntUser Concerto", 50, 2, 0, 24, 65536, true ));
   }
   
   private static Collection<Feature> getEntFloatFeatures() {
      return Arrays.asList(
   		   //product, pid, key-product, key-version, adplugin, adplugin-version
    	   new Feature( "EntFloat", 51, 1, 0, 25, 1, true ),
    	   new Feature( "EntFloat", 51, 2, 0, 25, 1, true ),
           new Feature( "EntFloat Jtest", 51, 2, 0, 25, 2, true ),
           new Feature( "EntFloat c++test", 51, 2, 0, 25, 4, true ),
           new Feature( "EntFloat .test", 51, 2, 0, 25, 8, true ),
           new Feature( "EntFloat soatest", 51, 2, 0, 25, 16, true ),
           new Feature( "EntFloat Insure", 51, 2, 0, 25, 32, true ),
           new Feature( "EntFloat load test with 100", 51, 2, 0, 25, 64, true ),
           new Feature( "EntFloat load test with 200", 51, 2, 0, 25, 128, true ),
           new Feature( "EntFloat load test with 300", 51, 2, 0, 25, 256, true ),
           new Feature( "EntFloat load test with 500", 51, 2, 0, 25, 1024, true ),
           new Feature( "EntFloat load test with 1000", 51, 2, 0, 25, 2048, true ),
           new Feature( "EntFloat load test with 2000", 51, 2, 0, 25, 4096, true ),
           new Feature( "EntFloat load test with Unlimited", 51, 2, 0, 25, 8192, true ),
           new Feature( "EntFloat soatest edi", 51, 2, 0, 25, 16384, true ),
           new Feature( "EntFloat unit testing", 51, 2, 0, 25, 32768, true ),
           new Feature( "EntFloat Concerto", 51, 2, 0, 25, 65536, true )
      );
   }
   
   /**
    * 52 entries in blocks 3/0 (11), 3/1 (12), 10/5 (12) and 10/6 (17).
    */
   private static Collection<Feature> getCTPFeatures() {
      // Values are single bits, and the User Limit names do not follow user count. The 50, 100 and
      // 250 limits use 32, 64 and 128, while 5 and 25 use 1024 and 2048. The name with value 16
      // appears only in the 3/0 block. From 3/1 on, two names take 4096 and 8192. The 10/6 block
      // adds five tiers on bits 16384 through 262144.
      return Arrays.asList(
   		   //product, pid, key-product, key-version, adplugin, adplugin-version
    	   new Feature( "CTP", 57, 3, 0, 31, 1, true ), 
    	   new Feature( "CTP API Testing", 57, 3, 0, 31, 2, true ), 
    	   new Feature( "CTP Environment Management", 57, 3, 0, 31, 4, true ), 
    	   new Feature( "CTP Service Virtualization", 57, 3, 0, 31, 8, true ), 
    	   new Feature( "CTP Test Data Management", 57, 3, 0, 31, 16, true ), 
    	   new Feature( "CTP 50 User Limit", 57, 3, 0, 31, 32, true ), 
    	   new Feature( "CTP 100 User Limit", 57, 3, 0, 31, 64, true ), 
    	   new Feature( "CTP 250 User Limit", 57, 3, 0, 31, 128, true ), 
    	   new Feature( "CTP Unlimited Users", 57, 3, 0, 31, 256, true ), 
    	   new Feature( "CTP 5 User Limit", 57, 3, 0, 31, 1024, true ),
    	   new Feature( "CTP 25 User Limit", 57, 3, 0, 31, 2048, true ),
    	   new Feature( "CTP", 57, 3, 1, 31, 1, true ),
    	   new Feature( "CTP API Testing", 57, 3, 1, 31, 2, true ),
    	   new Feature( "CTP Environment Management", 57, 3, 1, 31, 4, true ),
    	   new Feature( "CTP Service Virtualization", 57, 3, 1, 31, 8, true ),
    	   new Feature( "CTP 50 User Limit", 57, 3, 1, 31, 32, true ),
    	   new Feature( "CTP 100 User Limit", 57, 3, 1, 31, 64, true ),
    	   new Feature( "CTP 250 User Limit", 57, 3, 1, 31, 128, true ),
    	   new Feature( "CTP Unlimited Users", 57, 3, 1, 31, 256, true ),
    	   new Feature( "CTP 5 User Limit", 57, 3, 1, 31, 1024, true ),
    	   new Feature( "CTP 25 User Limit", 57, 3, 1, 31, 2048, true ),
    	   new Feature( "CTP Data Management", 57, 3, 1, 31, 4096, true ),
    	   new Feature( "CTP Data Modeling", 57, 3, 1, 31, 8192, true ),
    	   new Feature( "CTP", 57, 10, 5, 31, 1, true ),
    	   new Feature( "CTP API Testing", 57, 10, 5, 31, 2, true ),
    	   new Feature( "CTP Environment Management", 57, 10, 5, 31, 4, true ),
    	   new Feature( "CTP Service Virtualization", 57, 10, 5, 31, 8, true ),
    	   new Feature( "CTP 50 User Limit", 57, 10, 5, 31, 32, true ),
    	   new Feature( "CTP 100 User Limit", 57, 10, 5, 31, 64, true ),
    	   new Feature( "CTP 250 User Limit", 57, 10, 5, 31, 128, true ),
    	   new Feature( "CTP Unlimited Users", 57, 10, 5, 31, 256, true ),
    	   new Feature( "CTP 5 User Limit", 57, 10, 5, 31, 1024, true ),
    	   new Feature( "CTP 25 User Limit", 57, 10, 5, 31, 2048, true ),
    	   new Feature( "CTP Data Management", 57, 10, 5, 31, 4096, true ),
    	   new Feature( "CTP Data Modeling", 57, 10, 5, 31, 8192, true ),
    	   new Feature( "CTP", 57, 10, 6, 31, 1, true ),
    	   new Feature( "CTP API Testing", 57, 10, 6, 31, 2, true ),
    	   new Feature( "CTP Environment Management", 57, 10, 6, 31, 4, true ),
    	   new Feature( "CTP Service Virtualization", 57, 10, 6, 31, 8, true ),
    	   new Feature( "CTP 50 User Limit", 57, 10, 6, 31, 32, true ),
    	   new Feature( "CTP 100 User Limit", 57, 10, 6, 31, 64, true ),
    	   new Feature( "CTP 250 User Limit", 57, 10, 6, 31, 128, true ),
    	   new Feature( "CTP Unlimited Users", 57, 10, 6, 31, 256, true ),
    	   new Feature( "CTP 5 User Limit", 57, 10, 6, 31, 1024, true ),
    	   new Feature( "CTP 25 User Limit", 57, 10, 6, 31, 2048, true ),
    	   new Feature( "CTP Data Management", 57, 10, 6, 31, 4096, true ),
    	   new Feature( "CTP Data Modeling", 57, 10, 6, 31, 8192, true ),
    	   new Feature( "CTP Coverage Tier 1", 57, 10, 6, 31, 16384, true ),
    	   new Feature( "CTP Coverage Tier 2", 57, 10, 6, 31, 32768, true ),
    	   new Feature( "CTP Coverage Tier 3", 57, 10, 6, 31, 65536, true ),
    	   new Feature( "CTP Coverage Tier 4", 57, 10, 6, 31, 131072, true ),
    	   new Feature( "CTP Coverage Tier 5", 57, 10, 6, 31, 262144, true )
      );
   }
   
   /**
    * 15 entries: the same five names for 10/4, 10/5 and 10/6, with values 1, 2, 4, 8 and 16.
    */
   private static Collection<Feature> getRuleWizardFeatures() {
      return Arrays.asList(
   		   //product, pid, key-product, key-version, adplugin, adplugin-version
    	   new Feature( "RuleWizard", 58, 10, 4, 32, 1, true ),
    	   new Feature( "RuleWizard C++test", 58, 10, 4, 32, 2, true ),
    	   new Feature( "RuleWizard Jtest", 58, 10, 4, 32, 4, true ),
    	   new Feature( "RuleWizard dotTest", 58, 10, 4, 32, 8, true ),
    	   new Feature( "RuleWizard SOAtest", 58, 10, 4, 32, 16, true ),
    	   new Feature( "RuleWizard", 58, 10, 5, 32, 1, true ),
    	   new Feature( "RuleWizard C++test", 58, 10, 5, 32, 2, true ),
    	   new Feature( "RuleWizard Jtest", 58, 10, 5, 32, 4, true ),
    	   new Feature( "RuleWizard dotTest", 58, 10, 5, 32, 8, true ),
    	   new Feature( "RuleWizard SOAtest", 58, 10, 5, 32, 16, true ),
    	   new Feature( "RuleWizard", 58, 10, 6, 32, 1, true ),
    	   new Feature( "RuleWizard C++test", 58, 10, 6, 32, 2, true ),
    	   new Feature( "RuleWizard Jtest", 58, 10, 6, 32, 4, true ),
    	   new Feature( "RuleWizard dotTest", 58, 10, 6, 32, 8, true ),
    	   new Feature( "RuleWizard SOAtest", 58, 10, 6, 32, 16, true )
      );
   }
   
   /**
    * 47 entries: 15 for 10/4, then 16 each for 10/5 and 10/6, where one more name takes 65536.
    */
   private static Collection<Feature> getMLPFeatures() {
      // Values are single bits from 1 to 65536, without 512. The name after the one with 256
      // continues at 1024.
      return Arrays.asList(
   		   //product, pid, key-product, key-version, adplugin, adplugin-version
    	   new Feature( "MLP", 59, 10, 4, 33, 1, true ),
    	   new Feature( "MLP ALL", 59, 10, 4, 33, 2, true ),
    	   new Feature( "MLP Android", 59, 10, 4, 33, 4, true ),
    	   new Feature( "MLP CSV Importer", 59, 10, 4, 33, 8, true ),
    	   new Feature( "MLP Go", 59, 10, 4, 33, 16, true ),
    	   new Feature( "MLP JavaScript", 59, 10, 4, 33, 32, true ),
    	   new Feature( "MLP Objective-C", 59, 10, 4, 33, 64, true ),
    	   new Feature( "MLP PHP", 59, 10, 4, 33, 128, true ),
    	   new Feature( "MLP Python", 59, 10, 4, 33, 256, true ),
    	   new Feature( "MLP Ruby", 59, 10, 4, 33, 1024, true ),
    	   new Feature( "MLP Scala", 59, 10, 4, 33, 2048, true ),
    	   new Feature( "MLP Swift", 59, 10, 4, 33, 4096, true ),
    	   new Feature( "MLP SonarQube", 59, 10, 4, 33, 8192, true ),
    	   new Feature( "MLP TypeScript", 59, 10, 4, 33, 16384, true ),
    	   new Feature( "MLP PMD", 59, 10, 4, 33, 32768, true ),
    	   new Feature( "MLP", 59, 10, 5, 33, 1, true ),
    	   new Feature( "MLP ALL", 59, 10, 5, 33, 2, true ),
    	   new Feature( "MLP Android", 59, 10, 5, 33, 4, true ),
    	   new Feature( "MLP CSV Importer", 59, 10, 5, 33, 8, true ),
    	   new Feature( "MLP Go", 59, 10, 5, 33, 16, true ),
    	   new Feature( "MLP JavaScript", 59, 10, 5, 33, 32, true ),
    	   new Feature( "MLP Objective-C", 59, 10, 5, 33, 64, true ),
    	   new Feature( "MLP PHP", 59, 10, 5, 33, 128, true ),
    	   new Feature( "MLP Python", 59, 10, 5, 33, 256, true ),
    	   new Feature( "MLP Ruby", 59, 10, 5, 33, 1024, true ),
    	   new Feature( "MLP Scala", 59, 10, 5, 33, 2048, true ),
    	   new Feature( "MLP Swift", 59, 10, 5, 33, 4096, true ),
    	   new Feature( "MLP SonarQube", 59, 10, 5, 33, 8192, true ),
    	   new Feature( "MLP TypeScript", 59, 10, 5, 33, 16384, true ),
    	   new Feature( "MLP PMD", 59, 10, 5, 33, 32768, true ),
    	   new Feature( "MLP ESLint", 59, 10, 5, 33, 65536, true ),
    	   new Feature( "MLP", 59, 10, 6, 33, 1, true ),
    	   new Feature( "MLP ALL", 59, 10, 6, 33, 2, true ),
    	   new Feature( "MLP Android", 59, 10, 6, 33, 4, true ),
    	   new Feature( "MLP CSV Importer", 59, 10, 6, 33, 8, true ),
    	   new Feature( "MLP Go", 59, 10, 6, 33, 16, true ),
    	   new Feature( "MLP JavaScript", 59, 10, 6, 33, 32, true ),
    	   new Feature( "MLP Objective-C", 59, 10, 6, 33, 64, true ),
    	   new Feature( "MLP PHP", 59, 10, 6, 33, 128, true ),
    	   new Feature( "MLP Python", 59, 10, 6, 33, 256, true ),
    	   new Feature( "MLP Ruby", 59, 10, 6, 33, 1024, true ),
    	   new Feature( "MLP Scala", 59, 10, 6, 33, 2048, true ),
    	   new Feature( "MLP Swift", 59, 10, 6, 33, 4096, true ),
    	   new Feature( "MLP SonarQube", 59, 10, 6, 33, 8192, true ),
    	   new Feature( "MLP TypeScript", 59, 10, 6, 33, 16384, true ),
    	   new Feature( "MLP PMD", 59, 10, 6, 33, 32768, true ),
    	   new Feature( "MLP ESLint", 59, 10, 6, 33, 65536, true )
      );
   }

   /**
    * 38 entries in four blocks whose third argument is a four-digit value from 2019 to 2022 and
    * whose fourth is 0. The first block has 8 entries and each later block 10.
    */
   private static Collection<Feature> getSelenicFeatures() {
      // Single-bit values from 1 through 256, then 1024 for the last name added from the second
      // block on; 512 is not used.
      return Arrays.asList(
   		   //product, pid, key-product, key-version, adplugin, adplugin-version
    	   new Feature( "Selenic", 60, 2019, 0, 34, 1, true ),
    	   new Feature( "Selenic Generate Recommendations", 60, 2019, 0, 34, 2, true ),
    	   new Feature( "Selenic Quick Fix", 60, 2019, 0, 34, 4, true ),
    	   new Feature( "Selenic Self Healing", 60, 2019, 0, 34, 8, true ),
    	   new Feature( "Selenic API Test Creation", 60, 2019, 0, 34, 16, true ),
    	   new Feature( "Selenic Publish to DTP", 60, 2019, 0, 34, 32, true ),
    	   new Feature( "Selenic Selenium Test Creation", 60, 2019, 0, 34, 64, true ),
    	   new Feature( "Selenic Test Impact Analysis", 60, 2019, 0, 34, 128, true ),
    	   new Feature( "Selenic", 60, 2020, 0, 34, 1, true ),
    	   new Feature( "Selenic Generate Recommendations", 60, 2020, 0, 34, 2, true ),
    	   new Feature( "Selenic Quick Fix", 60, 2020, 0, 34, 4, true ),
    	   new Feature( "Selenic Self Healing", 60, 2020, 0, 34, 8, true ),
    	   new Feature( "Selenic API Test Creation", 60, 2020, 0, 34, 16, true ),
    	   new Feature( "Selenic Publish to DTP", 60, 2020, 0, 34, 32, true ),
    	   new Feature( "Selenic Selenium Test Creation", 60, 2020, 0, 34, 64, true ),
    	   new Feature( "Selenic Test Impact Analysis", 60, 2020, 0, 34, 128, true ),
    	   new Feature( "Selenic Performance Benchmarking", 60, 2020, 0, 34, 256, true ),
           new Feature( "Selenic Automation", 60, 2020, 0, 34, 1024, true ),
    	   new Feature( "Selenic", 60, 2021, 0, 34, 1, true ),
    	   new Feature( "Selenic Generate Recommendations", 60, 2021, 0, 34, 2, true ),
    	   new Feature( "Selenic Quick Fix", 60, 2021, 0, 34, 4, true ),
    	   new Feature( "Selenic Self Healing", 60, 2021, 0, 34, 8, true ),
    	   new Feature( "Selenic API Test Creation", 60, 2021, 0, 34, 16, true ),
    	   new Feature( "Selenic Publish to DTP", 60, 2021, 0, 34, 32, true ),
    	   new Feature( "Selenic Selenium Test Creation", 60, 2021, 0, 34, 64, true ),
    	   new Feature( "Selenic Test Impact Analysis", 60, 2021, 0, 34, 128, true ),
    	   new Feature( "Selenic Performance Benchmarking", 60, 2021, 0, 34, 256, true ),
           new Feature( "Selenic Automation", 60, 2021, 0, 34, 1024, true ),
    	   new Feature( "Selenic", 60, 2022, 0, 34, 1, true ),
    	   new Feature( "Selenic Generate Recommendations", 60, 2022, 0, 34, 2, true ),
    	   new Feature( "Selenic Quick Fix", 60, 2022, 0, 34, 4, true ),
    	   new Feature( "Selenic Self Healing", 60, 2022, 0, 34, 8, true ),
    	   new Feature( "Selenic API Test Creation", 60, 2022, 0, 34, 16, true ),
    	   new Feature( "Selenic Publish to DTP", 60, 2022, 0, 34, 32, true ),
    	   new Feature( "Selenic Selenium Test Creation", 60, 2022, 0, 34, 64, true ),
    	   new Feature( "Selenic Test Impact Analysis", 60, 2022, 0, 34, 128, true ),
    	   new Feature( "Selenic Performance Benchmarking", 60, 2022, 0, 34, 256, true ),
           new Feature( "Selenic Automation", 60, 2022, 0, 34, 1024, true )
      );
   }

   /**
    * A one-element list whose only call passes an empty name, five zero ints and false. The
    * initializer appends it after every other group.
    */
   private static Collection<Feature> getEmptyFeature() {
         return Arrays.asList(
      		   //product, pid, key-product, key-version, adplugin, adplugin-version
    		   new Feature("",0,0,0,0,0,false) 
         );
   }

  //---------------------------------------------------------------------------------

  private static Collection<Feature> getDotTestFeatures() {
    // Returns 157 entries in blocks from 1/0 to 10/4. The 1/0 block holds 11, including pairs of
    // distinct names with equal values (0x3, 0x5 and 0x11) and a second name with 0x1. Every value
    // is 0x1 or one bit OR'd with 0x1, for example 0x2001 = 0x2000 | 0x1. In the blocks with third
    // argument 10, the Flow Analysis name reuses 0x101, which another name holds from 4/0 to 9/5.
    return Arrays.asList(
      new Feature("dotTEST", 39, 1, 0, 13, 0x1, true),
      new Feature("TestNET", 39, 1, 0, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 1, 0, 13, 0x3, true),
      new Feature("dotTEST Static Analysis", 39, 1, 0, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 1, 0, 13, 0x5, true),
      new Feature("dotTEST Dynamic Analysis", 39, 1, 0, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 1, 0, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 1, 0, 13, 0x11, true),
      new Feature("dotTEST Team Administration", 39, 1, 0, 13, 0x11, true),
      new Feature("dotTEST GRS", 39, 1, 0, 13, 0x21, true),
      new Feature("dotTEST NUnit", 39, 1, 0, 13, 0x41, true),

      new Feature("dotTEST", 39, 1, 5, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 1, 5, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 1, 5, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 1, 5, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 1, 5, 13, 0x11, true),

      new Feature("dotTEST", 39, 1, 6, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 1, 6, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 1, 6, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 1, 6, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 1, 6, 13, 0x11, true),

      new Feature("dotTEST", 39, 2, 0, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 2, 0, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 2, 0, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 2, 0, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 2, 0, 13, 0x11, true),

      new Feature("dotTEST", 39, 3, 0, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 3, 0, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 3, 0, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 3, 0, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 3, 0, 13, 0x11, true),
      new Feature("dotTEST Security", 39, 3, 0, 13, 0x81, true),

      new Feature("dotTEST", 39, 3, 1, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 3, 1, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 3, 1, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 3, 1, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 3, 1, 13, 0x11, true),
      new Feature("dotTEST Security", 39, 3, 1, 13, 0x81, true),

      new Feature("dotTEST", 39, 4, 0, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 4, 0, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 4, 0, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 4, 0, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 4, 0, 13, 0x11, true),
      new Feature("dotTEST Security", 39, 4, 0, 13, 0x81, true),
      new Feature("dotTEST BugDetective", 39, 4, 0, 13, 0x101, true),

      new Feature("dotTEST", 39, 4, 1, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 4, 1, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 4, 1, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 4, 1, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 4, 1, 13, 0x11, true),
      new Feature("dotTEST Security", 39, 4, 1, 13, 0x81, true),
      new Feature("dotTEST BugDetective", 39, 4, 1, 13, 0x101, true),

      new Feature("dotTEST", 39, 5, 0, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 5, 0, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 5, 0, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 5, 0, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 5, 0, 13, 0x11, true),
      new Feature("dotTEST Tracer", 39, 5, 0, 13, 0x401, true),
      new Feature("dotTEST Security", 39, 5, 0, 13, 0x81, true),
      new Feature("dotTEST BugDetective", 39, 5, 0, 13, 0x101, true),
      new Feature("dotTEST Code Review", 39, 5, 0, 13, 0x801, true),
      new Feature("dotTEST Compact Framework Testing", 39, 5, 0, 13, 0x1001, true),

      new Feature("dotTEST", 39, 9, 0, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 9, 0, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 9, 0, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 9, 0, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 9, 0, 13, 0x11, true),
      new Feature("dotTEST Tracer", 39, 9, 0, 13, 0x401, true),
      new Feature("dotTEST Security", 39, 9, 0, 13, 0x81, true),
      new Feature("dotTEST BugDetective", 39, 9, 0, 13, 0x101, true),
      new Feature("dotTEST Code Review", 39, 9, 0, 13, 0x801, true),
      new Feature("dotTEST Compact Framework Testing", 39, 9, 0, 13, 0x1001, true),

      new Feature("dotTEST", 39, 9, 1, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 9, 1, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 9, 1, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 9, 1, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 9, 1, 13, 0x11, true),
      new Feature("dotTEST Tracer", 39, 9, 1, 13, 0x401, true),
      new Feature("dotTEST Security", 39, 9, 1, 13, 0x81, true),
      new Feature("dotTEST BugDetective", 39, 9, 1, 13, 0x101, true),
      new Feature("dotTEST Code Review", 39, 9, 1, 13, 0x801, true),
      new Feature("dotTEST Compact Framework Testing", 39, 9, 1, 13, 0x1001, true),

      new Feature("dotTEST", 39, 9, 2, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 9, 2, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 9, 2, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 9, 2, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 9, 2, 13, 0x11, true),
      new Feature("dotTEST Tracer", 39, 9, 2, 13, 0x401, true),
      new Feature("dotTEST Security", 39, 9, 2, 13, 0x81, true),
      new Feature("dotTEST BugDetective", 39, 9, 2, 13, 0x101, true),
      new Feature("dotTEST Code Review", 39, 9, 2, 13, 0x801, true),
      new Feature("dotTEST Compact Framework Testing", 39, 9, 2, 13, 0x1001, true),

      new Feature("dotTEST", 39, 9, 3, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 9, 3, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 9, 3, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 9, 3, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 9, 3, 13, 0x11, true),
      new Feature("dotTEST Tracer", 39, 9, 3, 13, 0x401, true),
      new Feature("dotTEST Security", 39, 9, 3, 13, 0x81, true),
      new Feature("dotTEST BugDetective", 39, 9, 3, 13, 0x101, true),
      new Feature("dotTEST Code Review", 39, 9, 3, 13, 0x801, true),
      new Feature("dotTEST Compact Framework Testing", 39, 9, 3, 13, 0x1001, true),

      new Feature("dotTEST", 39, 9, 4, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 9, 4, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 9, 4, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 9, 4, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 9, 4, 13, 0x11, true),
      new Feature("dotTEST Tracer", 39, 9, 4, 13, 0x401, true),
      new Feature("dotTEST Security", 39, 9, 4, 13, 0x81, true),
      new Feature("dotTEST BugDetective", 39, 9, 4, 13, 0x101, true),
      new Feature("dotTEST Code Review", 39, 9, 4, 13, 0x801, true),
      new Feature("dotTEST Compact Framework Testing", 39, 9, 4, 13, 0x1001, true),

      new Feature("dotTEST", 39, 9, 5, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 9, 5, 13, 0x3, true),
      new Feature("dotTEST Unit Testing", 39, 9, 5, 13, 0x5, true),
      new Feature("dotTEST Command Line Mode", 39, 9, 5, 13, 0x9, true),
      new Feature("dotTEST RuleWizard", 39, 9, 5, 13, 0x11, true),
      new Feature("dotTEST Tracer", 39, 9, 5, 13, 0x401, true),
      new Feature("dotTEST Security", 39, 9, 5, 13, 0x81, true),
      new Feature("dotTEST BugDetective", 39, 9, 5, 13, 0x101, true),
      new Feature("dotTEST Code Review", 39, 9, 5, 13, 0x801, true),
      new Feature("dotTEST Compact Framework Testing", 39, 9, 5, 13, 0x1001, true),

      new Feature("dotTEST", 39, 10, 0, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 10, 0, 13, 0x3, true),
      new Feature("dotTEST Command Line Mode", 39, 10, 0, 13, 0x9, true),
      new Feature("dotTEST Flow Analysis", 39, 10, 0, 13, 0x101, true),
      new Feature("dotTEST Automation", 39, 10, 0, 13, 0x2001, true),

      new Feature("dotTEST", 39, 10, 2, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 10, 2, 13, 0x3, true),
      new Feature("dotTEST Command Line Mode", 39, 10, 2, 13, 0x9, true),
      new Feature("dotTEST Flow Analysis", 39, 10, 2, 13, 0x101, true),
      new Feature("dotTEST Automation", 39, 10, 2, 13, 0x2001, true),
      new Feature("dotTEST Unit Test", 39, 10, 2, 13, 0x4001, true),
      new Feature("dotTEST Coverage", 39, 10, 2, 13, 0x8001, true),
      new Feature("dotTEST Desktop Command Line", 39, 10, 2, 13, 0x10001, true),

      new Feature("dotTEST", 39, 10, 3, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 10, 3, 13, 0x3, true),
      new Feature("dotTEST Command Line Mode", 39, 10, 3, 13, 0x9, true),
      new Feature("dotTEST Flow Analysis", 39, 10, 3, 13, 0x101, true),
      new Feature("dotTEST Automation", 39, 10, 3, 13, 0x2001, true),
      new Feature("dotTEST Unit Test", 39, 10, 3, 13, 0x4001, true),
      new Feature("dotTEST Coverage", 39, 10, 3, 13, 0x8001, true),
      new Feature("dotTEST Desktop Command Line", 39, 10, 3, 13, 0x10001, true),
      new Feature("dotTEST DTP Publish", 39, 10, 3, 13, 0x20001, true),

      new Feature("dotTEST", 39, 10, 4, 13, 0x1, true),
      new Feature("dotTEST Coding Standards", 39, 10, 4, 13, 0x3, true),
      new Feature("dotTEST Command Line Mode", 39, 10, 4, 13, 0x9, true),
      new Feature("dotTEST Flow Analysis", 39, 10, 4, 13, 0x101, true),
      new Feature("dotTEST Automation", 39, 10, 4, 13, 0x2001, true),
      new Feature("dotTEST Unit Test", 39, 10, 4, 13, 0x4001, true),
      new Feature("dotTEST Coverage", 39, 10, 4, 13, 0x8001, true),
      new Feature("dotTEST Desktop Command Line", 39, 10, 4, 13, 0x10001, true),
      new Feature("dotTEST DTP Publish", 39, 10, 4, 13, 0x20001, true),
      new Feature("dotTEST OWASP Rules", 39, 10, 4, 13, 0x40001, true),
      new Feature("dotTEST CWE Rules", 39, 10, 4, 13, 0x80001, true),
      new Feature("dotTEST Security Rules", 39, 10, 4, 13, 0x100001, true),
      new Feature("dotTEST PCI DSS Rules", 39, 10, 4, 13, 0x200001, true)
    );
  }

  //---------------------------------------------------------------------------------

} // EOF class file ParaSoftFeatures
