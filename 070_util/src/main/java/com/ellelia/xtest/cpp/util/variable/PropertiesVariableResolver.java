/*
 * Expands variable references inside a Properties set in place. Each value first has its
 * ${property:key} references replaced from the same set, repeated a few times so chains resolve.
 * It then passes through an environment resolver and a cpptest resolver, which knows fixed
 * directory paths, the user home and a computed locale.
 */
package com.ellelia.xtest.cpp.util.variable;

import com.ellelia.xtest.cpp.util.config.UCpptestProperties;
import com.ellelia.xtest.cpp.util.nls.LocaleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertiesVariableResolver {
   
   private final List<AbstractVariableResolver> _resolvers = new ArrayList<AbstractVariableResolver>();
   
   public PropertiesVariableResolver() {
      VariableResolver variableResolver = new VariableResolver("cpptest");
      // new File("") resolves to the current working directory.
      variableResolver.addStaticVariable("working_dir", new File("").getAbsolutePath());
      variableResolver.addStaticVariable("root_dir", UCpptestProperties.getRootLocation());
      variableResolver.addStaticVariable("launcher_dir", UCpptestProperties.getLauncherLocation());
      variableResolver.addStaticVariable("etc_dir", UCpptestProperties.getEtcLocation());
      variableResolver.addStaticVariable("workspace_dir", new File(UCpptestProperties.getWorkspaceLocation()).getAbsolutePath());
      variableResolver.addStaticVariable("user_home", System.getProperty("user.home"));
      variableResolver.addDynamicVariable("locale", new LocaleValueCalculator());
      // The environment resolver runs first and matches every ${...}, including ${cpptest:...}.
      // Those stay unchanged unless an environment variable has that whole text as its name, and
      // the cpptest resolver then replaces them.
      _resolvers.add(new EnvironmentVariableResolver());
      _resolvers.add(variableResolver);
   }

   public void resolveVariables(Properties inputPrefs) {
      PropertyResolver propertyResolver = new PropertyResolver("property", inputPrefs);
      // Values are written back during iteration, so a later entry that refers to an already
      // visited key sees its resolved value.
      for (Iterator<Map.Entry<Object, Object>> iter = inputPrefs.entrySet().iterator(); iter.hasNext();) {
         Map.Entry<Object, Object> entry = iter.next();
         entry.setValue( getResolvedValue(entry.getValue().toString(), propertyResolver) );
      }
   }

   private String getResolvedValue( String sInput, AbstractVariableResolver propertyResolver ) {
      sInput = propertyResolver.resolveVariables(sInput);
      String firstResolution = sInput;
      Matcher m = propertyResolver._pattern.matcher(sInput);
      // Extra passes let chains resolve. With a=${property:b}, b=${property:c}, c=x and b not yet
      // resolved, a becomes ${property:c} and then x. A reference to a missing key never goes
      // away, so the cap of 5 ends the loop.
      int maxDepth = 5;
      while(m.find() && maxDepth > 0){
          sInput = propertyResolver.resolveVariables(sInput);
          m = propertyResolver._pattern.matcher(sInput);
          maxDepth--;
      }
      if (sInput == null) {
         sInput = firstResolution;
      }
      for (AbstractVariableResolver resolver : _resolvers) {
         sInput = resolver.resolveVariables(sInput);
      }
      return sInput;
   }
   
   private static class PropertyResolver extends AbstractVariableResolver {

      private final Properties _properties;
      
      public PropertyResolver(String sName, Properties properties) {
         super(sName);
         _properties = properties;
      }

      @Override
      public String resolveValue(String sVariableName) {
         return _properties.getProperty(sVariableName);
      }

   };
   
   private static class LocaleValueCalculator implements VariableResolver.ValueCalculator {
      
      @Override
      public String calculateValue(String locales) {
         // ${cpptest:locale} has no parameters and gets the default. ${cpptest:locale:en|ja}
         // passes en|ja, which is split on the literal bar because | is a regex operator.
         if (locales == null) {
            return LocaleUtil.DEFAULT_LOCALE;
         }
         String[] asLocales = locales.split(Pattern.quote("|"));
         String matchedLocale = LocaleUtil.chooseLocale(Arrays.asList(asLocales));
         return (matchedLocale != null) ? matchedLocale : LocaleUtil.DEFAULT_LOCALE;
      }      
   };
   
}
