package com.ellelia.xtest.lic.client.internal.validator;
import java.util.Arrays;
import java.util.Collection;

public final class ParaSoftFeatures {
/**
 * Builds the collection of C++Test feature entries, grouped by release.
 */
private static Collection<Feature> getCppTestFeatures(){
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
}
