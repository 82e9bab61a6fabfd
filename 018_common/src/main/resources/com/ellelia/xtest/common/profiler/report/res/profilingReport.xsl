<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a profiling report (Report/Category/Item with name and time attributes) as an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/Report">
    <html>
      <head><title>Profiling report</title></head>
      <body>
        <img src="rep_header_logo.jpg" alt=""/>
        <h1>Profiling report</h1>
        <p>Created <xsl:value-of select="@date"/></p>
        <xsl:for-each select="Category">
          <h2><xsl:value-of select="@name"/></h2>
          <table border="1" cellpadding="3">
            <tr><th>Name</th><th>Time</th></tr>
            <xsl:for-each select="Item">
              <tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@time"/></td></tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
        <img src="rep_footer.jpg" alt=""/>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
