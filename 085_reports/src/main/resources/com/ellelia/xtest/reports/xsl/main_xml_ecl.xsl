<?xml version="1.0" encoding="UTF-8"?>
<!-- First step of the PDF report: the HTML report as well-formed XHTML, images with absolute paths, for html2fo.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="main_html_ecl.xsl"/>

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <!-- set by the PDF transformer -->
  <xsl:param name="report_format_mode" select="'pdf'"/>

  <xsl:variable name="imgBase" select="$output_dir"/>

</xsl:stylesheet>
