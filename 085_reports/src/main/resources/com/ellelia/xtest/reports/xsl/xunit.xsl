<?xml version="1.0" encoding="UTF-8"?>
<!-- xUnit (JUnit XML) report: the executed test suites and test cases of the XML report, failures from the execution violations. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:include href="common.xsl"/>

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:key name="failureByTestCase" match="ExecViol" use="@tcId"/>

  <xsl:template match="/">
    <xsl:variable name="total" select="/ResultsSession/Exec//Total[1]"/>
    <testsuites name="{/ResultsSession/@toolDispName}" tests="{sum($total/@total)}"
                failures="{sum($total/@fail)}" errors="{sum($total/@err)}">
      <xsl:for-each select="/ResultsSession/Exec//TestSuite[not(ancestor::TestSuite)]">
        <xsl:call-template name="suite"/>
      </xsl:for-each>
    </testsuites>
  </xsl:template>

  <xsl:template name="suite">
    <xsl:variable name="cases" select=".//TestCase"/>
    <testsuite name="{@name}" tests="{count($cases)}" failures="{count($cases[@fail &gt; 0])}"
               errors="{count($cases[@err &gt; 0])}">
      <xsl:for-each select="$cases">
        <testcase classname="{ancestor::Test[1]/@name}" name="{@name}">
          <xsl:if test="@time">
            <xsl:attribute name="time"><xsl:call-template name="seconds"><xsl:with-param name="time" select="@time"/></xsl:call-template></xsl:attribute>
          </xsl:if>
          <xsl:variable name="viol" select="key('failureByTestCase', @id)[1]"/>
          <xsl:choose>
            <xsl:when test="@fail &gt; 0">
              <failure message="{$viol/@msg}" type="{$viol/@cat}"><xsl:value-of select="$viol/@msg"/></failure>
            </xsl:when>
            <xsl:when test="@err &gt; 0">
              <error message="{$viol/@msg}" type="{$viol/@cat}"><xsl:value-of select="$viol/@msg"/></error>
            </xsl:when>
          </xsl:choose>
        </testcase>
      </xsl:for-each>
    </testsuite>
  </xsl:template>

</xsl:stylesheet>
