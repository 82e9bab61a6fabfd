/*
 * Immutable holder for two query strings, one passed as good and one as bad, set in the
 * constructor and read through getters.
 */
package com.ellelia.xtest.ai.assistant.documents;

public class DocumentationTestQueries {

   public DocumentationTestQueries( String goodQuery, String badQuery ) {
      _goodQuery = goodQuery;
      _badQuery = badQuery;
   }

   public String getGoodQuery() {
      return _goodQuery;
   }

   public String getBadQuery() {
      return _badQuery;
   }
   
   private final String _goodQuery;
   private final String _badQuery;
}
