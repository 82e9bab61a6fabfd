/*
 * MSBuild element and attribute names plus the INCLUDE environment variable name, shared as
 * constants by the vcxproj readers; PropertySheetHandler imports them statically and matches SAX
 * element names against them with case-sensitive String.equals, so each value must match the
 * project file's spelling exactly.
 */
package com.ellelia.xtest.cpp.scope.vcxproj;

public interface IVCXProjConstants {

  public final static String IMPORT_NODE = "Import";
  public final static String IMPORT_GROUP_NODE = "ImportGroup";
  public final static String ITEM_GROUP_NODE = "ItemGroup";
  public final static String EXCLUDED_FROM_BUILD_NODE = "ExcludedFromBuild";
  public final static String CL_COMPILE_NODE = "ClCompile";
  public final static String CL_INCLUDE_NODE = "ClInclude";
  public final static String CUSTOM_BUILD_NODE = "CustomBuild";
  public final static String ITEM_DEFINITION_GROUP_NODE = "ItemDefinitionGroup";
  public final static String BUILD_MACRO_NODE = "BuildMacro";
  public final static String PROPERTY_GROUP_NODE = "PropertyGroup";
  public final static String PROJECT_CONFIGURATION_NODE = "ProjectConfiguration";
  public final static String ENVIRONMENT_VARIABLE_NODE = "EnvironmentVariable";

  /**
   * An environment variable name, not an XML element or attribute.
   */
  public final static String INCLUDE_ENV_VAR = "INCLUDE";

  /**
   * Picks out specially labelled groups, such as UserMacros and PropertySheets, in
   * PropertySheetHandler.
   */
  public final static String LABEL_ATTRIBUTE = "Label";
  public final static String INCLUDE_ATTRIBUTE = "Include";
}
