/*
 * Replaces ${...} references in a string with values from the subclass's resolveValue. A non-empty
 * name limits matching to the ${name:...} form.
 */
package com.ellelia.xtest.cpp.util.variable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractVariableResolver {

   final String _sName;
   final Pattern _pattern;

   protected AbstractVariableResolver(String sName) {
      _sName = sName;
      if(sName != null && sName.length() > 0) {
         _pattern = Pattern.compile("([$]\\{"+_sName+":[^\\}\\{]*\\})");
      } else {
         _pattern = Pattern.compile("([$]\\{[^\\}\\{]*\\})");
      }
   }

   public String resolveVariables(String s) {
      if (s == null) {
         return s;
      }
      Matcher matcher = _pattern.matcher(s);
      while(matcher.find()) {
         String sVariable = matcher.group(1);
         // Skips "${" and, when a name is set, the name and its colon. For ${cpptest:root_dir}
         // that is 2 + 8 = 10, so root_dir remains once the closing brace is cut.
         int nameIdx = 2 + (_sName != null ? _sName.length()+1 : 0);
         String sVariableName = sVariable.substring(nameIdx, sVariable.length()-1);
         String sReplaceTo = resolveValue(sVariableName);
         // A null value leaves the reference as written. The matcher scans the original text, so
         // values inserted here are not scanned again in this call.
         if (sReplaceTo != null) {
            s = s.replace(sVariable, sReplaceTo);
         }
      }
      return s;
   }
   
   public abstract String resolveValue(String sVariableName);

}
