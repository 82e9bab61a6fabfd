<?xml version="1.0" encoding="UTF-8"?>
<!-- First step of the PDF report for the Visual Studio environment: the same as main_xml_ecl.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="main_xml_ecl.xsl"/>
</xsl:stylesheet>
