<?xml version="1.0" encoding="UTF-8"?>
<!-- SATE report: the static analysis findings of the XML report as SATE weaknesses. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:include href="common.xsl"/>

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <report tool_name="{/ResultsSession/@toolDispName}" tool_version="{/ResultsSession/@toolVer}">
      <xsl:for-each select="$staticViols[not(@supp = 'true')]">
        <weakness id="{position()}">
          <name><xsl:value-of select="@rule"/></name>
          <grade severity="{@sev}"/>
          <location id="1" path="{normalize-space(concat(@locFile, @loc, key('locByRef', @locRef)/@loc))}" line="{@ln}"/>
          <textoutput><xsl:value-of select="@msg"/></textoutput>
        </weakness>
      </xsl:for-each>
    </report>
  </xsl:template>

</xsl:stylesheet>
