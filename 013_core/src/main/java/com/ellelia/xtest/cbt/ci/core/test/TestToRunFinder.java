/*
 * Collects the tests to run for changed code by streaming the coverage XML file. For each CvgData
 * element whose locRef is among the context's modified resource ids, the test id of every CtxCvg
 * element inside it is added as a change-based test. A flag that is set on the opening CvgData tag
 * and cleared on its closing tag limits CtxCvg handling to the current block. The modified ids are
 * read when getTests starts, so modified resources must be recorded in the context first.
 */
package com.ellelia.xtest.cbt.ci.core.test;

import com.ellelia.xtest.cbt.ci.core.CBTContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TestToRunFinder {

	private final Logger LOGGER = LoggerFactory.getLogger(TestToRunFinder.class);

	public TestToRunFinder(CBTContext context){
	}

	public void getTests(CBTContext context) throws ParserConfigurationException, SAXException, IOException{

		final Set<String> locRefIds = context.getModifiedResourceIds();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// no external entities or DTDs are resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		DefaultHandler coverageFileHandler = new DefaultHandler() {
			boolean isModifiedResource = false;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if ("CvgData".equals(qName)) {
					String locRef = attributes.getValue("locRef");

					if (locRefIds.contains(locRef)) {
						isModifiedResource = true;
					}
				}
				else if (isModifiedResource && "CtxCvg".equals(qName)) {
					String testId = attributes.getValue("test");
					// CtxCvg entries whose test is NO_TEST are skipped; a missing test attribute
					// is null, which does not equal NO_TEST, so it is passed on as a null id.
					if (! "NO_TEST".equals(testId)){
						context.addChangeBasedTest(testId);
						LOGGER.debug("Change based test id = "+testId);
					}
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if ("CvgData".equals(qName)) {
					isModifiedResource = false;
				}
			}
		};

		try (ByteArrayInputStream coverageBis = new ByteArrayInputStream(getBytes(context.getCoverageFilePath()))) {
			saxParser.parse(coverageBis, coverageFileHandler);
		}
	}

	private static byte[] getBytes(String coverageFilePath) throws IOException{
		Path path = Paths.get(coverageFilePath);
		return Files.readAllBytes(path);
	}
}
