package com.ellelia.xtest.lic.client.internal.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Predefined license features of Parasoft Tools, grouped per product, with lookup over them.
 */
public final class ParaSoftFeatures {

  /** List of all available Parasoft Tool features */
  private final static Feature[] _TOOL_LIST;

  /** Lists of Parasoft Tools to make final array _TOOL_LIST. */
  static {
    final List<Feature> list = new ArrayList<Feature>();

    list.addAll( getCodeWizardFeatures() );
    list.addAll( getInsureFeatures() );
    list.addAll( getMagnateFeatures() );
    list.addAll( getCppTestFeatures() );
    list.addAll( getDotTestFeatures() );
    list.addAll( getWebKingFeatures() );
    list.addAll( getJtestFeatures() );
    list.addAll( getLicenseServerFeatures() );
    list.addAll( getSOAPTestFeatures() );
    list.addAll( getLoadTestFeatures() );
    list.addAll( getWebTestFeatures() );
    list.addAll( getJContractFeatures() );
    list.addAll( getDataReconFeatures() );
    list.addAll( getGUITestFeatures() );
    list.addAll( getBPELMaestroFeatures() );
    list.addAll( getTCMFeatures() );
    list.addAll( getGRSFeatures() );
    list.addAll( getPSTFeatures() );
    list.addAll( getConcertoFeatures() );
    list.addAll( getDTPFeatures() );
    list.addAll( getParasoftTestFeatures() );
    list.addAll( getVirtualizeFeatures() );
    list.addAll( getMobileTestFeatures() );
    list.addAll( getEnvironmentManagerFeatures() );
    list.addAll( getDummyEntriesFeatures() );
    list.addAll( getEntUserFeatures() );
    list.addAll( getEntFloatFeatures() );
    list.addAll( getCTPFeatures() );
    list.addAll( getRuleWizardFeatures() );
    list.addAll( getMLPFeatures() ) ;
    list.addAll( getSelenicFeatures() );
    list.addAll( getEmptyFeature() );

    _TOOL_LIST = list.toArray( new Feature[list.size()] );
  }

  private ParaSoftFeatures() {}

  /**
   * @param sName
   * @param major
   * @param minor
   * @return the Feature satisfying parameters or null if no such Feature is defined.
   */
  public static Feature getFeature( String sName, int major, int minor ) {
    for( Feature feat : _TOOL_LIST ) {
      if( (feat.getName().equalsIgnoreCase( sName )) &&
          (feat.getMajor() == major) &&
          (feat.getMinor() == minor) ) {
        return feat;
      }
    }
    Logger.getLogger().warn( "No predefined feature license for " + sName + ' ' + major + '.' + minor );
    return null;
  }

  /**
   * Returns all the predefined features for Parasoft Tools.
   */
  public static Feature[] getAllFeatures() {
    return _TOOL_LIST;
  }

  //---------------------------------------------------------------------------------

  private static List<Feature> getCodeWizardFeatures() {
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
    return list;
  }

  //---------------------------------------------------------------------------------

  private static Collection<Feature> getInsureFeatures() {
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
    final List<Feature> list = Arrays.asList(
      new Feature("Magnate", 10,4, 0, 5,0, false)
    );
    return list;
  }


  //---------------------------------------------------------------------------------

} // EOF class file ParaSoftFeatures
