package com.ellelia.xtest.lic.client.internal.validator;
import java.util.Arrays;
import java.util.Collection;

public final class ParaSoftFeatures {


   private static Collection<Feature> getEntUserFeatures() {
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
   
   private static Collection<Feature> getCTPFeatures() {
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
   
   private static Collection<Feature> getMLPFeatures() {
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

   private static Collection<Feature> getSelenicFeatures() {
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

   private static Collection<Feature> getEmptyFeature() {
         return Arrays.asList(
      		   //product, pid, key-product, key-version, adplugin, adplugin-version
    		   new Feature("",0,0,0,0,0,false) 
         );
   }

}
