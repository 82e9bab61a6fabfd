/*
 * Loads Groovy scripts by name from directories named in the service context's preferences, and
 * either instantiates the script class or runs it with an optional bound object. Each call builds
 * a fresh engine from getScriptLocations, so the search roots match the preferences at call time.
 * Every failure is rethrown as ScriptingException with the original cause.
 */
package com.ellelia.xtest.cpp.util.scripting;

import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import groovy.lang.Binding;
import groovy.lang.Script;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScriptingUtil {
  
  private static final String CONNECTOR_NAME = "connector";
  private static final String SCRIPTS_DIR_PROPERTY_PREFIX = "cpptest.scripting.dir.";
  
  private ScriptingUtil() {}
  
  public static Object getInstance(String scriptName, IParasoftServiceContext context) throws ScriptingException {
    GroovyScriptEngine engine = new GroovyScriptEngine(getScriptLocations(context));
    Object instance = null;
    try {
      Class<?> c = engine.loadScriptByName(scriptName);
      // Catching Throwable also wraps class loading errors and anything the script's constructor
      // throws; the returned object is constructed but not yet run.
      instance = c.newInstance();
    } 
    catch (Throwable t) {
      throw new ScriptingException("Failed to create script instance", t);
    }
    return instance;
  }
  
  public static boolean isScriptFile(String s) {
    return (s != null && s.endsWith(".groovy"));
  }
  
  public static Object runScript(String scriptName, Object connector, IParasoftServiceContext context) throws ScriptingException {
    GroovyScriptEngine engine = new GroovyScriptEngine(getScriptLocations(context));
    Binding binding = new Binding();
    // With no connector the variable stays unbound, so a script that reads it fails at run time,
    // and that failure is wrapped below.
    if (connector != null) {
      binding.setVariable(CONNECTOR_NAME, connector);
    }
    Script script = null;
    Object result = null;
    try {
      script = engine.createScript(scriptName, binding);
    } 
    catch (ScriptException e) {
      throw new ScriptingException("Failed to create script", e);
    } 
    catch (ResourceException e) {
      throw new ScriptingException("Failed to create script", e);
    }
    try {
      result = script.run();
    } 
    catch (Exception e) {
      throw new ScriptingException("Script execution failed", e);
    }
    return result;
  }
  
  private static URL[] getScriptLocations(IParasoftServiceContext context) {
    List<URL> scriptLocations = new ArrayList<URL>();
    for (Map.Entry<Object, Object> entry : context.getPreferences().entrySet()) {
      // Keys are cast to String, so a non-string key throws ClassCastException. For example, the
      // key cpptest.scripting.dir.main with the value /opt/scripts adds that directory's URL as a
      // root; no matching keys yields an empty array.
      if (((String) entry.getKey()).startsWith(SCRIPTS_DIR_PROPERTY_PREFIX)) {
        URL location = IOUtil.toUrl(new File((String) entry.getValue()));
        scriptLocations.add(location);
      }
    }
    return scriptLocations.toArray(new URL[scriptLocations.size()]);
  }
}
