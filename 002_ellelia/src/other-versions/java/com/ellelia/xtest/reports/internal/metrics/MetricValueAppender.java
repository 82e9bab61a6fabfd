/*
 * Writes one "Metric" XML element for each metrics result. The constructor reads the
 * "report.metrics.attributes" preference once, and append then builds each element. First it
 * gathers the location reference and range into a map. Then it opens the element and writes id,
 * itemId, item and val. After that come the language attributes and the configured extra
 * attributes, then the map entries. The element is always closed in a finally block.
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
import com.ellelia.xtest.results.locations.ResultLocationStorage;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class MetricValueAppender {

  private final ResultsSessionData _sessionData;

  /**
   * Stays null when the preference is missing or empty, in which case no extra attributes are
   * written.
   */
  private String[] _asAdditionalAttributes = null;

  MetricValueAppender( ResultsSessionData sessionData, IParasoftServiceContext context ) {
    _sessionData = sessionData;

    Properties prefs = context.getPreferences();
    String sAdditionalAttributes = prefs.getProperty( "report.metrics.attributes" ); //$NON-NLS-1$

    if( !UString.isEmpty( sAdditionalAttributes ) ) {
      // Splits the list on commas and trims each name, so a value of "a, b" yields the names "a"
      // and "b".
      _asAdditionalAttributes = PreferenceUtil.prefStringToArray( sAdditionalAttributes,
                                                                  "," ); //$NON-NLS-1$

      for( int i = 0; i < _asAdditionalAttributes.length; i++ ) {
        _asAdditionalAttributes[i] = _asAdditionalAttributes[i].trim();
      }
    }
  }

  void append( IMetricsResult metric, IndentingXMLStreamWriter writer ) throws XMLStreamException {
    // Location and range are only collected into this map here, not written. All attributes go out
    // in one pass right after writeStartElement, because a stream writer accepts attributes only
    // before element content. HashMap gives these entries no fixed order.
    Map<String, String> additionalAttributes = new HashMap<>();
    appendLocation( metric, additionalAttributes );
    appendRange( metric, additionalAttributes );

    writer.writeStartElement( "Metric" ); //$NON-NLS-1$
    try {
      XMLUtil.setAttribute( writer, "id", metric.getMetricId() ); //$NON-NLS-1$
      XMLUtil.setAttribute( writer, "itemId", metric.getItemId() ); //$NON-NLS-1$
      XMLUtil.setAttribute( writer, "item", metric.getItemName() ); //$NON-NLS-1$
      // The value always goes through Double.toString, so a metric value of 3 is written as "3.0".
      String sValue = Double.toString( metric.getMetricValue() );
      XMLUtil.setAttribute( writer, "val", sValue ); //$NON-NLS-1$

      writeLanguageAttributes( writer, metric );

      // Append location and range attributes
      for( Map.Entry<String, String> attr : additionalAttributes.entrySet() ) {
        XMLUtil.setAttribute( writer, attr.getKey(), attr.getValue() );
      }

    } finally {
      // Closing the element in finally keeps the writer's nesting balanced even if writing an
      // attribute throws.
      writer.writeEndElement();
    }
  }

  /**
   * The namespace read by MetricsUtil.adapt from the metric's "namespace" attribute is written as
   * "ns". Each configured extra name is read from the metric and written under that same name. Any
   * value that is null or empty is skipped.
   */
  private void writeLanguageAttributes( IndentingXMLStreamWriter writer, IMetricsResult metric ) throws XMLStreamException {
    ILanguageAttributes langAttributes = MetricsUtil.adapt( metric );

    writeNonEmptyAttribute( writer, "method", langAttributes.getMethod() ); //$NON-NLS-1$
    writeNonEmptyAttribute( writer, "module", langAttributes.getModule() ); //$NON-NLS-1$
    writeNonEmptyAttribute( writer, "ns", langAttributes.getNamespace() ); //$NON-NLS-1$
    writeNonEmptyAttribute( writer, "type", langAttributes.getType() ); //$NON-NLS-1$

    if( null != _asAdditionalAttributes ) {
      for( String sAttribute : _asAdditionalAttributes ) {
        String sAttributeValue = metric.getAttribute( sAttribute );
        writeNonEmptyAttribute( writer, sAttribute, sAttributeValue );
      }
    }
  }

  private static void writeNonEmptyAttribute( XMLStreamWriter xmlw, String sKey, String sValue )
    throws XMLStreamException {
    if( !UString.isEmpty( sValue ) ) {
      XMLUtil.setAttribute( xmlw, sKey, sValue );
    }
  }

  private void appendLocation( IMetricsResult metric, Map<String, String> additionalAttributes ) {
    ILocationsManager locationsManager = _sessionData.getLocationsManager();

    ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( metric );
    // A reference is looked up only when the metric has location attributes; otherwise sRef stays
    // null and no "locRef" is added.
    String sRef = locationAttributes == null
      ? null
      : locationsManager.getReferenceId( locationAttributes );

    if( sRef != null ) {
      additionalAttributes.put( "locRef", sRef ); //$NON-NLS-1$
    }
  }

  private static void appendRange( IMetricsResult metric, Map<String, String> additionalAttributes ) {
    ResultLocationStorage locationStorage = new ResultLocationStorage( metric );

    // Each key and value of the range properties is copied into the map as one attribute.
    Properties props = locationStorage.storeRange();

    for( Enumeration<?> propertyNames = props.propertyNames(); propertyNames.hasMoreElements(); ) {
      String sKey = (String)propertyNames.nextElement();
      additionalAttributes.put( sKey, props.getProperty( sKey ) );
    }
  }
}
