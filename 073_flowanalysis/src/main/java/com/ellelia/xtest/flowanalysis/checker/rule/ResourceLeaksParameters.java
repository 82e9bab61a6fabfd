/*
 * Builds resource-leak rule parameters from the API tables kept in the test configuration
 * preferences. The constructor visits the API table once: for each API passed to visitActiveApi,
 * every customization reads that API's method list and tags each method with the API's name and
 * termination flag, and for each predefined API an explicit termination flag is recorded by API
 * id. applyModelsCustomization later turns the gathered methods into resource method descriptors,
 * and the interpreter from getInterpreter checks the recorded flags before its default.
 * addParametersToMap copies the same preference values into a parameter map.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.checker.standards.UTableViewer;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceParameters;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.UElementInfo;
import com.ellelia.xtest.language.api.models.ULValueConstraintParser;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.ResourceModelInterpreter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* Parameters for resource leak rules.
*
 */
public class ResourceLeaksParameters extends ResourceParameters
{
  /**
   * Matcher returned by the table visit in the constructor; getApiMatcher and
   * shouldProcessMemoryResource test API names against it.
   */
  private final ISimpleMatcher _apiMatcher;
  /**
   * Each customization keeps the methods gathered for it during construction; the array is stored
   * as given and walked in array order by every loop below.
   */
  private final ModelMethodsCustomization[] _customizations;
  private final String _apiPreferencesKey;
  /**
   * Filled only during construction by ApiInfoVisitor.visitPredefinedApi, keyed by API id; an API
   * whose flag property is null gets no entry.
   */
  protected final Map<String, Boolean> _dontReportAtTerminationMap = new HashMap<String, Boolean>();

  /**
   * API name that must be matched by _apiMatcher before memory resources are processed.
   */
  public static final String CPP_MEMORY_LEAKS_API = "MEMCPP";

  /**
   * Leaks at application termination are reported.
   */
  public ResourceLeaksParameters( boolean thirdPartyMethodsStoreAny,
                                  ModelMethodsCustomization[] customizations,
                                  String apiPreferencesKey)
  {
    this( thirdPartyMethodsStoreAny, false, customizations, apiPreferencesKey );
  }

  public ResourceLeaksParameters( boolean thirdPartyMethodsStoreAny,
                                  boolean dontReportLeakAtApplicationTermination,
                                  ModelMethodsCustomization[] customizations,
                                  String apiPreferencesKey)
  {
    super( thirdPartyMethodsStoreAny, dontReportLeakAtApplicationTermination);
    _customizations = customizations;
    _apiPreferencesKey = apiPreferencesKey;
    // _customizations must already be set here, because ApiInfoVisitor reads it while the visit
    // runs and fills each customization's method list.
    _apiMatcher = UTableViewer.visitCustomApisAndGetActivePredefinedApisMatcher( apiPreferencesKey, new ApiInfoVisitor());
  }

  @Override
  protected IModelInterpreter getInterpreter( ResourceModelInterpreter.IResourceMethodFilter listener)
  {
    return new ResourceModelInterpreter( listener) {
        @Override
        protected boolean getDontReportAtApplicationTermination( Map properties)
        {
          // Looks up the "API" property, which the descriptors built in
          // ModelMethodsCustomization.apply set to the API name; a recorded flag overrides the
          // default, and with no entry the superclass decides.
          Boolean value = _dontReportAtTerminationMap.get(properties.get( "API"));
          if (value != null) {
            return value;
          }
          return super.getDontReportAtApplicationTermination(properties);
        }
    };
  }

  /**
   * Stores the API table preference under its own key, then, for each API visited as active, the
   * preference of every customization for that API index; the visit runs again here and its
   * returned matcher is not kept.
   */
  public void addParametersToMap( final ParameterizableMap paramsMap)
  {
    paramsMap.setStringValue( _apiPreferencesKey,
                              FAGlobalProperties.INSTANCE.getTestConfigPropertyString( _apiPreferencesKey));
    UTableViewer.visitCustomApisAndGetActivePredefinedApisMatcher( _apiPreferencesKey,
        new UTableViewer.IApiInfoVisitor()
        {
          @Override
          public void visitActiveApi( IElementInfo apiInfo, int apiIndex)
          {
            for( int i=0; i<_customizations.length; ++i) {
              String key = _customizations[i].getPreferencesKey( apiIndex);
              paramsMap.setStringValue( key,
                                        FAGlobalProperties.INSTANCE.getTestConfigPropertyString( key));
            }
          }

          @Override
          public void visitPredefinedApi( IElementInfo apiInfo)
          {
            // do not read custom parameters
          }
        });
  }

  @Override
  protected ISimpleMatcher getApiMatcher()
  {
    return _apiMatcher;
  }

  @Override
  protected void applyModelsCustomization( IModelersBuilder modelBuilder, ResourceModelInterpreter.IResourceMethodFilter listener)
  {
    // Each customization adds its own descriptors to the same builder, in array order.
    for( int i=0; i<_customizations.length; ++i) {
      _customizations[i].apply( modelBuilder, listener, this);
    }
  }

