package com.ellelia.xtest.testimpact;

import com.ellelia.xtest.testimpact.dto.IProcessedDTO;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Test Impact Analysis Core Service.
 */
public interface ITIAService {

	/**
	 * For given directory and coverage report finds tests to execute and sources that have been modified or were not
	 * implemented at all.
	 * @param rootDirectory - path to directory which should be scanned.
	 * @param referenceCoverageFile - paths to reference coverage report.
	 * @param referenceXunitFile - paths to reference test report (Xunit standard).
	 * @return {@link IProcessedDTO} containing information about test impact analysis results, modified and new sources.
	 * @throws ParserConfigurationException if lower level parsing failed.
	 * @throws SAXException if lower level parsing failed.
	 * @throws IOException if lower level parsing failed.
	 */
	IProcessedDTO runTiaAnalysis(String rootDirectory, String referenceCoverageFile, String referenceXunitFile)
			throws ParserConfigurationException, SAXException, IOException;

	/**
	 * For given directory, list of artifacts (within scope) and coverage report finds tests to execute and sources that
	 * have been modified or were not implemented at all. All files related to given list of artifacts (e.g. classes
	 * inside JARs) will be included in analysis.
	 * @param rootDirectory - path to directory which should be scanned.
	 * @param scopeArtifacts - list of artifacts (within scope) that should be used in TIA.
	 * @param referenceCoverageFile - paths to reference coverage report.
	 * @param referenceXunitFile - paths to reference test report (Xunit standard).
	 * @return {@link IProcessedDTO} containing information about test impact analysis results, modified and new sources.
	 * @throws ParserConfigurationException if lower level parsing failed.
	 * @throws SAXException if lower level parsing failed.
	 * @throws IOException if lower level parsing failed.
	 */
	IProcessedDTO runTiaAnalysis(String rootDirectory, List<String> scopeArtifacts, String referenceCoverageFile, String referenceXunitFile)
			throws ParserConfigurationException, SAXException, IOException;
}
