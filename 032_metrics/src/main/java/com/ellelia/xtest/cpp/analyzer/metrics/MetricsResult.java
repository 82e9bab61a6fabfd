/*
 * Holds one metric value computed for an item, with a string attribute map a consumer can read by
 * name. Construction copies the item's module into "module" when it is non-empty. setType,
 * setMethod and setNamespace add attributes only for non-empty values, while addAttribute
 * overwrites unconditionally. The message is the toString form "metricId on itemName=value".
 */
package com.ellelia.xtest.cpp.analyzer.metrics;

import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Basic implementation of <code>IMetricsResult</code>.
 * 
 */
public class MetricsResult implements IMetricsResult {

   public MetricsResult( String sMetricId, MetricsResultItem item, double metricValue ) {
      _item = item;
      _sMetricId = sMetricId;
      _metricValue = metricValue;
      fillAttributes();
   }

   /**
    * Runs from the constructor. _attributes is initialized at its declaration, which happens
    * before the constructor body, so it is already non-null here.
    */
   private void fillAttributes() {
      String sModule = _item.getModule();
      if( !UString.isEmptyString( sModule ) ) {
         _attributes.put( "module", sModule );
      }
   }

   /**
    * Adds/replaces attribute value.
    */
   public void addAttribute( String sName, String sValue ) {
      _attributes.put( sName, sValue );
   }

   public String getAttribute( String sName ) {
      return _attributes.get( sName );
   }

   public Set<String> getAttributeNames() {
      // Returns the map's live key set, so attributes added later also appear through it.
      return _attributes.keySet();
   }

   public String getMessage() {
      return toString();
   }

   /*
    * (non-Javadoc)
    * @see com.ellelia.xtest.results.api.IMetricsResult#getItemId()
    */
   @Override
   public String getItemId() {
      return _item.getItemId();
   }

   public String getItemName() {
      return _item.getItemName();
   }

   /*
    * (non-Javadoc)
    * @see com.ellelia.xtest.results.api.IMetricsResult#getMetricId()
    */
   @Override
   public String getMetricId() {
      return _sMetricId;
   }

   /*
    * (non-Javadoc)
    * @see com.ellelia.xtest.results.api.IMetricsResult#getMetricValue()
    */
   @Override
   public double getMetricValue() {
      return _metricValue;
   }

   @Override
   public IResultLocation getResultLocation() {
      return _item.getResultLocation();
   }

   public String getLanguageId() {
      return "cpp";
   }

   @Override
   public String toString() {
      // For example, metric "M" on item "foo" with value 3.0 gives "M on foo=3.0".
      return getMetricId() + " on " + _item.getItemName() + '=' + _metricValue;
   }

   /**
    * Changes the value after construction; getMetricValue and toString reflect the new value.
    */
   public void setValue( double metricValue ) {
      _metricValue = metricValue;
   }

   public void setType( String sType ) {
      if( UString.isEmptyString( sType ) ) {
         return;
      }
      addAttribute( "type", sType );
   }

   /**
    * Sets name of method to which result belongs.
    * Empty value will be ignored.
    * @param sMethod
    */
   public void setMethod( String sMethod ) {
      if( UString.isEmptyString( sMethod ) ) {
         return;
      }
      addAttribute( "method", sMethod );
   }

   /**
    * Sets full name (scope identifier) of name space to which result belongs to.
    * Empty value will be ignored.
    * @param sNamespace
    */
   public void setNamespace( String sNamespace ) {
      // A null namespace logs a warning naming the item, the file and the start line, which
      // assumes the location and its source range are set. Both null and empty values then return
      // without adding the attribute.
      if( sNamespace == null ) {
         Logger.getLogger().warn(
            "No namespace data for NAME=" + getItemName() + ", LOC=" +
               _item.getResultLocation().getTestableInput().getName() + ':' +
               _item.getResultLocation().getSourceRange().getStartLine() );
      }

      if( UString.isEmptyString( sNamespace ) ) {
         return;
      }
      addAttribute( "namespace", sNamespace );
   }

   private final Map<String, String> _attributes = new HashMap<String, String>();
   private final MetricsResultItem _item;
   private final String _sMetricId;
   private double _metricValue;

}
