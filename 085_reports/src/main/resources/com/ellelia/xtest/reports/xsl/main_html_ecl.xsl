<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML report: session summary, static analysis findings and test execution results of the XML report;
     with report.developer_reports=true also one page per author with that author's findings. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:uchart="java:com.ellelia.xtest.reports.internal.UChartCreator"
    xmlns:saxon="http://icl.com/saxon"
    extension-element-prefixes="saxon"
    exclude-result-prefixes="uchart">

  <xsl:include href="common.xsl"/>

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <!-- parameters set by the HTML transformer -->
  <xsl:param name="output_dir" select="''"/>
  <xsl:param name="org_time" select="''"/>
  <xsl:param name="report_name" select="'report'"/>
  <xsl:param name="generate_graphs" select="'false'"/>
  <xsl:param name="build_id" select="/ResultsSession/@buildId"/>
  <xsl:param name="tool_name" select="/ResultsSession/@toolDispName"/>
  <xsl:param name="test_params" select="''"/>
  <xsl:param name="width" select="''"/>
  <xsl:param name="report_type" select="'disk_report'"/>
  <xsl:param name="report.developer_reports" select="'false'"/>
  <xsl:param name="dev_reports_prefix" select="'report_'"/>
  <!-- labels (message bundle of the reports) -->
  <xsl:param name="RES_PARAMETER_REPORT" select="'Report'"/>
  <xsl:param name="RES_PARAMETER_SESSION_SUMMARY" select="'Session Summary'"/>
  <xsl:param name="RES_PARAMETER_SESSION_TAG" select="'Session Tag'"/>
  <xsl:param name="RES_PARAMETER_BUILD_ID" select="'Build ID'"/>
  <xsl:param name="RES_PARAMETER_STARTED" select="'Started'"/>
  <xsl:param name="RES_PARAMETER_PROJECT" select="'Project'"/>
  <xsl:param name="RES_PARAMETER_PERFORMED_ON" select="'Performed On'"/>
  <xsl:param name="RES_PARAMETER_TEST_PARAMETERS" select="'Test Parameters'"/>
  <xsl:param name="RES_PARAMETER_CODING_STANDARDS" select="'Static Analysis'"/>
  <xsl:param name="RES_PARAMETER_TEST_EXECUTION" select="'Test Execution'"/>
  <xsl:param name="RES_PARAMETER_FINDINGS" select="'Findings'"/>
  <xsl:param name="RES_PARAMETER_TOTAL" select="'Total'"/>
  <xsl:param name="RES_PARAMETER_SEVERITY" select="'Severity'"/>
  <xsl:param name="RES_PARAMETER_CATEGORY" select="'Category'"/>
  <xsl:param name="RES_PARAMETER_FILES" select="'Files'"/>
  <xsl:param name="RES_PARAMETER_LINES" select="'Lines'"/>
  <xsl:param name="RES_PARAMETER_MESSAGE" select="'Message'"/>
  <xsl:param name="RES_PARAMETER_AUTHOR" select="'Author'"/>
  <xsl:param name="RES_PARAMETER_SUPPRESSED" select="'Suppressed'"/>
  <xsl:param name="RES_PARAMETER_NO_RESULTS" select="'No Results'"/>
  <xsl:param name="RES_PARAMETER_PASSED_TEST_CASES" select="'Passed Test Cases'"/>
  <xsl:param name="RES_PARAMETER_FAILED_TEST_CASES" select="'Failed Test Cases'"/>
  <xsl:param name="RES_PARAMETER_TOTAL_TEST_CASES" select="'Total Test Cases'"/>
  <xsl:param name="RES_PARAMETER_TEST_CASE" select="'Test Case'"/>
  <xsl:param name="RES_FINDINGS_BY_AUTHOR" select="'Findings By Author'"/>

  <!-- prefix of the image paths written into the report (empty: images beside the report) -->
  <xsl:variable name="imgBase" select="''"/>

  <xsl:variable name="session" select="/ResultsSession"/>
  <xsl:variable name="testTotal" select="/ResultsSession/Exec//Total[1]"/>

  <xsl:template match="/">
    <xsl:call-template name="page"/>
    <!-- developer reports: <output_dir><dev_reports_prefix><author id>.html, written in the report's output method -->
    <xsl:if test="$report.developer_reports = 'true' and $output_dir != ''">
      <xsl:for-each select="$session/Authors/Author">
        <saxon:output href="{concat($output_dir, $dev_reports_prefix, @id, '.html')}">
          <xsl:call-template name="page">
            <xsl:with-param name="author" select="@name"/>
            <xsl:with-param name="authorId" select="@id"/>
          </xsl:call-template>
        </saxon:output>
      </xsl:for-each>
    </xsl:if>
  </xsl:template>

  <!-- the report page; for an author ($author) only that author's findings and failures -->
  <xsl:template name="page">
    <xsl:param name="author" select="''"/>
    <xsl:param name="authorId" select="''"/>
    <xsl:variable name="title">
      <xsl:value-of select="concat($tool_name, ' ', $RES_PARAMETER_REPORT)"/>
      <xsl:if test="$author != ''"><xsl:value-of select="concat(' - ', $author)"/></xsl:if>
    </xsl:variable>
    <html>
      <head>
        <title><xsl:value-of select="$title"/></title>
        <style type="text/css">
          body { font-family: Arial, sans-serif; font-size: 12px; }
          table { border-collapse: collapse; margin-bottom: 12px; }
          th, td { border: 1px solid #999; padding: 2px 6px; text-align: left; }
          th { background: #ddd; }
          .sev1 { color: #c00; font-weight: bold; }
        </style>
      </head>
      <body>
        <xsl:if test="$width != ''">
          <xsl:attribute name="style">width: <xsl:value-of select="$width"/>px</xsl:attribute>
        </xsl:if>
        <xsl:call-template name="header"><xsl:with-param name="title" select="$title"/></xsl:call-template>
        <xsl:call-template name="sessionSummary"/>
        <xsl:choose>
          <xsl:when test="$author != ''">
            <xsl:call-template name="staticAnalysis">
              <xsl:with-param name="viols" select="$staticViols[@auth = $author]"/>
              <xsl:with-param name="chartKey" select="concat($authorId, '_')"/>
            </xsl:call-template>
            <xsl:call-template name="testExecution"><xsl:with-param name="failures" select="$execViols[@auth = $author]"/></xsl:call-template>
          </xsl:when>
          <xsl:otherwise>
            <xsl:call-template name="staticAnalysis"/>
            <xsl:call-template name="testExecution"/>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="header">
    <xsl:param name="title"/>
    <xsl:if test="$output_dir != '' and function-available('uchart:publish')">
      <xsl:if test="uchart:publish(concat($output_dir, 'rep_header_logo_x10.png'), 'rep_header_logo_x10.png')">
        <img src="{concat($imgBase, 'rep_header_logo_x10.png')}" alt=""/>
      </xsl:if>
    </xsl:if>
    <h1><xsl:value-of select="$title"/></h1>
  </xsl:template>

  <xsl:template name="sessionSummary">
    <h2><xsl:value-of select="$RES_PARAMETER_SESSION_SUMMARY"/></h2>
    <table>
      <tr><th><xsl:value-of select="$RES_PARAMETER_SESSION_TAG"/></th><td><xsl:value-of select="$session/@tag"/></td></tr>
      <tr><th><xsl:value-of select="$RES_PARAMETER_BUILD_ID"/></th><td><xsl:value-of select="$build_id"/></td></tr>
      <tr><th><xsl:value-of select="$RES_PARAMETER_STARTED"/></th><td><xsl:value-of select="$session/@time"/></td></tr>
      <tr><th><xsl:value-of select="$RES_PARAMETER_PROJECT"/></th><td><xsl:value-of select="$session/@project"/></td></tr>
      <tr><th><xsl:value-of select="$RES_PARAMETER_PERFORMED_ON"/></th><td><xsl:value-of select="$session/@machine"/></td></tr>
      <xsl:if test="$session/TestConfig">
        <tr><th>Test Configuration</th><td><xsl:value-of select="$session/TestConfig/@name"/></td></tr>
      </xsl:if>
      <xsl:if test="$test_params != ''">
        <tr><th><xsl:value-of select="$RES_PARAMETER_TEST_PARAMETERS"/></th><td><xsl:value-of select="$test_params"/></td></tr>
      </xsl:if>
    </table>
  </xsl:template>

  <xsl:template name="staticAnalysis">
    <xsl:param name="viols" select="$staticViols"/>
    <xsl:param name="chartKey" select="''"/>
    <h2><xsl:value-of select="$RES_PARAMETER_CODING_STANDARDS"/></h2>
    <xsl:variable name="reported" select="$viols[not(@supp = 'true')]"/>
    <table>
      <tr>
        <th><xsl:value-of select="$RES_PARAMETER_FINDINGS"/></th>
        <xsl:call-template name="sevHeaders"/>
        <th><xsl:value-of select="$RES_PARAMETER_SUPPRESSED"/></th>
      </tr>
      <tr>
        <td><xsl:value-of select="count($reported)"/></td>
        <xsl:call-template name="sevCounts"><xsl:with-param name="viols" select="$reported"/></xsl:call-template>
        <td><xsl:value-of select="count($viols[@supp = 'true'])"/></td>
      </tr>
    </table>
    <xsl:call-template name="severityChart">
      <xsl:with-param name="viols" select="$reported"/>
      <xsl:with-param name="chartKey" select="$chartKey"/>
    </xsl:call-template>
    <xsl:choose>
      <xsl:when test="count($reported) = 0">
        <p><xsl:value-of select="$RES_PARAMETER_NO_RESULTS"/></p>
      </xsl:when>
      <xsl:otherwise>
        <table>
          <tr>
            <th><xsl:value-of select="$RES_PARAMETER_FILES"/></th>
            <th><xsl:value-of select="$RES_PARAMETER_LINES"/></th>
            <th>Rule</th>
            <th><xsl:value-of select="$RES_PARAMETER_SEVERITY"/></th>
            <th><xsl:value-of select="$RES_PARAMETER_MESSAGE"/></th>
            <th><xsl:value-of select="$RES_PARAMETER_AUTHOR"/></th>
          </tr>
          <xsl:for-each select="$reported">
            <tr>
              <td><xsl:call-template name="violFile"/></td>
              <td><xsl:call-template name="violLine"/></td>
              <td><xsl:value-of select="@rule"/></td>
              <td class="sev{@sev}"><xsl:value-of select="@sev"/></td>
              <td><xsl:value-of select="@msg"/></td>
              <td><xsl:value-of select="@auth"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:if test="$chartKey = ''"><!-- manager report only -->
          <h3><xsl:value-of select="$RES_FINDINGS_BY_AUTHOR"/></h3>
          <table>
            <tr><th><xsl:value-of select="$RES_PARAMETER_AUTHOR"/></th><th><xsl:value-of select="$RES_PARAMETER_TOTAL"/></th></tr>
            <xsl:for-each select="$session/Authors/Author">
              <tr>
                <td><xsl:value-of select="@name"/></td>
                <td><xsl:value-of select="count($reported[@auth = current()/@name])"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:if>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="sevHeaders">
    <xsl:call-template name="sevHeader"><xsl:with-param name="sev" select="1"/></xsl:call-template>
    <xsl:call-template name="sevHeader"><xsl:with-param name="sev" select="2"/></xsl:call-template>
    <xsl:call-template name="sevHeader"><xsl:with-param name="sev" select="3"/></xsl:call-template>
    <xsl:call-template name="sevHeader"><xsl:with-param name="sev" select="4"/></xsl:call-template>
    <xsl:call-template name="sevHeader"><xsl:with-param name="sev" select="5"/></xsl:call-template>
  </xsl:template>

  <xsl:template name="sevHeader">
    <xsl:param name="sev"/>
    <th><xsl:value-of select="concat($RES_PARAMETER_SEVERITY, ' ', $sev)"/></th>
  </xsl:template>

  <xsl:template name="sevCounts">
    <xsl:param name="viols"/>
    <td><xsl:value-of select="count($viols[@sev = 1])"/></td>
    <td><xsl:value-of select="count($viols[@sev = 2])"/></td>
    <td><xsl:value-of select="count($viols[@sev = 3])"/></td>
    <td><xsl:value-of select="count($viols[@sev = 4])"/></td>
    <td><xsl:value-of select="count($viols[@sev = 5])"/></td>
  </xsl:template>

  <!-- ring chart of the findings by severity, written next to the report ($chartKey: author id and '_' on a developer report) -->
  <xsl:template name="severityChart">
    <xsl:param name="viols"/>
    <xsl:param name="chartKey" select="''"/>
    <xsl:if test="$generate_graphs = 'true' and $output_dir != '' and function-available('uchart:generateRing')">
      <xsl:variable name="imgName" select="concat('standard_summary_', $chartKey, $org_time, '.jpeg')"/>
      <xsl:variable name="data" select="concat(count($viols[@sev = 1]), ',', count($viols[@sev = 2]), ',',
          count($viols[@sev = 3]), ',', count($viols[@sev = 4]), ',', count($viols[@sev = 5]))"/>
      <xsl:if test="uchart:generateRing(concat($output_dir, $imgName), $RES_PARAMETER_CODING_STANDARDS,
          string(count($viols)), $RES_PARAMETER_FINDINGS,
          concat($RES_PARAMETER_SEVERITY, ' 1,', $RES_PARAMETER_SEVERITY, ' 2,', $RES_PARAMETER_SEVERITY, ' 3,',
                 $RES_PARAMETER_SEVERITY, ' 4,', $RES_PARAMETER_SEVERITY, ' 5'),
          'red,orange,yellow,blue,gray', $data, 400, 250)">
        <p><img src="{concat($imgBase, $imgName)}" alt="{$RES_PARAMETER_CODING_STANDARDS}"/></p>
      </xsl:if>
    </xsl:if>
  </xsl:template>

  <xsl:template name="testExecution">
    <xsl:param name="failures" select="$execViols"/>
    <xsl:if test="$session/Exec">
      <h2><xsl:value-of select="$RES_PARAMETER_TEST_EXECUTION"/></h2>
      <table>
        <tr>
          <th><xsl:value-of select="$RES_PARAMETER_TOTAL_TEST_CASES"/></th>
          <th><xsl:value-of select="$RES_PARAMETER_PASSED_TEST_CASES"/></th>
          <th><xsl:value-of select="$RES_PARAMETER_FAILED_TEST_CASES"/></th>
        </tr>
        <tr>
          <td><xsl:value-of select="sum($testTotal/@total)"/></td>
          <td><xsl:value-of select="sum($testTotal/@pass)"/></td>
          <td><xsl:value-of select="sum($testTotal/@fail) + sum($testTotal/@err)"/></td>
        </tr>
      </table>
      <xsl:if test="$failures">
        <table>
          <tr>
            <th><xsl:value-of select="$RES_PARAMETER_TEST_CASE"/></th>
            <th><xsl:value-of select="$RES_PARAMETER_CATEGORY"/></th>
            <th><xsl:value-of select="$RES_PARAMETER_MESSAGE"/></th>
            <th><xsl:value-of select="$RES_PARAMETER_FILES"/></th>
            <th><xsl:value-of select="$RES_PARAMETER_AUTHOR"/></th>
          </tr>
          <xsl:for-each select="$failures">
            <tr>
              <td><xsl:value-of select="@testName"/><xsl:if test="not(@testName)"><xsl:value-of select="@testId"/></xsl:if></td>
              <td><xsl:value-of select="@cat"/></td>
              <td><xsl:value-of select="@msg"/></td>
              <td><xsl:call-template name="violFile"/></td>
              <td><xsl:value-of select="@auth"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:if>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