  @Override
  public boolean shouldProcessMemoryResource()
  {
    // Needs both a memory descriptor from the superclass and an active MEMCPP API; either missing
    // gives false.
    return getMemoryDescriptor() != null && _apiMatcher.matches( CPP_MEMORY_LEAKS_API);
  }

  protected IMethodDescriptor.LValueDescriptor getAffectedDescriptor()
  {
    // Marks parameters, and the return value or this object when the method affects them, in the
    // descriptors built by apply.
    return IMethodDescriptor.LValueDescriptor.DEREF_AFFECTED;
  }

  /**
   * One set of custom methods for a model aspect; collectApiMethods must run before apply, because
   * apply builds descriptors only from methods already in _methods. Subclasses give the
   * preferences key for each API index.
   */
  public static abstract class ModelMethodsCustomization
  {
    private final ModelAspectId _aspect;
    private final List<IElementInfo> _methods = new ArrayList<IElementInfo>();

    protected ModelMethodsCustomization( ModelAspectId aspect)
    {
      _aspect = aspect;
    }

    void apply( IModelersBuilder modelBuilder, final ResourceModelInterpreter.IResourceMethodFilter listener, final ResourceLeaksParameters parameters)
    {
      UElementInfo.addModelsFromPreferenceStore( _methods, modelBuilder,
        FAExtensions.getXmlModelElementFactory(), new UElementInfo.ICustomMethodDescriptorFactory()
        {
          @Override
          public IModelDescriptor create( ElementInfo methodInfo)
          {
            Map<String, String> properties = new HashMap<String, String>();
            // These properties were stamped onto the method by collectApiMethods.
            String name = methodInfo.getProperty( "apiName").getValue();
            boolean dontReportAtTermination = methodInfo.getProperty( "dontReportAtApplicationTermination").booleanValue();
            String lValueConstraint = methodInfo.getProperty( "retValueConstraint").getValue();
            // The listener may reject the API by name, and then this method gets null instead of a
            // descriptor.
            if( !listener.filterResourceMethod( name, properties)) {
              return null;
            }
            // The "API" entry is the key the interpreter in getInterpreter uses to find a
            // termination flag.
            properties.put( "API", name);
            properties.put( "API_NOTE", name);
            // Every descriptor built here is marked as a memory resource.
            properties.put( "resourceIsMemory", Boolean.toString( true));
            return new ResourceMethodDescriptor( _aspect,
                                                 UElementInfo.getParametersDescriptorsProvider( methodInfo, parameters.getAffectedDescriptor()),
                                                 methodInfo.affectsReturnedValue() ? parameters.getAffectedDescriptor() : IMethodDescriptor.LValueDescriptor.NOT_AFFECTED,
                                                 methodInfo.affectsThisObject() ? parameters.getAffectedDescriptor() : IMethodDescriptor.LValueDescriptor.NOT_AFFECTED,
                                                 ULValueConstraintParser.valueOf( lValueConstraint, true),
                                                 properties,
                                                 dontReportAtTermination,
                                                 true,
                                                 methodInfo.getValueReturnWhenResourceIsOpen() );
          }
        });
    }

    final void collectApiMethods( int apiIndex, IElementInfo apiInfo)
    {
      String preferencesKey = getPreferencesKey( apiIndex);
      String preferencesValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString( preferencesKey);
      // The decoded elements are cast to ElementInfo below so they can take new properties.
      List<IElementInfo> methods = UTableViewer.decodePrefStoreDescriptor( preferencesValue, true);
      String apiName = apiInfo.getProperty( "name").getValue();
      // Kept as text on each method; apply reads it back with booleanValue.
      String dontReportAtTermination = apiInfo.getProperty( "dontReportAtApplicationTermination").getValue();
      for( Iterator<IElementInfo> iterator = methods.iterator(); iterator.hasNext();) {
        ElementInfo methodInfo = (ElementInfo)iterator.next();
        methodInfo.setProperty( "apiName", apiName);
        methodInfo.setProperty( "dontReportAtApplicationTermination", dontReportAtTermination);
      }
      // Appends, so calling again for the same API index adds its methods a second time.
      _methods.addAll( methods);
    }

    protected abstract String getPreferencesKey( int apiIndex);
  }

  /**
   * Used only by the constructor's table visit.
   */
  private final class ApiInfoVisitor implements UTableViewer.IApiInfoVisitor
  {
    @Override
    public void visitActiveApi( IElementInfo apiInfo, int apiIndex)
    {
      for( int i=0; i<_customizations.length; ++i) {
        _customizations[i].collectApiMethods( apiIndex, apiInfo);
      }
    }

    @Override
    public void visitPredefinedApi( IElementInfo apiInfo)
    {
      String value = apiInfo.getProperty("dontReportAtApplicationTermination").getValue();
      if (value != null) {
        _dontReportAtTerminationMap.put(apiInfo.getId(), Boolean.valueOf(value));
      }
    }
  };
}
