/*
 * Turns one metric result into a single Metric XML element. The constructor reads the
 * report.metrics.attributes preference once. append first gathers the location reference and range
 * attributes, then writes the id, item and value, the language attributes, the configured extra
 * attributes and the gathered ones, and finally closes the element. The session data supplies the
 * locations manager that maps a result's location to a reference id.
 */
package com.ellelia.xtest.reports.internal.metrics;

import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.attributes.ILanguageAttributes;
import com.ellelia.xtest.results.locations.ILocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationStorage;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Utility for adding metric value to the report XML.
 */
class MetricValueAppender {

  private final ResultsSessionData _sessionData;
  /**
   * Stays null when the preference is empty or missing; writeLanguageAttributes then writes only
   * the four default language attributes.
   */
  private String[] _asAdditionalAttributes = null;

  MetricValueAppender( ResultsSessionData sessionData, IParasoftServiceContext context ) {
    _sessionData = sessionData;
    final Properties preferences = context.getPreferences();
    final String sAdditionalAttributes;
    sAdditionalAttributes = preferences.getProperty( "report.metrics.attributes" );
    if( UString.isEmpty( sAdditionalAttributes ) ) {
      return;
    }
    // Splits the comma separated list and trims each entry, so a value like "owner, risk" becomes
    // owner and risk.
    _asAdditionalAttributes = PreferenceUtil.prefStringToArray( sAdditionalAttributes, "," );
    for( int i = 0; i < _asAdditionalAttributes.length; i++ ) {
      _asAdditionalAttributes[i] = _asAdditionalAttributes[i].trim();
    }
  }

  /**
   * Writes a metrics value to the given xml output stream.
   * @param metric
   * @param writer must be open for writing 
   * @throws XMLStreamException 
   */
  void append( IMetricsResult metric, IndentingXMLStreamWriter writer ) throws XMLStreamException {
    // Location reference and range values are gathered into this map first and are written as
    // attributes after the language attributes.
    final Map<String, String> additionalAttributes = new HashMap<String, String>();
    appendLocation( metric, additionalAttributes );
    appendRange( metric, additionalAttributes );

    writer.writeStartElement( IMetricsXmlTags.METRIC_VALUE_TAG );
    try {
      XMLUtil.setAttribute( writer, IMetricsXmlTags.METRIC_ID_ATTR, metric.getMetricId() );
      XMLUtil.setAttribute( writer, IMetricsXmlTags.METRIC_ITEM_ID_ATTR, metric.getItemId() );
      XMLUtil.setAttribute( writer, IMetricsXmlTags.METRIC_ITEM_NAME_ATTR, metric.getItemName() );
      // The value is written with Double.toString, so 3 becomes "3.0", and large numbers use
      // exponent form, such as "1.0E7" for ten million.
      String sValue = Double.toString( metric.getMetricValue() );
      XMLUtil.setAttribute( writer, IMetricsXmlTags.METRIC_VALUE_ATTR, sValue );
      writeLanguageAttributes( writer, metric );
      // These entries are written last, in HashMap iteration order, which the map does not fix.
      for( Map.Entry<String, String> attr : additionalAttributes.entrySet() ) {
        XMLUtil.setAttribute( writer, attr.getKey(), attr.getValue() );
      }
    } finally {
      // The end element is written in finally, so a failed attribute write still tries to close
      // the Metric element before the exception leaves.
      writer.writeEndElement();
    }
  }

  private void writeLanguageAttributes( IndentingXMLStreamWriter writer, IMetricsResult metric )
    throws XMLStreamException {
    // Language attributes come from the metric's method, module, namespace and type attributes;
    // empty ones are left out of the element.
    final ILanguageAttributes langAttributes = MetricsUtil.adapt( metric );

    writeNonEmptyAttribute( writer, IMetricsXmlTags.METHOD_ATTR, langAttributes.getMethod() );
    writeNonEmptyAttribute( writer, IMetricsXmlTags.MODULE_ATTR, langAttributes.getModule() );
    writeNonEmptyAttribute( writer, IMetricsXmlTags.NAMESPACE_ATTR, langAttributes.getNamespace() );
    writeNonEmptyAttribute( writer, IMetricsXmlTags.TYPE_ATTR, langAttributes.getType() );
    if( _asAdditionalAttributes == null ) {
      return;
    }
    for( String sAttribute : _asAdditionalAttributes ) {
      // Configured names listed in ILanguageAttributes.DEFAULT_LANGUAGE_ATTRIBUTES are skipped,
      // leaving those to the writes above; other names are read straight from the metric.
      if( Arrays.asList( ILanguageAttributes.DEFAULT_LANGUAGE_ATTRIBUTES ).contains( sAttribute ) ) {
        continue;
      }
      String sAttributeValue = metric.getAttribute( sAttribute );
      writeNonEmptyAttribute( writer, sAttribute, sAttributeValue );
    }
  }

  private static void writeNonEmptyAttribute( XMLStreamWriter xmlw, String sKey, String sValue )
    throws XMLStreamException {
    // Values that UString.isEmpty reports as empty produce no attribute at all.
    if( !UString.isEmpty( sValue ) ) {
      XMLUtil.setAttribute( xmlw, sKey, sValue );
    }
  }

  private void appendLocation( IMetricsResult metric, Map<String, String> additionalAttributes ) {
    final ILocationsManager locationsManager = _sessionData.getLocationsManager();
    final ILocationAttributes locationAttributes = ResultLocationUtil.adoptToLocationAttributes( metric );
    // No locRef is added when the metric has no location attributes or the manager has no
    // reference id for them.
    final String sRef = (locationAttributes == null) ? null : locationsManager.getReferenceId( locationAttributes );
    if( sRef != null ) {
      additionalAttributes.put( "locRef", sRef );
    }
  }

  private static void appendRange( IMetricsResult metric, Map<String, String> additionalAttributes ) {
    final ILocationOwner locOwner = ResultLocationUtil.adaptToLocationOwner( metric );
    if( locOwner == null ) {
      return;
    }
    final ResultLocationStorage locStorage = new ResultLocationStorage( locOwner );
    // Range values come as properties from ResultLocationStorage; each one becomes an attribute
    // with its property name as the key.
    final Properties properties = locStorage.storeRange( false );
    for( Enumeration<?> names = properties.propertyNames(); names.hasMoreElements(); ) {
      final String sKey = (String)names.nextElement();
      additionalAttributes.put( sKey, properties.getProperty( sKey ) );
    }
  }

}
