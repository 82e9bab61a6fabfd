package com.ellelia.xtest.cpp.util.tool;

/**
 * Defines various constants related to <code>C/C++test</code>.
 */
public interface ICppTestToolConstants {

   /**
    * The tool name.
    */
   public static final String CPPTEST_TOOL_IDENTIFIER = "c++test";

   /**
    * The tool version.
    */
   public static final String CPPTEST_TOOL_VERSION = System.getProperty("cpptestcli.version", "2025.1.0");

   /**
    * The version used internally.
    */
   public static final String CPPTEST_TOOL_VERSION_INTERNAL =
      System.getProperty("cpptestcli.version.internal", "10.7.2");

   /**
    * The tool version build ID, it is used to distinguish between different builds in the same internal version.
    */
   public static final String CPPTEST_TOOL_VERSION_BUILD_ID = System.getProperty("cpptestcli.build", "0");

   /**
    * The tool version followed by the internal version and build ID.
    */
   public static final String CPPTEST_TOOL_DISPLAY_VERSION = CPPTEST_TOOL_VERSION + " (" + CPPTEST_TOOL_VERSION_INTERNAL + '.' + CPPTEST_TOOL_VERSION_BUILD_ID + ')';

   /**
    * The tool display name.
    */
   public static final String CPPTEST_TOOL_DISPLAY_NAME = System.getProperty("cpptestcli.name", "C/C++test");

   /**
    * Product name that was used in legacy versions.
    */
   public static final String CPPTEST_LEGACY_TOOL_NAME = "DTP Engine for C/C++";

}
