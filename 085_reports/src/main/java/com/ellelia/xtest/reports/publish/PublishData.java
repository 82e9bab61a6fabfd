/*
 * Carries the values describing one report to publish: name, tool id, author id, session start
 * time, tag, host and user. All of them are set only by the package-private constructor and are
 * then read through getters, since no setters exist. Any string may be null; the factory in this
 * package always passes a null author id.
 */
package com.ellelia.xtest.reports.publish;

class PublishData {

   PublishData( String sReportName, String sToolId, String sAuthorId,
               long lSessionStartTime, String sReportTag, String sHostName, String sUserName ) {
      _sReportName = sReportName;
      _sToolId = sToolId;
      _sAuthorId = sAuthorId;
      _lSessionStartTime = lSessionStartTime;
      _sReportTag = sReportTag;
      _sHostName = sHostName;
      _sUserName = sUserName;
   }

   public String getReportName() {
      return _sReportName;
   }

   public String getToolId() {
      return _sToolId;
   }

   public String getAuthorId() {
      return _sAuthorId;
   }

   public long getSessionStartTime() {
      return _lSessionStartTime;
   }

   public String getReportTag() {
      return _sReportTag;
   }

   public String getHostName() {
      return _sHostName;
   }

   public String getUserName() {
      return _sUserName;
   }

   /**
    * The constructor overwrites these initializers and is the only way to build an instance.
    */
   private String _sReportName = null;
   private String _sToolId = null;
   private String _sAuthorId = null;
   private long _lSessionStartTime = 0;
   private String _sReportTag = null;
   private String _sHostName = null;
   private String _sUserName = null;
}
