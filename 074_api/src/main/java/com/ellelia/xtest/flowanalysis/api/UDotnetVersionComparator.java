package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.language.api.IModelMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper to compare most recent version of dotnet framework for given assembly.
 */
public class UDotnetVersionComparator {

  /** Type of a version comparison result. */
  public enum VersionCompareResult {
    UNKNOWN,
    BIGGER,
    EQUAL,
    LOWER
  }
  
  private Map<IModelMethod, String> _modelMethodToAssemblyPath = new HashMap<IModelMethod, String>();
  
  private Map<String, Map<String, String>> _assemblyPathToNetFrameworkVersions = new HashMap<String, Map<String, String>>();
  
  /**
   * Adds method model with assembly path in which it is defined.
   * @param sAssemblyPath Assembly path for the method model.
   * @param modelMethod Method model.
   */
  public void addModelMethod(String sAssemblyPath, IModelMethod modelMethod) {
    _modelMethodToAssemblyPath.put(modelMethod, sAssemblyPath);
  }
  
  /**
   * Adds versions of the dotnet environment used to build given assembly.
   * @param sAssemblyPath Assembly path.
   * @param sNetFrameworkKind Kind of dot net framework.
   * @param sVersion Version of dotnet framework.
   */
  public void addNetFrameworkVersions(String sAssemblyPath, String sNetFrameworkKind, String sVersion) {
    Map<String, String> frameworkTargets = _assemblyPathToNetFrameworkVersions.get(sAssemblyPath);
    if (frameworkTargets == null) {
      frameworkTargets = new HashMap<String, String>();
      _assemblyPathToNetFrameworkVersions.put(sAssemblyPath, frameworkTargets);
    }
    frameworkTargets.put(sNetFrameworkKind, sVersion);
  }
  
  /**
   * Compares given dotnet framework version with version over which method model was created.
   * @param modelMethod given method model.
   * @param sName dotnet framework name.
   * @param sVersion dotnet framework version to compare.
   * @return comparision result.
   */
  public VersionCompareResult compareDotnetVersion(IModelMethod modelMethod, String sName, String sVersion) {
    int iVersionToCompare = convertVersion(sVersion);
    String sActualVersion = getActualVersion(modelMethod, sName);
    int iActualVersion = convertVersion(sActualVersion);
    // -1 is the sentinel for unparseable or missing input, and it yields UNKNOWN instead of any
    // ordering.
    if (iVersionToCompare == -1 || iActualVersion == -1) {
      return VersionCompareResult.UNKNOWN;
    }
    // LOWER means the assembly's actual version is below the requested one.
    int iCompare = compareVersionComponents(sActualVersion, sVersion);
    if (iCompare < 0) {
      return VersionCompareResult.LOWER;      
    }
    if (iCompare > 0) {
      return VersionCompareResult.BIGGER;      
    }
    return VersionCompareResult.EQUAL;
  }

  private String getActualVersion(IModelMethod modelMethod, String sName) {
    // Returns null when the method or the assembly was never registered, and compareDotnetVersion
    // then reports UNKNOWN.
    String sAssemblyPath = _modelMethodToAssemblyPath.get(modelMethod);
    if (sAssemblyPath == null) {
      return null;
    }
    Map<String, String> frameworkTargets = _assemblyPathToNetFrameworkVersions.get(sAssemblyPath);
    if (frameworkTargets == null) {
      return null;
    }
    return frameworkTargets.get(sName);
  }

  private static int compareVersionComponents(String sLeft, String sRight) {
    String[] left = sLeft.split("\\.", -1);
    String[] right = sRight.split("\\.", -1);
    for (int i = 0; i < Math.max(left.length, right.length); i++) {
      int iLeft = i < left.length && !left[i].isEmpty() ? Integer.parseInt(left[i]) : 0;
      int iRight = i < right.length && !right[i].isEmpty() ? Integer.parseInt(right[i]) : 0;
      if (iLeft != iRight) {
        return iLeft < iRight ? -1 : 1;
      }
    }
    return 0;
  }

  /**
   * Dots are removed and the result is right-padded to three digits, for example "4.5" becomes 450
   * and "4.6.1" becomes 461. Null or non-digit input gives -1. An empty string pads to "000",
   * which is 0.
   */
  private int convertVersion(String sVersion) {
    if (sVersion == null) {
      return -1;
    }
    sVersion = sVersion.replace(".", "");
    // Padding only lengthens strings; the ordering itself is decided component by component in
    // compareVersionComponents.
    while (sVersion.length() < 3) {
      sVersion += "0";
    }
    for (char ch : sVersion.toCharArray()) {
      if (!Character.isDigit(ch)) {
        return -1;
      }
    }
    return Integer.parseInt(sVersion);
  }

  /**
   * Clears all information about versions and assemblies.
   */
  public void clear() {
    // New maps are assigned rather than cleared, so callers holding no references are unaffected
    // either way.
    _modelMethodToAssemblyPath = new HashMap<IModelMethod, String>();
    _assemblyPathToNetFrameworkVersions = new HashMap<String, Map<String,String>>();
  }
  
  /**
   * Global access point to the singleton.
   */
  public static UDotnetVersionComparator INSTANCE = new UDotnetVersionComparator();

}
