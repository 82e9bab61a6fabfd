/*
 * Builds an Analyzer from a JSON object, copying only its id, which becomes an empty string when
 * the key is absent; a null object yields null.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.analyzer;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.analyzer.Analyzer;

import org.json.JSONObject;

public final class AnalyzerParserV1_6 {

  public static Analyzer parseAnalyzer (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final Analyzer analyzer = new Analyzer();
    
    analyzer.id = obj.optString("id");
    
    return analyzer;
  }
}
