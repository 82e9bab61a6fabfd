<#ftl output_format="HTML">
<#-- HTML report of one analyzed session. The data model is com.ellelia.selenic.report.SeleniumHTMLReport. -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${messages.SELENIUM_ANALYZER_REPORT}</title>
<style>
body { font-family: sans-serif; margin: 20px; }
table { border-collapse: collapse; margin-bottom: 12px; }
th, td { border: 1px solid #ccc; padding: 4px 8px; text-align: left; vertical-align: top; }
th { background: #eee; }
.error { color: #ba3535; }
.passed { color: #5a8f2f; }
.failed { color: #e66a62; }
.healed { color: #d9861e; }
.skipped { color: #999999; }
pre { white-space: pre-wrap; font-size: smaller; }
img.icon { width: 16px; height: 16px; }
</style>
</head>
<body>
<img src="data:image/png;base64,${logoContent}" alt="">
<h1 id="top">${messages.SELENIUM_ANALYZER_REPORT}</h1>
<p>${messages.VERSION}: ${version} &nbsp; ${messages.STARTED}: ${startTime!}</p>
<#if hasLicenseErrors()>
<div class="error"><#list licenseErrors as licenseError><p>${licenseError}</p></#list></div>
</#if>
<#if singleSessionRecorded>
<p><img class="icon" src="data:image/svg+xml;base64,${warningIconContent}" alt=""> ${messages.SINGLE_RUN_WARNING}</p>
</#if>

<h2>${messages.SESSION_SUMMARY}</h2>
<img src="data:image/jpeg;base64,${testFailuresChart}" alt="${messages.TESTS}">
<img src="data:image/jpeg;base64,${failureTypesChart}" alt="${messages.ISSUES}">
<table id="summary">
<tr><th>${messages.TESTS}</th><td>${totalTests}</td></tr>
<tr><th>${messages.TEST_PASSED}</th><td>${totalTests - totalFailedTests - totalHealedTests - totalSkippedTests}</td></tr>
<tr><th>${messages.TEST_FAILURES}</th><td>${totalFailedTests}</td></tr>
<tr><th>${messages.TESTS_HEALED}</th><td>${totalHealedTests}</td></tr>
<tr><th>${messages.TEST_SKIPPED}</th><td>${totalSkippedTests}</td></tr>
<tr><th>${messages.BAD_LOCATORS}</th><td>${totalBadLocators}</td></tr>
<tr><th>${messages.HEALED_LOCATORS}</th><td>${totalHealedLocators}</td></tr>
<tr><th>${messages.HEALED_WAIT_CONDITIONS}</th><td>${totalHealedWaitConditions} / ${totalBadWaitConditions}</td></tr>
<tr><th>${messages.OTHER_FAILURES}</th><td>${totalMiscFailures}</td></tr>
<#if hasApplitoolsResults()>
<tr><th>${messages.APPLITOOLS_VISUAL_CHANGES}</th><td>${totalVisualDifferences}</td></tr>
</#if>
</table>

<h2>${messages.TESTS_TO_REVIEW}</h2>
<#if hasTestsToFix()>
<#list testsToFix as test>
<div class="test" id="${test.id}">
<h3><img class="icon" src="data:image/svg+xml;base64,${failedTestIconContent}" alt=""> ${test.formattedTestClassName}</h3>
<#if test.hasRecommendations()><p><img class="icon" src="data:image/svg+xml;base64,${recommendationIconContent}" alt=""> ${messages.RECOMMENDATIONS}</p></#if>
<table class="actions">
<tr><th>#</th><th>${messages.MESSAGE}</th><th>${messages.RECOMMENDATIONS}</th><th>${messages.SCREENSHOT}</th></tr>
<#list test.actions as action>
<tr>
<td><#if action.id gt 0>${action.id}</#if></td>
<td>
<#if action.failingLocator?has_content><p>${action.failureMessagePrefix} ${action.failingLocator}</p></#if>
<#if action.testPerformanceBenchmarking??><p>${action.testPerformanceBenchmarking.prefixMessage} ${action.testPerformanceBenchmarking.thresholdMessage}</p></#if>
<#if action.message?has_content><p class="error">${action.message}</p></#if>
<#if action.hasApplitoolsDifference()><p><a href="${action.applitoolsDifferenceUrl}">${messages.APPLITOOLS_DASHBOARD}</a></p></#if>
<#if action.stackTrace?has_content><details><summary>${messages.STACKTRACE}</summary><pre>${action.stackTrace}</pre></details></#if>
<#if action.systemError?has_content><details><summary>${messages.CONSOLE_ERROR_OUTPUT}</summary><pre>${action.systemError}</pre></details></#if>
</td>
<td>
<#if action.healingAttempted>
<#if action.passed>
<p class="healed"><img class="icon" src="data:image/svg+xml;base64,${healedLocatorIconContent}" alt=""> ${messages.HEALING_SUCCESSFUL}<#if action.healedLocator?has_content>: ${messages.THE_TEST_WAS_HEALED_BY_UPDATING_TO} ${action.healedLocator}</#if></p>
<#else>
<p class="failed"><img class="icon" src="data:image/svg+xml;base64,${healingFailedIconContent}" alt=""> ${messages.HEALING_FAILED}</p>
</#if>
</#if>
<#if action.injectedWaitTime?has_content><p><#if action.passed>${messages.THE_TEST_WAS_HEALED_BY_WAITING}<#else>${messages.THE_TEST_WAS_NOT_HEALED_BY_WAITING}</#if> ${action.waitModifier} (${action.injectedWaitTime})</p></#if>
<#if action.hasWaitRecommendation()><p>${action.waitRecommendation}</p></#if>
<#assign recommendations = action.recommendations?eval_json>
<#if recommendations?has_content>
<table class="recommendations">
<tr><th>${messages.FIND_BY}</th><th>${messages.CONFIDENCE_FACTOR}</th><th>${messages.STABILITY}</th><th>${messages.TYPE_WEIGHT}</th></tr>
<#list recommendations as recommendation>
<tr><td>${recommendation.locator} "${recommendation.term}"</td><td>${recommendation.confidence}</td><td>${recommendation.stability}</td><td>${recommendation.weight}</td></tr>
</#list>
</table>
<#elseif action.id gt 0 && !action.passed && !action.hasWaitRecommendation()>
<p>${messages.THERE_ARE_NO_RECOMMENDATIONS_FOR_THIS_FAILED_TEST}</p>
</#if>
</td>
<td><#if action.hasScreenshot()><#assign screenshot = action.screenshotFileName><#if screenshot?has_content><a href="${screenshot}">${messages.VIEW_SCREENSHOT}</a><#else>${messages.SCREENSHOT_NOT_AVAILABLE}</#if><#else>${messages.SCREENSHOT_NOT_AVAILABLE}</#if></td>
</tr>
</#list>
</table>
</div>
</#list>
<#elseif totalTests gt 0>
<p class="passed"><img class="icon" src="data:image/svg+xml;base64,${checkmarkCircleIconContent}" alt=""> ${messages.ALL_TESTS_PASSED}</p>
<#else>
<p>${messages.NO_TESTS_RAN}</p>
</#if>

<h2>${messages.EXECUTION_SUMMARY}</h2>
<table id="execution">
<tr><th>${messages.TESTS}</th><th>${messages.SUMMARY}</th><th>${messages.EXECUTION_TIME}</th><th>${messages.AVERAGE_TIME}</th></tr>
<tr><th>${messages.ALL_TESTS}</th><td>${totalPassedTestsText}</td><td>${totalExecutionTimeText}</td><td>${totalAverageTimeText}</td></tr>
<#list executionClasses as executionClass>
<tr class="${executionClass.status}"><th>${executionClass.displayName}</th><td>${executionClass.statusText} ${executionClass.passedTestsText}</td><td>${executionClass.executionTimeText}</td><td>${executionClass.averageTimeText}</td></tr>
<#list executionClass.tests as executionTest>
<tr class="${executionTest.status}"><td>&nbsp;&nbsp;${executionTest.displayName}</td><td>${executionTest.statusText}<#if executionTest.thresholdExceeded> (${messages.EXECUTION_TIME_THRESHOLD_EXCEEDED})</#if><#if performanceBenchmarking && executionTest.notEnoughRunsForBenchmarking> (${messages.NOT_ENOUGH_RUNS_FOR_BENCHMARKING})</#if></td><td>${executionTest.executionTimeText}</td><td>${executionTest.averageTimeText}</td></tr>
</#list>
</#list>
</table>
<p><a href="#top">${messages.BACK_TO_TOP}</a></p>
</body>
</html>
