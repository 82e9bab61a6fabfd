<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML coverage report: the coverage tree of the XML report, one column per coverage type. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:include href="common.xsl"/>

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:param name="tool_name" select="/ResultsSession/@toolDispName"/>
  <xsl:param name="report.coverage.limit" select="'0'"/>
  <xsl:param name="RES_PARAMETER_COVERAGE" select="'Coverage'"/>
  <xsl:param name="RES_PARAMETER_COVERAGE_SUMMARY" select="'Coverage Summary'"/>
  <xsl:param name="RES_PARAMETER_NO_RESULTS" select="'No Results'"/>
  <xsl:param name="RES_PARAMETER_RESOURCES" select="'Resources'"/>

  <xsl:variable name="coverage" select="/ResultsSession//Coverage[1]"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="concat($tool_name, ' ', $RES_PARAMETER_COVERAGE)"/></title>
        <style type="text/css">
          body { font-family: Arial, sans-serif; font-size: 12px; }
          table { border-collapse: collapse; }
          th, td { border: 1px solid #999; padding: 2px 6px; text-align: left; }
          th { background: #ddd; }
        </style>
      </head>
      <body>
        <h1><xsl:value-of select="concat($tool_name, ' ', $RES_PARAMETER_COVERAGE_SUMMARY)"/></h1>
        <xsl:choose>
          <xsl:when test="not($coverage/CvgStats/CvgInfo)">
            <p><xsl:value-of select="$RES_PARAMETER_NO_RESULTS"/></p>
          </xsl:when>
          <xsl:otherwise>
            <table>
              <tr>
                <th><xsl:value-of select="$RES_PARAMETER_RESOURCES"/></th>
                <xsl:for-each select="$coverage/Types/CvgType">
                  <th><xsl:value-of select="@dispName"/></th>
                </xsl:for-each>
              </tr>
              <xsl:apply-templates select="$coverage/CvgStats/CvgInfo"/>
            </table>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="CvgInfo">
    <xsl:variable name="depth" select="count(ancestor::CvgInfo)"/>
    <tr>
      <td style="padding-left: {6 + 16 * $depth}px"><xsl:value-of select="@elem"/></td>
      <xsl:call-template name="cells">
        <xsl:with-param name="val" select="concat(@val, ';')"/>
        <xsl:with-param name="num" select="concat(@num, ';')"/>
        <xsl:with-param name="total" select="concat(@total, ';')"/>
        <xsl:with-param name="count" select="count($coverage/Types/CvgType)"/>
      </xsl:call-template>
    </tr>
    <xsl:apply-templates select="CvgInfo"/>
  </xsl:template>

  <!-- one cell per coverage type: "val% (num/total)" from the ';' separated attributes -->
  <xsl:template name="cells">
    <xsl:param name="val"/>
    <xsl:param name="num"/>
    <xsl:param name="total"/>
    <xsl:param name="count"/>
    <xsl:if test="$count &gt; 0">
      <td>
        <xsl:value-of select="concat(substring-before($val, ';'), '% (', substring-before($num, ';'), '/', substring-before($total, ';'), ')')"/>
      </td>
      <xsl:call-template name="cells">
        <xsl:with-param name="val" select="substring-after($val, ';')"/>
        <xsl:with-param name="num" select="substring-after($num, ';')"/>
        <xsl:with-param name="total" select="substring-after($total, ';')"/>
        <xsl:with-param name="count" select="$count - 1"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
