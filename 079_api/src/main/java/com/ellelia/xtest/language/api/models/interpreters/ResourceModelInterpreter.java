package com.ellelia.xtest.language.api.models.interpreters;

import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAspectInterpreter;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.MethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.ULValueConstraintParser;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Interprets the "resource" attribute of the models of resources (files, memory, locks, ...). Its
 * "semantics" property gives the aspect: "open", "close", "heap" (the heap a resource is
 * allocated on), "isopened", "isclosed", "check" (status methods), "safe", "forbidden",
 * "destroy", "wait" and "forceanalysis". The other properties become the properties of the
 * {@link ResourceMethodDescriptor}; besides those, "constraint" is the constraint of the returned
 * value of an opening method that succeeded and "valueWhenOpen" what a status method returns for
 * an open resource. The API of the resource is the "API" property or, without it, the model group.
 */
public class ResourceModelInterpreter extends ModelAspectInterpreter {

  /**
   * Decides which resource methods are modeled; it may add properties to the descriptor.
   */
  public interface IResourceMethodFilter {

    /**
     * @return false when the method of the API is not to be modeled
     */
    @SuppressWarnings( "rawtypes" )
    boolean filterResourceMethod( String sApi, Map properties );
  }

  /**
   * Keeps every resource method.
   */
  public static final IResourceMethodFilter EMPTY_FILTER = new IResourceMethodFilter() {
    @Override
    @SuppressWarnings( "rawtypes" )
    public boolean filterResourceMethod( String sApi, Map properties ) {
      return true;
    }
  };

  /**
   * Keys are lowercase and compared exactly, so "Open" is not a known semantics.
   */
  private static final Map<String, ModelAspectId> _SEMANTICS = new HashMap<String, ModelAspectId>();
  static {
    _SEMANTICS.put( "open", ModelAspectId.OPEN_RESOURCE_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "close", ModelAspectId.CLOSE_RESOURCE_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "heap", ModelAspectId.RESOURCE_HEAP_METHOD_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "isopened", ModelAspectId.ISOPENED_RESOURCE_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "isclosed", ModelAspectId.ISCLOSED_RESOURCE_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "check", ModelAspectId.CHECK_RESOURCE_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "safe", ModelAspectId.SAFE_METHOD_RESOURCE_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "forbidden", ModelAspectId.FORBIDDEN_METHOD_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "destroy", ModelAspectId.DESTROY_LOCK_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "wait", ModelAspectId.WAIT_COND_LOCK_MODEL ); //$NON-NLS-1$
    _SEMANTICS.put( "forceanalysis", ModelAspectId.FORCEANALYSIS_METHOD ); //$NON-NLS-1$
  }

  private final IResourceMethodFilter _filter;

  public ResourceModelInterpreter() {
    this( EMPTY_FILTER );
  }

  public ResourceModelInterpreter( IResourceMethodFilter filter ) {
    // A null filter means every resource method is kept.
    _filter = filter == null ? EMPTY_FILTER : filter;
  }

  @Override
  protected String getAttributeName() {
    return "resource"; //$NON-NLS-1$
  }

  @Override
  protected ModelAspectId getAspect( ModelAttribute attribute ) {
    // An absent or unknown "semantics" gives a null aspect.
    return _SEMANTICS.get( attribute.getProperty( "semantics" ) ); //$NON-NLS-1$
  }

  /**
   * Tells whether leaks of the resource are not to be reported when the application terminates.
   */
  @SuppressWarnings( "rawtypes" )
  protected boolean getDontReportAtApplicationTermination( Map properties ) {
    // Only a value whose text is "true", in any case, counts. A missing value or any other text
    // means false.
    Object value = properties.get( "dontReportAtApplicationTermination" ); //$NON-NLS-1$
    return value != null && Boolean.parseBoolean( value.toString() );
  }

  @Override
  protected ModelMethodDescriptor createMethodDescriptor( ModelAspectId aspect, AffectedElementsCollector collector )
    throws ModelException {
    // A copy, so adding "API" does not change the collector's map. The filter receives this same
    // copy and may add properties that end up in the descriptor.
    Map<String, Object> properties = new HashMap<String, Object>( collector.getProperties() );
    Object api = properties.get( "API" ); //$NON-NLS-1$
    // An explicit "API" property wins; the group is used only when it is absent.
    if( api == null && getMethod() != null && getMethod().getGroup() != null ) {
      api = getMethod().getGroup();
      properties.put( "API", api ); //$NON-NLS-1$
    }
    // A rejected method gets no descriptor.
    if( !_filter.filterResourceMethod( api == null ? null : api.toString(), properties ) ) {
      return null;
    }
    ILValueConstraint constraint = ULValueConstraintParser.valueOf( (String)properties.get( "constraint" ), false ); //$NON-NLS-1$
    String sValueWhenOpen = (String)properties.get( "valueWhenOpen" ); //$NON-NLS-1$
    BigInteger valueWhenOpen;
    try {
      // Surrounding blanks are allowed and the text is read as a decimal number, e.g. " 1 " gives
      // 1. Text such as "0x1" throws a ModelException naming the method.
      valueWhenOpen = sValueWhenOpen == null ? null : new BigInteger( sValueWhenOpen.trim() );
    } catch( NumberFormatException e ) {
      throw new ModelException( "Wrong valueWhenOpen of method " + getMethod() + ": " + sValueWhenOpen, e ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return new ResourceMethodDescriptor( aspect, new MethodDescriptor.ArrayParametersDescriptorsProvider( collector.getParametersDescriptors() ), collector.getReturnedValueDescriptor(),
                                         collector.getThisValueDescriptor(), constraint, properties,
                                         getDontReportAtApplicationTermination( properties ), false, valueWhenOpen );
  }
}
