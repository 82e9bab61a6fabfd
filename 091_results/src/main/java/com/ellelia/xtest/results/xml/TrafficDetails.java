/*
 * Immutable value object holding one request and response pair: headers, bodies, MIME types and
 * times, each returned as given. ResultTrafficReader builds it from Traffic element attributes, so
 * any string may be null when its attribute was absent.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.results.api.ITrafficDetails;

public class TrafficDetails implements ITrafficDetails {

   private final String _sRequestBody;
   private final String _sRequestHeader;
   private final String _sRequestMIMEType;
   /**
    * Boxed, so a caller other than ResultTrafficReader may pass null; that reader always passes a
    * number, 0 when the attribute is absent.
    */
   private final Long _requestTime;
   private final String _sResponseBody;
   private final String _sResponseHeader;
   private final String _sResponseMIMEType;
   private final Long _responseTime;

   /**
    * Headers come before bodies in the parameter list, unlike the field order.
    */
   public TrafficDetails( String reqHeader, String reqBody, String reqMIMEType, Long reqTime, String resHeader,
      String resBody, String resMIMEType, Long resTime ) {
      _sRequestBody = reqBody;
      _sRequestHeader = reqHeader;
      _sRequestMIMEType = reqMIMEType;
      _requestTime = reqTime;
      _sResponseBody = resBody;
      _sResponseHeader = resHeader;
      _sResponseMIMEType = resMIMEType;
      _responseTime = resTime;
   }

   @Override
   public String getRequestBody() {
      return _sRequestBody;
   }

   @Override
   public String getRequestHeader() {
      return _sRequestHeader;
   }

   @Override
   public String getRequestMIMEType() {
      return _sRequestMIMEType;
   }

   @Override
   public String getResponseBody() {
      return _sResponseBody;
   }

   @Override
   public String getResponseHeader() {
      return _sResponseHeader;
   }

   @Override
   public String getResponseMIMEType() {
      return _sResponseMIMEType;
   }

   @Override
   public Long getRequestTime() {
      return _requestTime;
   }

   @Override
   public Long getResponseTime() {
      return _responseTime;
   }

}
