<?xml version="1.0" encoding="UTF-8"?>
<!-- GitLab SAST report (JSON): the static analysis findings of the XML report as vulnerabilities. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:usast="java:com.ellelia.xtest.reports.internal.USast"
    exclude-result-prefixes="usast">

  <xsl:include href="common.xsl"/>

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:variable name="tool" select="/ResultsSession/@toolDispName"/>
  <xsl:variable name="toolId" select="/ResultsSession/@toolId"/>

  <xsl:template match="/">
    <!-- the scan: from the session start until the end of its static analysis -->
    <xsl:variable name="analysisTime">
      <xsl:call-template name="seconds"><xsl:with-param name="time" select="/ResultsSession/CodingStandards/@time"/></xsl:call-template>
    </xsl:variable>
    <xsl:text>{&#10;  "version": "15.0.0",&#10;  "vulnerabilities": [</xsl:text>
    <xsl:for-each select="$staticViols[not(@supp = 'true')]">
      <xsl:variable name="file"><xsl:call-template name="violFile"/></xsl:variable>
      <xsl:variable name="line"><xsl:call-template name="violLine"/></xsl:variable>
      <xsl:if test="position() &gt; 1">,</xsl:if>
      <xsl:text>&#10;    { "id": </xsl:text>
      <!-- stable between runs: the violation's own id, else its rule, place and message -->
      <xsl:variable name="key">
        <xsl:choose>
          <xsl:when test="@unbViolId"><xsl:value-of select="@unbViolId"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="concat(@rule, ':', $file, ':', $line, ':', @msg)"/></xsl:otherwise>
        </xsl:choose>
      </xsl:variable>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="usast:calculateResultId(string($key))"/></xsl:call-template>
      <xsl:text>, "category": "sast", "name": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="@rule"/></xsl:call-template>
      <xsl:text>, "message": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="@msg"/></xsl:call-template>
      <xsl:text>, "description": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="@msg"/></xsl:call-template>
      <xsl:text>, "severity": "</xsl:text>
      <xsl:choose>
        <xsl:when test="@sev = 1">Critical</xsl:when>
        <xsl:when test="@sev = 2">High</xsl:when>
        <xsl:when test="@sev = 3">Medium</xsl:when>
        <xsl:when test="@sev = 4">Low</xsl:when>
        <xsl:otherwise>Info</xsl:otherwise>
      </xsl:choose>
      <xsl:text>",&#10;      "scanner": { "id": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="$toolId"/></xsl:call-template>
      <xsl:text>, "name": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="$tool"/></xsl:call-template>
      <xsl:text> },&#10;      "location": { "file": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="$file"/></xsl:call-template>
      <xsl:if test="number($line) &gt; 0">
        <xsl:value-of select="concat(', &quot;start_line&quot;: ', $line)"/>
      </xsl:if>
      <xsl:text> },&#10;      "identifiers": [ { "type": "rule", "name": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="@rule"/></xsl:call-template>
      <xsl:text>, "value": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="@rule"/></xsl:call-template>
      <xsl:text> } ] }</xsl:text>
    </xsl:for-each>
    <xsl:text> ],&#10;  "scan": { "type": "sast", "status": "success", "start_time": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="usast:getUtcTime(string(/ResultsSession/@time), 0)"/></xsl:call-template>
    <xsl:text>, "end_time": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="usast:getUtcTime(string(/ResultsSession/@time), number($analysisTime))"/></xsl:call-template>
    <xsl:text>,&#10;    "analyzer": </xsl:text>
    <xsl:call-template name="tool"/>
    <xsl:text>,&#10;    "scanner": </xsl:text>
    <xsl:call-template name="tool"/>
    <xsl:text> }&#10;}&#10;</xsl:text>
  </xsl:template>

  <!-- the analyzer and scanner of the scan: the report's tool -->
  <xsl:template name="tool">
    <xsl:text>{ "id": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="$toolId"/></xsl:call-template>
    <xsl:text>, "name": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="$tool"/></xsl:call-template>
    <xsl:text>, "version": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="/ResultsSession/@toolVer"/></xsl:call-template>
    <xsl:text>, "vendor": { "name": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="$toolId"/></xsl:call-template>
    <xsl:text> } }</xsl:text>
  </xsl:template>

</xsl:stylesheet>
