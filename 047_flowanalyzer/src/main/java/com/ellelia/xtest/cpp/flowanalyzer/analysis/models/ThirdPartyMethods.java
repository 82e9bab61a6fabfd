package com.ellelia.xtest.cpp.flowanalyzer.analysis.models;

import java.util.List;

/**
 * The third party (library) functions the C/C++ parser handles specially: the ones whose code is
 * analyzed like the code of the analyzed files (from "3rd_party_to_analyze.xml") and the ones
 * whose declarations are kept in the IL data (from "3rd_party_to_include.xml").
 */
public class ThirdPartyMethods extends ThirdPartyToAnalyze {

  /**
   * The list is read once, on first use. It is guarded by the synchronized getItemsToInclude.
   */
  private static List<Item> _ITEMS_TO_INCLUDE = null;

  public static List<Item> getItemsToAnalyze() {
    return getItems();
  }

  public static synchronized List<Item> getItemsToInclude() {
    if( _ITEMS_TO_INCLUDE == null ) {
      _ITEMS_TO_INCLUDE = readItems( "3rd_party_to_include.xml" ); //$NON-NLS-1$
    }
    return _ITEMS_TO_INCLUDE;
  }

  /**
   * Returns the engine representations of the items separated with ';', which changes whenever
   * the list changes.
   */
  public static String getItemsStringRepresentation( List<Item> items ) {
    // Every item ends with ';'. Items represented as "a" and "b" give "a;b;".
    StringBuilder sb = new StringBuilder();
    for( Item item : items ) {
      sb.append( item.getEngineRepresentation() ).append( ';' );
    }
    return sb.toString();
  }
}
