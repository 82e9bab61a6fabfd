/*
 * Builds the report DTO in one static pass. It reads resources from the coverage file, then test
 * and suite records from the report file. It then reads the report file's resources twice,
 * filtered by locRef: once keeping those that belong to a parsed test, once those of a parsed
 * suite. Parse and I/O failures propagate to the caller.
 */
package com.ellelia.xtest.testimpact.reports;

import com.ellelia.xtest.testimpact.dto.IReportDTO;
import com.ellelia.xtest.testimpact.dto.ReportDTO;
import com.ellelia.xtest.testimpact.dto.SuiteData;
import com.ellelia.xtest.testimpact.dto.TestData;
import com.ellelia.xtest.testimpact.reports.parsers.CoverageParser;
import com.ellelia.xtest.testimpact.reports.parsers.ReportParser;
import com.ellelia.xtest.testimpact.reports.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Class prepares DTO with report data collected from coverage and report files.
 */
public class XMLReportsProcessor
{
	private final Logger LOGGER = LoggerFactory.getLogger( XMLReportsProcessor.class );
	
	public final static IReportDTO processReports(
			File oLocResourceFile, File oReportResourceFile)
			throws IOException, ParserConfigurationException, SAXException
	{
		ReportDTO oReportDTO = new ReportDTO();
		
		List<Resource> aoExistingResources = 
				CoverageParser.parseLocResource( oLocResourceFile );
		oReportDTO.setExistingResources( aoExistingResources );
		
		ReportParser.UnprocessedStructureData oStructureTestData = 
				ReportParser.parseTestData( oReportResourceFile );
		List<TestData> aoReportTests = oStructureTestData.getTestDataList();
		Set<SuiteData> aoReportSuites = oStructureTestData.getSuiteDataList();
		oReportDTO.setExistingReportTests( aoReportTests );
		// Suites arrive as a set, so they are copied into a list whose order follows the set's
		// iteration order.
		oReportDTO.setExistingReportSuites( new ArrayList<>( aoReportSuites ) );
		
		// LocRefs are gathered into a set first, so each resource check in the filter is a hash
		// lookup rather than a scan of the test list.
		Set<String> existingReportTestLocRefs = aoReportTests.stream()
				.map( oTest -> oTest.getLocRef() )
				.collect( Collectors.toSet() );
		// A resource whose locRef no parsed test carries is left out. One shared by a test and a
		// suite appears in both the test and suite lists.
		List<Resource> aoReportTestResources = ReportParser.parseLocResource( 
				oReportResourceFile,
				sResLocRef -> existingReportTestLocRefs.contains(sResLocRef) );
		oReportDTO.setExistingTestResources( aoReportTestResources );
				
		Set<String> existingReportSuiteLocRefs = aoReportSuites.stream()
				.map( oSuite -> oSuite.getLocRef() )
				.collect( Collectors.toSet() );
		List<Resource> aoReportSuiteResources = ReportParser.parseLocResource( 
				oReportResourceFile, 
				sResLocRef -> existingReportSuiteLocRefs.contains( sResLocRef ) );
		oReportDTO.setExistingSuiteResources( aoReportSuiteResources );
		
		return oReportDTO;
	}
}
