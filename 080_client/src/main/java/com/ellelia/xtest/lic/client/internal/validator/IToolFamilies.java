/*
 * Gives each product family a sequential int code from 0 to 34, with WRONG defined as one past the
 * last.
 */
package com.ellelia.xtest.lic.client.internal.validator;

public interface IToolFamilies {
   int ALL = 0;
   int Insure = 1;
   int CodeWizard = 2;
   int WebKing = 3;
   int JT = 4;
   int Magnate = 5;
   int CPPTest = 6;
   int Inslog = 7;
   int LicenseServer = 8;
   int iidecode = 9;
   int XMLtool = 10;
   int JContract = 11;
   int DataRecon = 12;
   int testNET = 13;
   int GUITest = 14;
   int BPEL = 15;
   int TeamServer = 16;
   int GRS = 17;
   int SOATest = 18;
   /**
    * Differs from SOATest only in letter case, yet the two names carry different codes, 18 and 19.
    */
   int SOAtest = 19;
   int PST = 20;
   int LoadTest = 21;
   int Webtest = 22;
   int Concerto = 23;
   int EntUser = 24;
   int EntFloat = 25;
   int ParasoftTest = 26;
   int Virtualize = 27;
   int MobileTest = 28;
   int EnvironmentManager = 29;
   int DTP = 30;
   int CTP = 31;
   int RuleWizard = 32;
   int MLP = 33;
   int Selenic = 34; /* last known family; 'WRONG' follows it as the invalid indicator */
   /**
    * Evaluates to 35, because it is written as Selenic + 1. A family given code 35 would share
    * this value unless the expression is based on the new last family.
    */
   int WRONG = Selenic + 1;
}
