<?xml version="1.0" encoding="UTF-8"?>
<!-- GitLab SAST report (JSON): the static analysis findings of the XML report as vulnerabilities. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:include href="common.xsl"/>

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="tool" select="/ResultsSession/@toolDispName"/>
    <xsl:text>{&#10;  "version": "15.0.0",&#10;  "vulnerabilities": [</xsl:text>
    <xsl:for-each select="$staticViols[not(@supp = 'true')]">
      <xsl:variable name="file"><xsl:call-template name="violFile"/></xsl:variable>
      <xsl:variable name="line"><xsl:call-template name="violLine"/></xsl:variable>
      <xsl:if test="position() &gt; 1">,</xsl:if>
      <xsl:text>&#10;    { "id": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="concat(@rule, ':', $file, ':', $line, ':', position())"/></xsl:call-template>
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
      <xsl:text>",&#10;      "scanner": { "id": "xtest", "name": </xsl:text>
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
    <xsl:text> ],&#10;  "scan": { "type": "sast", "status": "success", "analyzer": { "id": "xtest", "name": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="$tool"/></xsl:call-template>
    <xsl:text>, "version": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="/ResultsSession/@toolVer"/></xsl:call-template>
    <xsl:text>, "vendor": { "name": "xtest" } } }&#10;}&#10;</xsl:text>
  </xsl:template>

</xsl:stylesheet>
