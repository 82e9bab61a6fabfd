/*
 * Builds an Analyzer from a JSON object, returning null for a null object so an optional analyzer
 * node can be passed straight in.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.analyzer;

import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.analyzer.Analyzer;

/**
 * Static utility to parse Analyzer containers from json objects.
 */
public final class AnalyzerParserV1_6 {

   public static Analyzer parseAnalyzer( JSONObject analyzerJson ) {
      if( analyzerJson == null ) {
         return null;
      }

      Analyzer _analyzer = new Analyzer();
      // Uses the one-argument optString form, unlike the null-default form the other parsers pass.
      _analyzer.id = analyzerJson.optString( "id" );
      return _analyzer;
   }
}
