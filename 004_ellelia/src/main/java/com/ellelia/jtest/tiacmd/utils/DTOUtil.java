/*
 * Selects which tests and suites of a processed report to run or skip by matching them against the
 * modified data: location references of modified test and suite resources, ids of modified related
 * tests, and fail or incomplete results. Tests are matched to related-test ids at class level, by
 * dropping everything from the last "#". getTestsToInclude and getTestsToExclude build their
 * answers from the lookup methods and from getRelatedTests, which also edits the suite list passed
 * to it; both return tests first, then suites.
 */
package com.ellelia.jtest.tiacmd.utils;

import com.ellelia.jtest.tiacmd.dto.IData;
import com.ellelia.jtest.tiacmd.dto.IModifiedDTO;
import com.ellelia.jtest.tiacmd.dto.IProcessedDTO;
import com.ellelia.jtest.tiacmd.dto.IReportDTO;
import com.ellelia.jtest.tiacmd.dto.ISuiteData;
import com.ellelia.jtest.tiacmd.dto.ITestData;
import com.ellelia.jtest.tiacmd.reportlayer.resource.Resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTOUtil {
    private static final Logger _LOGGER = LoggerFactory.getLogger(DTOUtil.class);

    /**
     * A test counts as modified if its location reference equals that of a modified test resource,
     * or if any parent suite is in modifiedSuites, so passing getModifiedSuites' result also
     * selects every test of a changed suite.
     */
    public static final List<ITestData> getModifiedTests(Set<ISuiteData> modifiedSuites, IProcessedDTO processedDTO){
        IReportDTO reportDTO = processedDTO.getReportDTO();
        IModifiedDTO modifiedDTO = processedDTO.getModifiedDTO();
        Set<String> modifiedTestLocRef = modifiedDTO.getModifiedTestResources().stream().map(Resource::getLocRef).collect(Collectors.toSet());
        List<ITestData> modifiedTests = reportDTO.getExistingReportTests().stream().filter(testData -> {
            if (modifiedTestLocRef.contains(testData.getLocRef())){
                return true;
            }
            List<ISuiteData> parentSuites = testData.getParentSuites();
            boolean parentChanged = parentSuites.stream().anyMatch(suiteData -> {
                if(modifiedSuites.contains(suiteData)){
                    return true;
                }
                return false;
            });
            return parentChanged;
        }).collect(Collectors.toList());
        return modifiedTests;
    }

    public static final Set<ISuiteData> getModifiedSuites(IProcessedDTO processedDTO){
        IReportDTO reportDTO = processedDTO.getReportDTO();
        IModifiedDTO modifiedDTO = processedDTO.getModifiedDTO();
        // Suites match by location reference only; a modified suite resource whose locRef matches
        // no existing suite selects nothing.
        Set<String> modifiedSuiteLocRef = modifiedDTO.getModifiedSuiteResources().stream().map(Resource::getLocRef).collect(Collectors.toSet());
        Set<ISuiteData> modifiedSuites = reportDTO.getExistingReportSuites().stream().filter(suiteData -> modifiedSuiteLocRef.contains(suiteData.getLocRef())).collect(Collectors.toSet());
        return modifiedSuites;
    }

    public static List<ITestData> getFailedTests(IProcessedDTO processedDTO){
        IReportDTO reportDTO = processedDTO.getReportDTO();
        List<ITestData> allTests = reportDTO.getExistingReportTests();
        return allTests.stream().filter(testData -> testData.isFail() || testData.isIncomplete()).collect(Collectors.toList());
    }

    public static List<IData> getTestsToExclude(boolean bIsRunModifiedTests, boolean bIsRunFailedTests, IProcessedDTO processedDTO){
        List<ITestData> existingTests = new ArrayList<>(processedDTO.getReportDTO().getExistingReportTests());
        List<ISuiteData> suitesToExclude = new ArrayList<>(processedDTO.getReportDTO().getExistingReportSuites()); // we start from all existing suites and then remove modified or related
        Set<String> modifiedRelatedTestIds = processedDTO.getModifiedDTO().getModifiedRelatedTests();
        // The exclusion set starts as every test whose class id matches no modified related test;
        // matching tests stay runnable and their parents leave suitesToExclude. For related id
        // p.ATest#m1, both p.ATest#m1 and p.ATest#m2 are kept.
        Set<ITestData> testToExclude = getRelatedTests(existingTests, suitesToExclude, modifiedRelatedTestIds, false);

        if(bIsRunFailedTests){
            Set<String> failedTestClassIds = new HashSet<>();
            List<ITestData> failedTests = DTOUtil.getFailedTests(processedDTO);
            // Failed and incomplete tests are also reduced to class ids, so every test of a class
            // with one such test leaves the exclusion set, and its parents stay runnable.
            failedTests.stream().forEach(testId -> failedTestClassIds.add(shortenId(testId.getId())));
            testToExclude = testToExclude.stream().filter(testData -> {
                if(failedTestClassIds.contains(shortenId(testData.getId()))){
                    suitesToExclude.removeAll(testData.getParentSuites());
                    return false;
                }
                return true;
            }).collect(Collectors.toSet());
        }

        if(bIsRunModifiedTests){
            Set<ISuiteData> modifiedSuites = getModifiedSuites(processedDTO);
            List<ITestData> modifiedTests = getModifiedTests(modifiedSuites, processedDTO);
            // Modified tests, their parents and the modified suites are kept; then every test
            // under a modified suite, and every test isSimilarTo accepts for those, is kept too,
            // with the similar tests' parents.
            testToExclude.removeAll(modifiedTests);
            modifiedTests.stream().forEach(testData -> {
                suitesToExclude.removeAll(testData.getParentSuites());
            });
            suitesToExclude.removeAll(modifiedSuites);

            // find tests similar to the tests of modified suites
            List<ITestData> relatedTestsToModifiedSuites = existingTests.stream().filter(testData -> {
                if(testData.getParentSuites().stream().anyMatch(modifiedSuites::contains)){
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
            List<ITestData> similarTests = searchSimilarTests(relatedTestsToModifiedSuites, existingTests);
            similarTests.stream().forEach(testData -> {
                suitesToExclude.removeAll(testData.getParentSuites());
            });
            testToExclude.removeAll(relatedTestsToModifiedSuites);
            testToExclude.removeAll(searchSimilarTests(relatedTestsToModifiedSuites, existingTests));
        }
        // A suite remains excluded only if it is not modified and no kept test lists it as a
        // parent.
        ArrayList<IData> abstractsToExclude = new ArrayList<>(testToExclude.size() + suitesToExclude.size());
        abstractsToExclude.addAll(testToExclude);
        abstractsToExclude.addAll(suitesToExclude);
        return abstractsToExclude;
    }

    /**
     * Returns, in existing order, each existing test for which isSimilarTo returns true when given
     * the whole search list.
     */
    private static List<ITestData> searchSimilarTests(List<ITestData> searchTests, List<ITestData> existingTests) {
        return existingTests.stream().filter(existingTest -> existingTest.isSimilarTo(searchTests)).collect(Collectors.toList());
    }

    public static List<IData> getTestsToInclude(boolean bIsRunModifiedTests, boolean bIsRunFailedTests, IProcessedDTO processedDTO) {
        Set<String> modifiedRelatedTestIds = processedDTO.getModifiedDTO().getModifiedRelatedTests();
        List<ISuiteData> suiteToInclude = new ArrayList<>(); // we start from empty list and then add all parents suites for related tests
        // Starts from tests whose class id matches a modified related test; getRelatedTests adds
        // their parents to the still empty suiteToInclude.
        Set<ITestData> testToInclude = getRelatedTests(processedDTO.getReportDTO().getExistingReportTests(), suiteToInclude, modifiedRelatedTestIds, true);

        if(bIsRunModifiedTests) {
            Set<ISuiteData> modifiedSuites = getModifiedSuites(processedDTO);
            // testToInclude is a set, so a test chosen by several rules appears once, but
            // suiteToInclude is a list and can hold one suite several times, for example a
            // modified suite that is also an included test's parent.
            testToInclude.addAll(getModifiedTests(modifiedSuites, processedDTO));
            suiteToInclude.addAll(modifiedSuites);
        }

        if(bIsRunFailedTests){
            testToInclude.addAll(getFailedTests(processedDTO));
        }
        // Runs after all tests are gathered, so modified and failed tests bring in their parent
        // suites as well.
        for (ITestData testData : testToInclude) {
            suiteToInclude.addAll(testData.getParentSuites());
        }

        ArrayList<IData> abstractsToInclude = new ArrayList<>(testToInclude.size() + suiteToInclude.size());
        abstractsToInclude.addAll(testToInclude);
        abstractsToInclude.addAll(suiteToInclude);

        return abstractsToInclude;
    }

    /**
     * Mutates relatedSuites. When excluding, it removes the parents of matching tests and returns
     * the non-matching tests. When including, it adds the parents of matching tests and
     * returns the matching ones.
     */
    private static Set<ITestData> getRelatedTests(List<ITestData> existingTests, List<ISuiteData> relatedSuites, Set<String> modifiedRelatedTestIds, boolean bInclude){
        Set<String> modifiedTestClassIds = new HashSet<>();
        // Both sides are reduced to class ids, so related id p.ATest#m1 matches p.ATest#m2 and an
        // existing id that is just p.ATest.
        modifiedRelatedTestIds.stream().forEach(testId -> modifiedTestClassIds.add(shortenId(testId)));
        Set<ITestData> relatedTests = existingTests.stream().filter(testData -> {
            if(!bInclude && modifiedTestClassIds.contains(shortenId(testData.getId()))){
                relatedSuites.removeAll(testData.getParentSuites());
                return false;
            }
            else if (bInclude && !modifiedTestClassIds.contains(shortenId(testData.getId()))) {
                return false;
            }
            else if (bInclude) {
                // addAll on a list appends suites already present, so a suite shared by two
                // matching tests is added twice.
                relatedSuites.addAll(testData.getParentSuites());
            }
            return true;
        }).collect(Collectors.toSet());
        return relatedTests;
    }

    /**
     * Cuts at the last '#', so p.ATest#m1 gives p.ATest; an id without '#' is returned whole and
     * logged at debug level.
     */
    private static String shortenId(String testId){
        int lastIndex = testId.lastIndexOf("#");
        if(lastIndex < 0){
            _LOGGER.debug("Some test id didn't contain method name: " + testId);
            return testId;
        }
        return testId.substring(0, lastIndex);
    }
}
