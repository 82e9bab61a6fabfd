package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A method descriptor of a resource aspect (open, close, status of a resource). Its properties
 * come from the model: "API" (the names of the resource APIs, separated by ','), "API_NOTE",
 * "errorMessage", "causeMessage", "pointMessage", "trackedVariablesMessage", "resourceIsMemory",
 * "returnRefToResource", "notInHeapAllocationAllowed" and "matcher" (the matcher of the methods
 * closing the resource).
 */
public class ResourceMethodDescriptor extends CorrectValueMethodDescriptor {

  private static final long serialVersionUID = 1L;

  private final Map<String, Object> _properties;
  private final boolean _bDontReportLeakAtApplicationTermination;
  private final boolean _bCustom;
  private final BigInteger _returnedValueWhenResourceIsOpen;

  @SuppressWarnings( { "rawtypes", "unchecked" } )
  public ResourceMethodDescriptor( ModelAspectId aspect, LValueDescriptor[] aParameters, LValueDescriptor returnedValue,
                                   LValueDescriptor thisValue, Map properties,
                                   boolean bDontReportLeakAtApplicationTermination, boolean bCustom ) {
    // The array is wrapped as a parameters provider. There is no return value constraint, and the
    // open value takes its default.
    this( aspect, new ArrayParametersDescriptorsProvider( aParameters ), returnedValue, thisValue, null, properties,
          bDontReportLeakAtApplicationTermination, bCustom, null );
  }

  @SuppressWarnings( "rawtypes" )
  public ResourceMethodDescriptor( ModelAspectId aspect, IParametersDescriptorsProvider parameters,
                                   LValueDescriptor returnedValue, LValueDescriptor thisValue, Map properties,
                                   boolean bDontReportLeakAtApplicationTermination, boolean bCustom ) {
    this( aspect, parameters, returnedValue, thisValue, null, properties, bDontReportLeakAtApplicationTermination, bCustom,
          null );
  }

  @SuppressWarnings( { "rawtypes", "unchecked" } )
  public ResourceMethodDescriptor( ModelAspectId aspect, IParametersDescriptorsProvider parameters,
                                   LValueDescriptor returnedValue, LValueDescriptor thisValue,
                                   ILValueConstraint returnValueConstraint, Map properties,
                                   boolean bDontReportLeakAtApplicationTermination, boolean bCustom,
                                   BigInteger returnedValueWhenResourceIsOpen ) {
    // The last argument of the parent is always null for resource descriptors.
    super( aspect, parameters, returnedValue, thisValue, returnValueConstraint, null );
    // Copied so that later changes to the caller's map do not show here. A null map leaves every
    // property absent, so the string getters return null and the flags false.
    _properties = properties == null ? new HashMap<String, Object>() : new HashMap<String, Object>( properties );
    _bDontReportLeakAtApplicationTermination = bDontReportLeakAtApplicationTermination;
    _bCustom = bCustom;
    // Without a given value, a status method is taken to return 1 while the resource is open.
    _returnedValueWhenResourceIsOpen = returnedValueWhenResourceIsOpen == null ? BigInteger.ONE
                                                                               : returnedValueWhenResourceIsOpen;
  }

  private String getString( String sKey ) {
    Object value = _properties.get( sKey );
    // Non-string values are read through toString.
    return value == null ? null : value.toString();
  }

  /**
   * Returns the names of the APIs of the resource.
   */
  public Collection<String> getApis() {
    String sApis = getString( "API" ); //$NON-NLS-1$
    if( sApis == null ) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<String>();
    // Names are trimmed and blank pieces dropped: "a, ,b " gives [a, b].
    for( String sApi : sApis.split( "," ) ) { //$NON-NLS-1$
      if( sApi.trim().length() > 0 ) {
        result.add( sApi.trim() );
      }
    }
    return result;
  }

  /**
   * Tells whether the resource belongs to one of the given APIs.
   */
  public boolean sameApi( Collection<String> apis ) {
    // Compares exact trimmed names. A resource without "API" matches nothing.
    for( String sApi : getApis() ) {
      if( apis.contains( sApi ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tells whether both resources belong to a common API.
   */
  public boolean sameApi( ResourceMethodDescriptor other ) {
    // A null other resource shares no API.
    return other != null && sameApi( other.getApis() );
  }

  public String getApiNote() {
    return getString( "API_NOTE" ); //$NON-NLS-1$
  }

  public String getErrorMessagePattern() {
    return getString( "errorMessage" ); //$NON-NLS-1$
  }

  public String getCauseMessage() {
    return getString( "causeMessage" ); //$NON-NLS-1$
  }

  public String getPointMessage() {
    return getString( "pointMessage" ); //$NON-NLS-1$
  }

  public String getTrackedVariablesMessage() {
    return getString( "trackedVariablesMessage" ); //$NON-NLS-1$
  }

  public boolean isMemory() {
    // parseBoolean is true only for "true" in any case. Absent or other text gives false.
    return Boolean.parseBoolean( getString( "resourceIsMemory" ) ); //$NON-NLS-1$
  }

  /**
   * Tells whether the method returns a reference to the resource it opens (rather than a handle).
   */
  public boolean isReturnRefToResource() {
    return Boolean.parseBoolean( getString( "returnRefToResource" ) ); //$NON-NLS-1$
  }

  public boolean notInHeapAllocationAllowed() {
    return Boolean.parseBoolean( getString( "notInHeapAllocationAllowed" ) ); //$NON-NLS-1$
  }

  /**
   * Returns the matcher of the methods closing the resource, or null.
   */
  @SuppressWarnings( "unchecked" )
  public AbstractMethodMatcher<MultiAspectModelDescriptor> getCloseMatcher() {
    Object matcher = _properties.get( "matcher" ); //$NON-NLS-1$
    // A value of any other kind is treated as no matcher.
    return matcher instanceof AbstractMethodMatcher ? (AbstractMethodMatcher<MultiAspectModelDescriptor>)matcher : null;
  }

  public boolean dontReportLeakAtApplicationTermination() {
    return _bDontReportLeakAtApplicationTermination;
  }

  /**
   * Tells whether the resource comes from the settings rather than from a model file.
   */
  public boolean isCustom() {
    return _bCustom;
  }

  /**
   * Returns what a status method (CHECK_RESOURCE_MODEL) returns while the resource is open.
   */
  public BigInteger getReturnedValueWhenResourceIsOpen() {
    return _returnedValueWhenResourceIsOpen;
  }
}
