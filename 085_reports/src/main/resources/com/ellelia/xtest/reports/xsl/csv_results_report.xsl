<?xml version="1.0" encoding="UTF-8"?>
<!-- CSV report: one line per finding of the XML report (static analysis and test execution). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:include href="common.xsl"/>

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:text>Type,File,Line,Rule/Category,Severity,Message,Author,Suppressed&#10;</xsl:text>
    <xsl:for-each select="$staticViols">
      <xsl:call-template name="line"><xsl:with-param name="type" select="'Static'"/><xsl:with-param name="id" select="@rule"/></xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="$execViols">
      <xsl:call-template name="line"><xsl:with-param name="type" select="'Execution'"/><xsl:with-param name="id" select="@cat"/></xsl:call-template>
    </xsl:for-each>
  </xsl:template>

  <xsl:template name="line">
    <xsl:param name="type"/>
    <xsl:param name="id"/>
    <xsl:variable name="file"><xsl:call-template name="violFile"/></xsl:variable>
    <xsl:variable name="line"><xsl:call-template name="violLine"/></xsl:variable>
    <xsl:value-of select="$type"/><xsl:text>,</xsl:text>
    <xsl:call-template name="field"><xsl:with-param name="value" select="$file"/></xsl:call-template><xsl:text>,</xsl:text>
    <xsl:value-of select="$line"/><xsl:text>,</xsl:text>
    <xsl:call-template name="field"><xsl:with-param name="value" select="$id"/></xsl:call-template><xsl:text>,</xsl:text>
    <xsl:value-of select="@sev"/><xsl:text>,</xsl:text>
    <xsl:call-template name="field"><xsl:with-param name="value" select="@msg"/></xsl:call-template><xsl:text>,</xsl:text>
    <xsl:call-template name="field"><xsl:with-param name="value" select="@auth"/></xsl:call-template><xsl:text>,</xsl:text>
    <xsl:value-of select="@supp = 'true'"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <!-- a CSV field, quoted with doubled quotes -->
  <xsl:template name="field">
    <xsl:param name="value"/>
    <xsl:text>"</xsl:text>
    <xsl:call-template name="replace">
      <xsl:with-param name="text" select="$value"/>
      <xsl:with-param name="from" select="'&quot;'"/>
      <xsl:with-param name="to" select="'&quot;&quot;'"/>
    </xsl:call-template>
    <xsl:text>"</xsl:text>
  </xsl:template>

</xsl:stylesheet>
