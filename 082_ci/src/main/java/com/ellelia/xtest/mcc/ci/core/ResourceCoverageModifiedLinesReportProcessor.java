/*
 * Reads two sets of coverage report files, baseline and target, into merged resource coverages and
 * passes both to the modified-lines calculation. Each file list is parsed with one SAX reader
 * shared across its files and filtered by the given ResourceFilter. The results are merged so that
 * several reports become one collection per side.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class ResourceCoverageModifiedLinesReportProcessor {
	public static List<ResourceCoverageModifiedLines> findModifiedLines(List<File> baselineCoverageReportFiles, List<File> targetCoverageReportFiles, ResourceFilter resourceFilter) throws IOException{
		final List<ResourceCoverage> baselineCoverages = readResourceCoverageFiles(baselineCoverageReportFiles, resourceFilter);
		final List<ResourceCoverage> targetCoverages = readResourceCoverageFiles(targetCoverageReportFiles, resourceFilter);
		
		return ResourceCoverageModifiedLinesCalculator.findModifiedLines(baselineCoverages, targetCoverages); 
	}

	private static List<ResourceCoverage> readResourceCoverageFiles(List<File> coverageReportFiles, ResourceFilter resourceFilter) throws IOException{
		final ResourceCoverageMerger merger = new ResourceCoverageMerger();
		
		try{
			final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// do not resolve external entities from report files
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			// The same reader and XML parser are reused for every file in this list.
			final CoverageFileReader fileReader = new CoverageFileReader(resourceFilter, xmlReader);
			for(File coverageReportFile: coverageReportFiles){
				List<ResourceCoverage> resourceCoverages = fileReader.readResourceCoverages(coverageReportFile);
				
				merger.merge(resourceCoverages);
			}
		}
		catch(SAXException e){
			// Failures from parser setup or parsing surface as IOException, the only checked
			// exception this class declares.
			throw new IOException(e);
		}
		
		return merger.getMergedResult();
	}
}
