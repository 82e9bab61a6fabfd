/*
 * Turns one mlearning result into an MLData element on the temporary stream writer: language
 * attributes, configured extra attributes, a location reference and range attributes, then one
 * Data child per id/value entry. The extra attribute names are read once from preferences in the
 * constructor. The location reference id comes from the same session locations manager whose
 * locations the report writer later writes into the final file.
 */
package com.ellelia.xtest.reports.internal.mlearning;

import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.xml.ResultsSessionData;
import com.ellelia.xtest.results.api.IMLearningResult;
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

/**
 * Appends mlearning values to the temporary mlearning file.
 */
class MLearningValueAppender {
  private final ResultsSessionData _sessionData;
  /**
   * Null when the preference is empty, which writeLanguageAttributes checks before use; otherwise
   * it holds trimmed names, so an entry " size" is looked up as "size".
   */
  private String[] _asAdditionalAttributes;

  MLearningValueAppender( ResultsSessionData sessionData, IParasoftServiceContext context ) {
    _asAdditionalAttributes = null;

    _sessionData = sessionData;
    Properties preferences = context.getPreferences();
    String sAdditionalAttributes = preferences.getProperty( "report.mlearning.attributes" ); //$NON-NLS-1$
    if (!UString.isEmpty( sAdditionalAttributes )) {
      _asAdditionalAttributes = PreferenceUtil.prefStringToArray( sAdditionalAttributes, "," ); //$NON-NLS-1$
      for( int i = 0; i < _asAdditionalAttributes.length; i++ ) {
        _asAdditionalAttributes[i] = _asAdditionalAttributes[i].trim();
      }
    }
  }

  void append( IMLearningResult mlearning, IndentingXMLStreamWriter writer )
    throws XMLStreamException
  {
    // Location and range values are gathered before the start element because all attributes must
    // be written before the first Data child.
    Map<String, String> additionalAttributes = new HashMap<String, String>();
    appendLocation( mlearning, additionalAttributes );
    appendRange( mlearning, additionalAttributes );

    writer.writeStartElement( "MLData" ); //$NON-NLS-1$
    // The finally block always closes MLData, even when a write fails, so the enclosing Values
    // element stays balanced for later results.
    try {
      writeLanguageAttributes( writer, mlearning );

      // A HashMap is used, so the order of these attributes in the output is not fixed.
      for( Map.Entry<String, String> attr : additionalAttributes.entrySet() ) {
        XMLUtil.setAttribute( writer, attr.getKey(), attr.getValue() );
      }

      // Each map entry becomes one Data element; for example, entry 3 to 7 is written as id="3"
      // val="7".
      for( Map.Entry<Integer, Integer> attr : mlearning.getValueMap().entrySet() ) {
        writer.writeStartElement( "Data" ); //$NON-NLS-1$
        XMLUtil.setAttribute( writer, "id", String.valueOf( attr.getKey() ) ); //$NON-NLS-1$
        XMLUtil.setAttribute( writer, "val", String.valueOf( attr.getValue() ) ); //$NON-NLS-1$
        writer.writeEndElement();
      }
    } finally {
      writer.writeEndElement();
    }
  }

  private void writeLanguageAttributes( IndentingXMLStreamWriter writer, IMLearningResult mlearning )
    throws XMLStreamException
  {
    ILanguageAttributes langAttributes = mlearning.getLanguageAttributes();
    writeNonEmptyAttribute( writer, "method", langAttributes.getMethod() ); //$NON-NLS-1$
    writeNonEmptyAttribute( writer, "module", langAttributes.getModule() ); //$NON-NLS-1$
    writeNonEmptyAttribute( writer, "ns", langAttributes.getNamespace() ); //$NON-NLS-1$
    writeNonEmptyAttribute( writer, "type", langAttributes.getType() ); //$NON-NLS-1$
    // An extra attribute that the result lacks or leaves empty is simply not written.
    if (_asAdditionalAttributes != null) {
      for( String sAttribute : _asAdditionalAttributes ) {
        String sAttributeValue = mlearning.getAttribute( sAttribute );
        writeNonEmptyAttribute( writer, sAttribute, sAttributeValue );
      }
    }
  }

  private static void writeNonEmptyAttribute( XMLStreamWriter xmlw, String sKey, String sValue )
    throws XMLStreamException
  {
    // Null or empty values are skipped, so no empty attributes appear.
    if (!UString.isEmpty( sValue )) {
      XMLUtil.setAttribute( xmlw, sKey, sValue );
    }
  }

  private void appendLocation( IMLearningResult mlearning, Map<String, String> additionalAttributes ) {
    ILocationsManager locationsManager = _sessionData.getLocationsManager();

    ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( mlearning );
    // A result with no location attributes, or one the manager returns no id for, gets no locRef.
    String sRef = locationAttributes == null ? null : locationsManager.getReferenceId( locationAttributes );
    if (sRef != null) {
      additionalAttributes.put( "locRef", sRef ); //$NON-NLS-1$
    }
  }

  private static void appendRange( IMLearningResult mlearning, Map<String, String> additionalAttributes ) {
    ResultLocationStorage locationStorage = new ResultLocationStorage( mlearning );
    // Every range property is copied under its own key; because this runs after appendLocation, a
    // range key named "locRef" would replace the location reference.
    Properties stored = locationStorage.storeRange();
    for( Enumeration<?> propertyNames = stored.propertyNames(); propertyNames.hasMoreElements(); ) {
      String sKey = (String)propertyNames.nextElement();
      additionalAttributes.put( sKey, stored.getProperty( sKey ) );
    }
  }

}
