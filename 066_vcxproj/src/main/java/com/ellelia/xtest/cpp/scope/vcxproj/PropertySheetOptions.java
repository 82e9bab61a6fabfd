/*
 * Collects a property sheet's macros, compiler options and property-group entries as string maps,
 * resolving variable references in each value as it is added. addMacro, addCompilerOption and
 * addProperty each pass the value through the optional general resolver and then through a local
 * resolver that knows every entry added before it. Each then stores the value and registers it as
 * a variable, so the order of additions decides what later values can refer to. merge copies
 * another instance's entries in, resolved against this instance's current values. Environment
 * names are kept in a set and are not resolved.
 */
package com.ellelia.xtest.cpp.scope.vcxproj;

import com.ellelia.xtest.cpp.util.build.IBuiltInMacroResolver;
import com.ellelia.xtest.cpp.util.build.VcOptionsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertySheetOptions {

  /**
   * May be null when the no-argument constructor is used, and then values get only local
   * resolution.
   */
  private final IBuiltInMacroResolver _generalResolver;
  /**
   * Shared by all three kinds of entry, so a property added later can refer to a macro or compiler
   * option added earlier.
   */
  private final VcOptionsUtil.BuiltInMacroResolver _localResolver = new VcOptionsUtil.BuiltInMacroResolver(true);
  private final Map<String, String> _macros = new HashMap<String, String>();
  private final Map<String, String> _compilerOptions = new HashMap<String, String>();
  private final Map<String, String> _propertyGroup = new HashMap<String, String>();
  private final Set<String> _env = new HashSet<String>();
  
  public PropertySheetOptions() {
    this(null);
  }
  
  public PropertySheetOptions(IBuiltInMacroResolver generalResolver) {
    _generalResolver = generalResolver;
  }
  
  public void addMacro(String sKey, String sValue) {
    // A null key or value is logged and dropped, so nothing is stored or registered.
    if (sKey == null || sValue == null) {
      Logger.getLogger().debug("Ignore macro: " + sKey + '=' + sValue);
      return;
    }
    
    if (_generalResolver != null) {
      sValue = _generalResolver.resolveVariables(sValue);
    }
    // Runs after the general resolver, so references it leaves in place can still resolve to
    // earlier entries. For example, after addMacro("Dir", "out"), a later property whose value
    // refers to Dir is stored with "out" substituted.
    sValue = _localResolver.resolveVariables(sValue);
    Logger.getLogger().debug("Getting macro " + sKey + '=' + sValue);
    _macros.put(sKey, sValue);
    // The entry is registered only after its own value is resolved, so that value cannot see
    // itself.
    _localResolver.addVariable(sKey, sValue);
  }
  
  public void addCompilerOption(String sKey, String sValue) {
    if (sKey == null || sValue == null) {
      Logger.getLogger().debug("Ignore compiler opt: " + sKey + '=' + sValue);
      return;
    }

    if (_generalResolver != null) {
      sValue = _generalResolver.resolveVariables(sValue);
    }
    sValue = _localResolver.resolveVariables(sValue);
    Logger.getLogger().debug("Getting compiler opt: " + sKey + '=' + sValue);
    _compilerOptions.put(sKey, sValue);
    _localResolver.addVariable(sKey, sValue);
  }
  
  public void addProperty(String sKey, String sValue) {
    if (sKey == null || sValue == null) {
      Logger.getLogger().debug("Ignore property: " + sKey + '=' + sValue);
      return;
    }

    if (_generalResolver != null) {
      sValue = _generalResolver.resolveVariables(sValue);
    }
    sValue = _localResolver.resolveVariables(sValue);
    Logger.getLogger().debug("Getting property " + sKey + '=' + sValue);
    _propertyGroup.put(sKey, sValue);
    _localResolver.addVariable(sKey, sValue);
  }
  
  public void addEnv(String sEnv) {
    _env.add(sEnv);
  }
  
  /**
   * Returns the live map, so changes made by callers affect this instance and later merges.
   */
  public Map<String, String> getMacros() {
    return _macros;
  }
  
  public Map<String, String> getOptions() {
    return _compilerOptions;
  }
  
  public Map<String, String> getPropertyGroup() {
    return _propertyGroup;
  }
  
  public Set<String> getEnv() {
    return _env;
  }
  
  /**
   * Merge compiler specific options from another <code>PropertySheetOptions</code>
   * instance to this instance. Variables from target object are also resolved
   * in this method by using <code>BuiltInMacroResolver</code>.
   * 
   * @param options
   *          another <code>PropertySheetOptions</code> instance that contains
   *          compiler specific build options
   * @see VcOptionsUtil.BuiltInMacroResolver
   */
  public void merge(PropertySheetOptions options) {
    if (options == null) {
      return;
    }
    
    // Built only from this instance's values. Incoming entries are resolved against what this
    // sheet already holds, not against each other. The general resolver is not applied here, and
    // _localResolver is not updated, so later add calls do not see merged entries.
    VcOptionsUtil.BuiltInMacroResolver resolver = new VcOptionsUtil.BuiltInMacroResolver(true);
    
    resolver.addAll(_compilerOptions);
    resolver.addAll(_macros);
    mergeOptions(_macros, options.getMacros(), resolver);
    mergeOptions(_compilerOptions, options.getOptions(), resolver);
    _env.addAll(options._env);
    
    // This second resolver is built after the macro merge, so incoming property values can also
    // refer to the macros that were just merged.
    resolver = new VcOptionsUtil.BuiltInMacroResolver(true);
    resolver.addAll(_propertyGroup);
    resolver.addAll(_macros);
    mergeOptions(_propertyGroup, options.getPropertyGroup(), resolver);
  }
  
  /**
   * Merges options from given map <code>mergeFrom</code> in to existing one
   * <code>mergeTo</code>. Resolver is used to resolve "from" map values.
   */
  private static void mergeOptions(Map<String, String> mergeTo, Map<String, String> mergeFrom,IBuiltInMacroResolver resolver) {
    // A null or empty source leaves the target unchanged. Otherwise incoming keys overwrite
    // existing ones.
    if(mergeFrom == null || mergeFrom.size() == 0) {
      return;
    }
    for(Map.Entry<String, String> fromEntry: mergeFrom.entrySet()) {
      mergeTo.put(fromEntry.getKey(),resolver.resolveVariables(fromEntry.getValue()));
    }
  }
  
}
