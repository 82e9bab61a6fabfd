/*
 * Base for sensitive-data rules whose parameters come from a nested helper. Subclasses supply the
 * parameter keys, and the helper turns the lists stored under those keys into method matchers and
 * a variable-name matcher. Sensitive and dangerous method lists are composed under the
 * dangerous-method model aspect; validating ones use the validating aspect with a "validation"
 * label. Variable names are joined into one regular expression in which each asterisk becomes a
 * wildcard.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.matcher.ILValueMatcher;
import com.ellelia.xtest.flowanalysis.matcher.ValueNameMatcher;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UElementInfo;

import java.util.List;
import java.util.regex.Pattern;

public abstract class AbstractSecuritySensitiveDataRule extends CompositeRule {
  
  protected AbstractSecuritySensitiveDataRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }
  
  protected abstract AbstractSecuritySensParams getRuleParams( ParameterizableMap params );
  
  /**
   * Helper class for retrieving security sensitive parameters of a rule.
   */
  public static abstract class AbstractSecuritySensParams {
    /**
     * Kept as given and exposed through getParameterizableMap, so every matcher created later
     * reads the same map.
     */
    protected ParameterizableMap _params;
    
    public AbstractSecuritySensParams( ParameterizableMap params ) {
      _params = params;
    }
    
    abstract public ITypeMatcher<IModelType> createStringTypeMatcher();
    
    /**
     * Subclasses return the map key for each list. Each create method calls only its own key
     * method, so a subclass may leave keys it never uses unsupported.
     */
    abstract protected String getSensitiveMethodsKey();
    abstract protected String getValidatingMethodsKey();
    abstract protected String getDangerousMethodsKey();
    abstract protected String getSensitiveVarNameKey();
    
    public AbstractMethodMatcher<IMethodDescriptor> createSensitiveMethodMatcher() {
      @SuppressWarnings("unchecked")
      List<IElementInfo> sensitiveMethods = _params.getListValue( getSensitiveMethodsKey() );
      return UElementInfo.composeMethodMatcher( ModelAspectId.DANGEROUS_METHOD_MODEL, sensitiveMethods, null, "", FAExtensions.getXmlModelElementFactory() );
    }
    
    public AbstractMethodMatcher<IMethodDescriptor> createValidatingMethodMatcher() {
      @SuppressWarnings("unchecked")
      List<IElementInfo> validatingMethods = _params.getListValue( getValidatingMethodsKey() );
      return UElementInfo.composeMethodMatcher( ModelAspectId.VALIDATING_METHOD_MODEL, validatingMethods, null, "validation", FAExtensions.getXmlModelElementFactory()  );
    }
    
    public AbstractMethodMatcher<IMethodDescriptor> createDangerousMethodMatcher() {
      @SuppressWarnings("unchecked")
      List<IElementInfo> dangerousFunctions = _params.getListValue( getDangerousMethodsKey() );
      return UElementInfo.composeMethodMatcher( ModelAspectId.DANGEROUS_METHOD_MODEL, dangerousFunctions, null, "", FAExtensions.getXmlModelElementFactory() );
    }
    
    public ILValueMatcher createSensitiveVarNameMatcher() {
      @SuppressWarnings("unchecked")
      List<IElementInfo> sensitiveVariableNames = _params.getListValue( getSensitiveVarNameKey() );
      Pattern sensVarNamePattern = createSensitiveVarNamePattern( sensitiveVariableNames );
      return new ValueNameMatcher( sensVarNamePattern );
    }
    
    private Pattern createSensitiveVarNamePattern( List<IElementInfo> sensitiveVarNames ) {
      // Needed because for an empty list the builder would hold just "(", and the trimming below
      // would cut it, leaving ")" as the pattern.
      if( sensitiveVarNames.isEmpty() ) {
        return Pattern.compile( "" );
      }
      
      StringBuilder stringBuidler = new StringBuilder( "(" );
      for( IElementInfo element : sensitiveVarNames ) {
        // Each entry's "name" property is taken raw, so regex characters other than the asterisk
        // pass into the pattern unchanged.
        stringBuidler.append( element.getProperty( "name" ).getRawValue() );
        stringBuidler.append( "|" );
      }
      // Drops the trailing separator and closes the group. For names "pass*" and "key" the builder
      // holds "(pass*|key|", this gives "(pass*|key)", and the next line turns it into
      // "(pass.*|key)".
      String string = stringBuidler.substring( 0, stringBuidler.length() - 1 ) + ")";
      string = string.replaceAll( "\\*", ".*" );
      return Pattern.compile( string );
    }

    public ParameterizableMap getParameterizableMap() {
      return _params;
    }
    
  }
}
