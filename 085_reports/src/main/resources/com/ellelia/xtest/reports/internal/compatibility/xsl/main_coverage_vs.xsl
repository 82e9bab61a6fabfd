<?xml version="1.0" encoding="UTF-8"?>
<!-- Report in the 9.x compatible format: the same report as /com/ellelia/xtest/reports/xsl/main_coverage_vs.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="../../../xsl/main_coverage_vs.xsl"/>
</xsl:stylesheet>
