<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML coverage report for the Visual Studio environment: the same report as main_coverage_ecl.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="main_coverage_ecl.xsl"/>
</xsl:stylesheet>
