<?xml version="1.0" encoding="UTF-8"?>
<!-- PDF step in the 9.x compatible format: the same as /com/ellelia/xtest/reports/xsl/html2fo.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="../../../xsl/html2fo.xsl"/>
</xsl:stylesheet>
