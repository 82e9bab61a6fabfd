package com.ellelia.xtest.lic.client.internal.validator;
import java.util.ArrayList;
import java.util.Collection;

public final class ParaSoftFeatures {

   private static Collection<Feature> getWebTestFeatures() {
      Collection<Feature> webtestFeatures = new ArrayList<Feature>();
      {
         // SOAtest Features
         for( int i = 0; i <= 0; i++ ) {
            webtestFeatures.add( new Feature( "SOAtest", 0x30, 6, i, 0x16, 0x1, true ) );
            webtestFeatures.add( new Feature( "SOAtest RuleWizard", 0x30, 6, i, 0x16, 0x2, true ) );
            webtestFeatures.add( new Feature( "SOAtest Command Line", 0x30, 6, i, 0x16, 0x4, true ) );
            webtestFeatures.add( new Feature( "SOAtest SOA", 0x30, 6, i, 0x16, 0x8, true ) );
            webtestFeatures.add( new Feature( "SOAtest Web", 0x30, 6, i, 0x16, 0x10, true ) );
            webtestFeatures.add( new Feature( "SOAtest Web Service Enabled", 0x30, 6, i, 0x16, 0x20, true ) );
         }
         for( int i = 0; i <= 10; i++ ) {
            if( i == 3 ) {
               continue; // 9.3 has no entries
            }
            webtestFeatures.add( new Feature( "SOAtest", 0x30, 9, i, 0x16, 0x1, true ) );
            webtestFeatures.add( new Feature( "SOAtest RuleWizard", 0x30, 9, i, 0x16, 0x2, true ) );
            webtestFeatures.add( new Feature( "SOAtest Command Line", 0x30, 9, i, 0x16, 0x4, true ) );
            webtestFeatures.add( new Feature( "SOAtest SOA", 0x30, 9, i, 0x16, 0x8, true ) );
            webtestFeatures.add( new Feature( "SOAtest Web", 0x30, 9, i, 0x16, 0x10, true ) );
            if( i >= 8 ) {
               webtestFeatures.add( new Feature( "SOAtest Server API Enabled", 0x30, 9, i, 0x16, 0x20, true ) );
            } else {
               webtestFeatures.add( new Feature( "SOAtest Web Service Enabled", 0x30, 9, i, 0x16, 0x20, true ) );
            }
            webtestFeatures.add( new Feature( "SOAtest Jtest Connect", 0x30, 9, i, 0x16, 0x40, true ) );
            if( i >= 1 ) {
               webtestFeatures.add( new Feature( "SOAtest Stub Desktop", 0x30, 9, i, 0x16, 0x80, true ) );
               webtestFeatures.add( new Feature( "SOAtest Stub Server", 0x30, 9, i, 0x16, 0x100, true ) );
            }
            if( i >= 2 ) {
               webtestFeatures.add( new Feature( "SOAtest Message Packs", 0x30, 9, i, 0x16, 0x400, true ) );
            }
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
         for( int i = 5; i <= 6; i++ ) {
            webtestFeatures.add( new Feature( "SOAtest", 0x30, 10, i, 0x16, 0x1, true ) );
            webtestFeatures.add( new Feature( "SOAtest RuleWizard", 0x30, 10, i, 0x16, 0x2, true ) );
            webtestFeatures.add( new Feature( "SOAtest Command Line", 0x30, 10, i, 0x16, 0x4, true ) );
            webtestFeatures.add( new Feature( "SOAtest SOA", 0x30, 10, i, 0x16, 0x8, true ) );
            webtestFeatures.add( new Feature( "SOAtest Web", 0x30, 10, i, 0x16, 0x10, true ) );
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
            webtestFeatures.add( new Feature( "SOAtest Requirements Traceability", 0x30, 10, i, 0x16, 0x8000,
                  true ) );
            webtestFeatures.add( new Feature( "SOAtest API Security Testing", 0x30, 10, i, 0x16, 0x10000,
                  true ) );
         }
         for( int i = 6; i <= 6; i++ ) {
            webtestFeatures.add( new Feature( "SOAtest Extension Framework", 0x30, 10, i, 0x16, 0x20000,
                  true ) );
            webtestFeatures.add( new Feature( "SOAtest LLM Integration", 0x30, 10, i, 0x16, 0x40000,
                  true ) );
         }
      }
      return webtestFeatures;
   }

   // JContract Features
   private static Collection<Feature> getJContractFeatures() {
      Collection<Feature> jcontractFeatures = new ArrayList<Feature>();
      {
         for( int i = 0; i <= 2; i++ ) {
            jcontractFeatures.add( new Feature( "JContract", 0x21, 1, i, 0xb, 0x0, false ) );
         }
         jcontractFeatures.add( new Feature( "JContract", 0x21, 1, 5, 0xb, 0x0, false ) );
      }
      return jcontractFeatures;
   }

   // DataRecon Features
   private static Collection<Feature> getDataReconFeatures() {
      Collection<Feature> dataReconFeatures = new ArrayList<Feature>();
      {
         for( int i = 0; i <= 0; i++ ) {
            dataReconFeatures.add( new Feature( "DataRecon", 0x22, 1, i, 0x0c, 0x1, true ) );
            dataReconFeatures.add( new Feature( "DataRecon JDBCMonitor", 0x22, 1, i, 0x0c, 0x2, true ) );
         }
         for( int i = 2; i <= 2; i++ ) {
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
            dataReconFeatures.add( new Feature( "DataRecon GRS", 0x22, 1, i, 0x0c, 0x401, true ) );
            dataReconFeatures.add( new Feature( "DataRecon Command Line", 0x22, 1, i, 0x0c, 0x801, true ) );
            dataReconFeatures.add( new Feature( "DataRecon Remote Publishing", 0x22, 1, i, 0x0c, 0x1001,
                  true ) );
         }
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
      Collection<Feature> guitestFeatures = new ArrayList<Feature>();
      {
         for( int i = 0; i <= 0; i++ ) {
            guitestFeatures.add( new Feature( "GUITest", 0x28, 1, i, 0xe, 0x1, true ) );
            guitestFeatures.add( new Feature( "GUITest Command Line", 0x28, 1, i, 0xe, 0x3, true ) );
         }
      }
      return guitestFeatures;
   }
}
