<?xml version="1.0" encoding="UTF-8"?>
<!-- Second step of the PDF report: the XHTML report (headings, paragraphs, tables, images) as XSL-FO. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <!-- set by the PDF transformer -->
  <xsl:param name="fontfamily" select="'Helvetica'"/>

  <xsl:template match="/">
    <fo:root font-family="{$fontfamily}, Helvetica" font-size="9pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-width="21cm" page-height="29.7cm" margin="1.5cm">
          <fo:region-body margin-bottom="1cm"/>
          <fo:region-after extent="0.8cm"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:static-content flow-name="xsl-region-after">
          <fo:block text-align="end" font-size="8pt"><fo:page-number/></fo:block>
        </fo:static-content>
        <fo:flow flow-name="xsl-region-body">
          <xsl:apply-templates select="//body/node()"/>
          <fo:block/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template match="h1">
    <fo:block font-size="16pt" font-weight="bold" space-after="8pt"><xsl:apply-templates/></fo:block>
  </xsl:template>

  <xsl:template match="h2">
    <fo:block font-size="13pt" font-weight="bold" space-before="10pt" space-after="6pt" keep-with-next.within-page="always"><xsl:apply-templates/></fo:block>
  </xsl:template>

  <xsl:template match="h3 | h4">
    <fo:block font-size="11pt" font-weight="bold" space-before="6pt" space-after="4pt" keep-with-next.within-page="always"><xsl:apply-templates/></fo:block>
  </xsl:template>

  <xsl:template match="p | div">
    <fo:block space-after="4pt"><xsl:apply-templates/></fo:block>
  </xsl:template>

  <xsl:template match="img">
    <fo:block><fo:external-graphic src="{@src}" content-width="scale-down-to-fit" width="100%"/></fo:block>
  </xsl:template>

  <xsl:template match="table">
    <fo:table table-layout="fixed" width="100%" space-after="8pt" border-collapse="collapse">
      <fo:table-body>
        <xsl:apply-templates select="tr | tbody/tr | thead/tr"/>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <xsl:template match="tr">
    <fo:table-row><xsl:apply-templates select="th | td"/></fo:table-row>
  </xsl:template>

  <xsl:template match="th | td">
    <fo:table-cell border="0.5pt solid #999999" padding="2pt">
      <xsl:if test="self::th"><xsl:attribute name="background-color">#dddddd</xsl:attribute></xsl:if>
      <fo:block>
        <xsl:if test="self::th"><xsl:attribute name="font-weight">bold</xsl:attribute></xsl:if>
        <xsl:apply-templates/>
      </fo:block>
    </fo:table-cell>
  </xsl:template>

  <xsl:template match="b | strong">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="text()">
    <xsl:value-of select="."/>
  </xsl:template>

  <!-- no style sheets, scripts or other markup in the PDF -->
  <xsl:template match="style | script | head"/>

  <xsl:template match="*">
    <xsl:apply-templates/>
  </xsl:template>

</xsl:stylesheet>
