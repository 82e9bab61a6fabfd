package com.ellelia.xtest.language.api.models.security;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAspectInterpreter;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

/**
 * The tainted data matchers of the language models of some rules: the model groups of the rules
 * (matched by the rule matcher) describe the tainting methods ("tainting" attribute on the tainted
 * values, with the properties "category" and "message"), the tainted parameters of entry points
 * ("tainted-parameter" attribute, with the same properties) and the dangerous methods ("dangerous"
 * attribute). A category is used unless the rule parameter of its id is false.
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class LanguageTaintedDataModelFactory extends AbstractTaintedDataModelFactory {

  // Passed to every model build, so all matchers of one factory see the same model groups.
  private final ISimpleMatcher<?> _ruleMatcher;

  public LanguageTaintedDataModelFactory( ISimpleMatcher<?> ruleMatcher ) {
    _ruleMatcher = ruleMatcher;
  }

  // Each create method builds from the XML models of its own aspect, read by its own interpreter.
  private AbstractMethodMatcher createMatcher( ModelAspectId aspect, ModelAspectInterpreter interpreter ) {
    IModelersBuilder builder = UModels.buildModel( UModels.getXmlModels( aspect ), interpreter, _ruleMatcher );
    return builder.getModeler( aspect );
  }

  @Override
  public AbstractMethodMatcher createTaintingMethodMatcher( ParameterizableMap params, boolean bLegacyMessage ) {
    // bLegacyMessage is not used by this factory. The category filter wraps the built matcher.
    return new EnabledCategoriesMatcher( createMatcher( ModelAspectId.TAINTING_METHOD_MODEL,
                                                        new TaintedDataInterpreter( ModelAspectId.TAINTING_METHOD_MODEL,
                                                                                    "tainting" ) ), //$NON-NLS-1$
                                         params );
  }

  @Override
  public ITypeMatcher createTaintedTypesMatcher( ParameterizableMap params, boolean bLegacyMessage ) {
    // Tainted types are not modeled by this factory, so no type is ever matched.
    return ITypeMatcher.FALSE_MATCHER;
  }

  @Override
  public AbstractMethodMatcher createTaintedParametersMatcher( ParameterizableMap params ) {
    AbstractMethodMatcher modeled = createMatcher( ModelAspectId.TAINTED_PARAMETER,
                                                   new TaintedDataInterpreter( ModelAspectId.TAINTED_PARAMETER,
                                                                               "tainted-parameter" ) ); //$NON-NLS-1$
    // The modeled parameters and SpringParamMethodMatcher are combined before wrapping, so the
    // category switches filter both.
    return new EnabledCategoriesMatcher( CompositeOrMethodMatcher.create( modeled, SpringParamMethodMatcher.INSTANCE ), params );
  }

  @Override
  public AbstractMethodMatcher createDangerousMethodsMatcher( ParameterizableMap params ) {
    // Dangerous methods carry no category. They are not wrapped, and no rule parameter switches
    // them off.
    return createMatcher( ModelAspectId.DANGEROUS_METHOD_MODEL,
                          new SimpleModelAspectInterpreter( ModelAspectId.DANGEROUS_METHOD_MODEL, "dangerous" ) ); //$NON-NLS-1$
  }

  /**
   * Reads tainted data sources into {@link TaintedDataMethodDescriptor}s.
   */
  private static final class TaintedDataInterpreter extends SimpleModelAspectInterpreter {

    TaintedDataInterpreter( ModelAspectId aspect, String sAttributeName ) {
      super( aspect, sAttributeName );
    }

    @Override
    protected ModelMethodDescriptor createMethodDescriptor( ModelAspectId aspect, AffectedElementsCollector collector )
      throws ModelException {
      // When several attributes give a category or a message, the last in the collector's order
      // wins. A property that no attribute gives stays null.
      String sCategory = null;
      String sMessage = null;
      for( ModelAttribute attribute : collector.getAttributes() ) {
        if( attribute.getProperty( "category" ) != null ) { //$NON-NLS-1$
          sCategory = attribute.getProperty( "category" ); //$NON-NLS-1$
        }
        if( attribute.getProperty( "message" ) != null ) { //$NON-NLS-1$
          sMessage = attribute.getProperty( "message" ); //$NON-NLS-1$
        }
      }
      return new TaintedDataMethodDescriptor( aspect, collector.getParametersDescriptors(),
                                              collector.getReturnedValueDescriptor(), collector.getThisValueDescriptor(),
                                              sCategory == null ? null : new TaintedDataCategory( sCategory ), sMessage );
    }
  }

  /**
   * Leaves out the tainted data of the categories switched off by the rule parameters.
   */
  private static final class EnabledCategoriesMatcher extends AbstractMethodMatcher {

    private final AbstractMethodMatcher _matcher;
    private final ParameterizableMap _params;

    EnabledCategoriesMatcher( AbstractMethodMatcher matcher, ParameterizableMap params ) {
      _matcher = matcher;
      _params = params;
    }

    @Override
    public Object getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
      Object result = _matcher.getMaskedAssociatedObject( method, type );
      if( result instanceof TaintedDataMethodDescriptor ) {
        TaintedDataCategory category = ((TaintedDataMethodDescriptor)result).getCategory();
        // The result is dropped only when the category id is a key of the parameters with the
        // value false. Null parameters or a missing key keep it. Results of other types pass
        // unchanged.
        if( category != null && _params != null && _params.getMap().containsKey( category.getId() )
            && !_params.getBooleanValue( category.getId() ).booleanValue() ) {
          return null;
        }
      }
      return result;
    }
  }
}
