/*
 * Implements the analysis service by building a TIAController from the coverage and xunit file
 * paths and running it on a scope built from the arguments: the whole root directory for the first
 * overload, or the root directory together with the listed artifacts for the second.
 */
package com.ellelia.xtest.testimpact;

import com.ellelia.xtest.testimpact.dto.IProcessedDTO;
import com.ellelia.xtest.testimpact.scope.DirectSourcesScope;
import com.ellelia.xtest.testimpact.scope.RootDirSourcesScope;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Each call builds a new controller, so nothing is cached between calls.
 */
public class TIAService implements ITIAService {
	@Override
	public IProcessedDTO runTiaAnalysis(String rootDirectory, String referenceCoverageFile,
			String referenceXunitFile) throws ParserConfigurationException, SAXException, IOException {
		TIAController controller = new TIAController(referenceCoverageFile, referenceXunitFile);
		return controller.runAnalysis(new RootDirSourcesScope(rootDirectory));
	}

	@Override
	public IProcessedDTO runTiaAnalysis(String rootDirectory, List<String> scopeArtifacts, String referenceCoverageFile,
			String referenceXunitFile) throws ParserConfigurationException, SAXException, IOException {
		TIAController controller = new TIAController(referenceCoverageFile, referenceXunitFile);
		return controller.runAnalysis(new DirectSourcesScope(rootDirectory, scopeArtifacts));
	}
}
