/*
 * Writes sorted traffic details to an XML stream as one empty Traffic element per item. The
 * attributes are the reference id, request time and server response time in milliseconds, and the
 * request and response headers, bodies and MIME types. Items without data or without a non-blank
 * reference id produce no element.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.sorter.ISortableData;
import com.ellelia.xtest.reports.xml.sorter.ISortableItemStorage;
import com.ellelia.xtest.reports.xml.sorter.TrafficDetailsXmlSorter;
import com.ellelia.xtest.results.api.ITrafficDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class TrafficStorage implements ISortableItemStorage<ITrafficDetails> {

  /**
   * Nanoseconds in one millisecond, used to turn the nanosecond times into milliseconds.
   */
  private static final long ONE_MILLI_IN_NANOS = 1000000;

	public void storeItems( PartialReportGenerationInfo generationInfo, XMLStreamWriter writer,
													List<ISortableData<ITrafficDetails>> results ) throws ReportException {
		for( ISortableData<ITrafficDetails> sortableData : results ) {
			// Each item must be a TrafficDetailsData, since the cast below throws
			// ClassCastException for any other ISortableData.
			storeItem(writer, (TrafficDetailsXmlSorter.TrafficDetailsData)sortableData);
		}
	}

	private void storeItem( XMLStreamWriter writer, TrafficDetailsXmlSorter.TrafficDetailsData trafficData ) throws ReportException {
		ITrafficDetails trafficDetails = trafficData.getData();
		if( trafficDetails == null ) {
			return;
		}

		String trafficRef = trafficData.getTrafficRef();
		// Blank references are skipped because the tfcRef attribute is what ties this element to
		// its traffic.
		if( UString.isEmptyTrimmed( trafficRef ) ) {
			return;
		}

	  Map<String, String> attrMap = new HashMap<String, String>();
		addTrafficAttributes( attrMap, trafficRef, trafficDetails );

    try {
      // Attributes are written from a HashMap, so their order in the element is not fixed.
      writer.writeStartElement( "Traffic" );
      for( Map.Entry<String,String> attr : attrMap.entrySet() ) {
        XMLUtil.setAttribute( writer, attr.getKey(), attr.getValue() );
      }
      writer.writeEndElement();
    }
    catch( XMLStreamException xmlse ) {
      throw new ReportException( xmlse );
    }
	}

	private void addTrafficAttributes( Map<String,String> attrMap , String trafficRef, ITrafficDetails trafficDetails ){
	  attrMap.put( "tfcRef", trafficRef );

	  Long requestTime = trafficDetails.getRequestTime();
	  Long responseTime = trafficDetails.getResponseTime();	  
	  // Both times are needed; if either is null, neither time attribute is written.
	  if( requestTime != null && responseTime != null ) {
	    attrMap.put( "reqTime", String.valueOf( nanosToMillis( requestTime.longValue())));
	    // serverResTime is the response time minus the request time; with a request at
	    // 5,000,000,000 ns and a response at 5,250,000,000 ns, reqTime is 5000 and serverResTime
	    // is 250.
	    attrMap.put( "serverResTime", String.valueOf( nanosToMillis( responseTime.longValue() - requestTime.longValue() )) );
    }

	  String requestHeader = trafficDetails.getRequestHeader();
	  String requestBody = trafficDetails.getRequestBody();
	  String requestMIMEType = trafficDetails.getRequestMIMEType();
	  String responseHeader = trafficDetails.getResponseHeader();
	  String responseBody = trafficDetails.getResponseBody();
	  String responseMIMEType = trafficDetails.getResponseMIMEType();
	  
    // Only null fields are left out; an empty string is still written as an empty attribute.
    if( requestHeader != null ) {
      attrMap.put( "reqHeaders", requestHeader );
    }

    if( requestBody != null ) {
      attrMap.put( "reqBody", requestBody );
    }

    if( requestMIMEType != null ) {
      attrMap.put( "reqMIMEType", requestMIMEType );
    }

    if( responseHeader != null ) {
      attrMap.put( "resHeaders", responseHeader );
    }

    if( responseBody != null ) {
      attrMap.put( "resBody", responseBody );
    }
    
    if( responseMIMEType != null ) {
      attrMap.put( "resMIMEType", responseMIMEType );
    }
	}
	
  private static long nanosToMillis(long nanos) {
    // Integer division truncates toward zero, so 1,999,999 ns becomes 1 ms.
    return nanos / ONE_MILLI_IN_NANOS;
  }
}
