<?xml version="1.0" encoding="UTF-8"?>
<!-- CppUnit XML report: the executed test cases of the XML report, split into failed and successful tests. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:include href="common.xsl"/>

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:key name="failureByTestCase" match="ExecViol" use="@tcId"/>

  <xsl:template match="/">
    <xsl:variable name="cases" select="/ResultsSession/Exec//TestCase"/>
    <xsl:variable name="failed" select="$cases[@fail &gt; 0 or @err &gt; 0]"/>
    <TestRun>
      <FailedTests>
        <xsl:for-each select="$failed">
          <xsl:variable name="viol" select="key('failureByTestCase', @id)[1]"/>
          <FailedTest id="{position()}">
            <Name><xsl:value-of select="concat(ancestor::Test[1]/@name, '::', @name)"/></Name>
            <FailureType><xsl:choose><xsl:when test="@err &gt; 0">Error</xsl:when><xsl:otherwise>Assertion</xsl:otherwise></xsl:choose></FailureType>
            <Location>
              <File><xsl:for-each select="$viol"><xsl:call-template name="violFile"/></xsl:for-each></File>
              <Line><xsl:value-of select="$viol/@ln"/></Line>
            </Location>
            <Message><xsl:value-of select="$viol/@msg"/></Message>
          </FailedTest>
        </xsl:for-each>
      </FailedTests>
      <SuccessfulTests>
        <xsl:for-each select="$cases[not(@fail &gt; 0 or @err &gt; 0)]">
          <Test id="{count($failed) + position()}">
            <Name><xsl:value-of select="concat(ancestor::Test[1]/@name, '::', @name)"/></Name>
          </Test>
        </xsl:for-each>
      </SuccessfulTests>
      <Statistics>
        <Tests><xsl:value-of select="count($cases)"/></Tests>
        <FailuresTotal><xsl:value-of select="count($failed)"/></FailuresTotal>
        <Errors><xsl:value-of select="count($cases[@err &gt; 0])"/></Errors>
        <Failures><xsl:value-of select="count($cases[@fail &gt; 0])"/></Failures>
      </Statistics>
    </TestRun>
  </xsl:template>

</xsl:stylesheet>
