<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared lookups over the XML report: violation file, line and counts. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:key name="locByRef" match="Locations/Loc" use="@locRef"/>

  <!-- static analysis findings and execution failures of the report -->
  <xsl:variable name="staticViols" select="/ResultsSession/CodingStandards/StdViols/*[@msg]"/>
  <xsl:variable name="execViols" select="/ResultsSession/Exec/ExecViols/ExecViol"/>

  <!-- path of the file a violation (context node) points at -->
  <xsl:template name="violFile">
    <xsl:choose>
      <xsl:when test="@locFile"><xsl:value-of select="@locFile"/></xsl:when>
      <xsl:when test="@loc"><xsl:value-of select="@loc"/></xsl:when>
      <xsl:when test="@locRef"><xsl:value-of select="key('locByRef', @locRef)/@loc"/></xsl:when>
    </xsl:choose>
  </xsl:template>

  <!-- line of a violation (context node) -->
  <xsl:template name="violLine">
    <xsl:choose>
      <xsl:when test="@ln"><xsl:value-of select="@ln"/></xsl:when>
      <xsl:when test="@locStartln"><xsl:value-of select="@locStartln"/></xsl:when>
      <xsl:when test="@startLn"><xsl:value-of select="@startLn"/></xsl:when>
    </xsl:choose>
  </xsl:template>

  <!-- seconds of an elapsed time written as H:MM:SS or H:MM:SS.mmm, e.g. 0:00:00.031 gives 0.031 -->
  <xsl:template name="seconds">
    <xsl:param name="time"/>
    <xsl:choose>
      <xsl:when test="contains($time, ':')">
        <xsl:variable name="minSec" select="substring-after($time, ':')"/>
        <xsl:value-of select="format-number(substring-before($time, ':') * 3600 + substring-before($minSec, ':') * 60
            + substring-after($minSec, ':'), '0.###')"/>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$time"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- last path segment of $path -->
  <xsl:template name="baseName">
    <xsl:param name="path"/>
    <xsl:choose>
      <xsl:when test="contains($path, '/')">
        <xsl:call-template name="baseName">
          <xsl:with-param name="path" select="substring-after($path, '/')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$path"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- $text with every $from replaced by $to -->
  <xsl:template name="replace">
    <xsl:param name="text"/>
    <xsl:param name="from"/>
    <xsl:param name="to"/>
    <xsl:choose>
      <xsl:when test="$from != '' and contains($text, $from)">
        <xsl:value-of select="substring-before($text, $from)"/>
        <xsl:value-of select="$to"/>
        <xsl:call-template name="replace">
          <xsl:with-param name="text" select="substring-after($text, $from)"/>
          <xsl:with-param name="from" select="$from"/>
          <xsl:with-param name="to" select="$to"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- $text as a JSON string literal -->
  <xsl:template name="jsonString">
    <xsl:param name="text"/>
    <xsl:variable name="s1"><xsl:call-template name="replace"><xsl:with-param name="text" select="$text"/><xsl:with-param name="from" select="'\'"/><xsl:with-param name="to" select="'\\'"/></xsl:call-template></xsl:variable>
    <xsl:variable name="s2"><xsl:call-template name="replace"><xsl:with-param name="text" select="$s1"/><xsl:with-param name="from" select="'&quot;'"/><xsl:with-param name="to" select="'\&quot;'"/></xsl:call-template></xsl:variable>
    <xsl:variable name="s3"><xsl:call-template name="replace"><xsl:with-param name="text" select="$s2"/><xsl:with-param name="from" select="'&#10;'"/><xsl:with-param name="to" select="'\n'"/></xsl:call-template></xsl:variable>
    <xsl:variable name="s4"><xsl:call-template name="replace"><xsl:with-param name="text" select="$s3"/><xsl:with-param name="from" select="'&#13;'"/><xsl:with-param name="to" select="'\r'"/></xsl:call-template></xsl:variable>
    <xsl:variable name="s5"><xsl:call-template name="replace"><xsl:with-param name="text" select="$s4"/><xsl:with-param name="from" select="'&#9;'"/><xsl:with-param name="to" select="'\t'"/></xsl:call-template></xsl:variable>
    <xsl:value-of select="concat('&quot;', $s5, '&quot;')"/>
  </xsl:template>

</xsl:stylesheet>
