<?xml version="1.0" encoding="UTF-8"?>
<!-- SARIF 2.1.0 report: the static analysis findings of the XML report. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:include href="common.xsl"/>

  <xsl:output method="text" encoding="UTF-8"/>

  <!-- set by the SARIF for Azure transformer -->
  <xsl:param name="azure_devops_mode" select="'false'"/>
  <xsl:param name="skip_suppressed" select="'false'"/>

  <xsl:variable name="results" select="$staticViols[not($skip_suppressed = 'true' and @supp = 'true')]"/>

  <xsl:template match="/">
    <xsl:text>{&#10;  "$schema": "https://json.schemastore.org/sarif-2.1.0.json",&#10;  "version": "2.1.0",&#10;  "runs": [ {&#10;</xsl:text>
    <xsl:text>    "tool": { "driver": { "name": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="/ResultsSession/@toolDispName"/></xsl:call-template>
    <xsl:text>, "version": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="/ResultsSession/@toolVer"/></xsl:call-template>
    <xsl:text>,&#10;      "rules": [</xsl:text>
    <xsl:for-each select="/ResultsSession/CodingStandards/Rules/RulesList/Rule">
      <xsl:if test="position() &gt; 1">,</xsl:if>
      <xsl:text>&#10;        { "id": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="@id"/></xsl:call-template>
      <xsl:text>, "shortDescription": { "text": </xsl:text>
      <xsl:call-template name="jsonString"><xsl:with-param name="text" select="@desc"/></xsl:call-template>
      <xsl:text> } }</xsl:text>
    </xsl:for-each>
    <xsl:text> ] } },&#10;    "results": [</xsl:text>
    <xsl:for-each select="$results">
      <xsl:if test="position() &gt; 1">,</xsl:if>
      <xsl:call-template name="result"/>
    </xsl:for-each>
    <xsl:text> ]&#10;  } ]&#10;}&#10;</xsl:text>
  </xsl:template>

  <xsl:template name="result">
    <xsl:variable name="file"><xsl:call-template name="violFile"/></xsl:variable>
    <xsl:variable name="line"><xsl:call-template name="violLine"/></xsl:variable>
    <xsl:variable name="uri">
      <xsl:choose>
        <xsl:when test="$azure_devops_mode = 'true' and starts-with($file, '/')"><xsl:value-of select="substring($file, 2)"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$file"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:text>&#10;      { "ruleId": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="@rule"/></xsl:call-template>
    <xsl:text>, "level": "</xsl:text>
    <xsl:choose>
      <xsl:when test="@sev &lt;= 2">error</xsl:when>
      <xsl:when test="@sev = 3">warning</xsl:when>
      <xsl:otherwise>note</xsl:otherwise>
    </xsl:choose>
    <xsl:text>", "message": { "text": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="@msg"/></xsl:call-template>
    <xsl:text> },&#10;        "locations": [ { "physicalLocation": { "artifactLocation": { "uri": </xsl:text>
    <xsl:call-template name="jsonString"><xsl:with-param name="text" select="$uri"/></xsl:call-template>
    <xsl:text> }</xsl:text>
    <xsl:if test="number($line) &gt; 0">
      <xsl:value-of select="concat(', &quot;region&quot;: { &quot;startLine&quot;: ', $line, ' }')"/>
    </xsl:if>
    <xsl:text> } } ]</xsl:text>
    <xsl:if test="@supp = 'true'">
      <xsl:text>,&#10;        "suppressions": [ { "kind": "external" } ]</xsl:text>
    </xsl:if>
    <xsl:text> }</xsl:text>
  </xsl:template>

</xsl:stylesheet>
