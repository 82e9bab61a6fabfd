package com.ellelia.xtest.cbt.ci.core.test;

import com.ellelia.xtest.cbt.ci.core.CBTContext;
import com.ellelia.xtest.cbt.ci.core.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the test report twice: first to map locRefs to test ids and record failures, then to
 * collect Loc entries for those locRefs.
 */
public class AdditionalTestFinder {
	// Initialize the logger.
	private final Logger LOGGER = LoggerFactory.getLogger(AdditionalTestFinder.class);
	
	/**
	 * The context argument is not used; each call to getTests receives its own context.
	 */
	public AdditionalTestFinder(final CBTContext context) {
	}
	
	/**
	 * Parses the test file provided for elements of type Test. 
	 * 
	 * @param context
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private void parseForTestElements(final CBTContext context) throws ParserConfigurationException, SAXException, IOException {	
		
		// read the file and parse it as a xml to obtain the testids
		SAXParserFactory factory = newSecureFactory();
		SAXParser saxParser = factory.newSAXParser();
		final Map<String, String> testIdsByLocRefs = new HashMap<String, String>();
		
		//Get the first Test element to get the testIds and store the locRefs and testIds
		DefaultHandler testFileHandler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// A Test element with fail or err present and not "0" counts as failing; one with
				// both is added twice, which the set absorbs.
				if("Test".equals(qName)) {
					String locRef = attributes.getValue("locRef");
					String testId = attributes.getValue("id");
					// A repeated locRef overwrites the earlier test id.
					testIdsByLocRefs.put(locRef, testId);
					String fail = attributes.getValue("fail");
					String incomplete = attributes.getValue("err");
					if( fail!=null && !"0".equals(fail)) {
						context.addFailingTest(testId);
						LOGGER.debug("Failing Test testId = "+testId);
					}
					if( incomplete!=null && !"0".equals(incomplete)) {
						context.addFailingTest(testId);
						LOGGER.debug("Incomplete Test testId = "+testId);
					}
				}
			}
		};
		
		ByteArrayInputStream testBis = new ByteArrayInputStream(getBytes(context.getTestFilePath()));
		try {
			saxParser.parse(testBis, testFileHandler);
		} finally {
			testBis.close();
		}
		// Replaces the context map wholesale; parseForLocElements depends on it, so this pass must
		// run first.
		context.setExistingTestIdsByLocRefs(testIdsByLocRefs);
	}
	
	
	/**
	 * Parses the test file provided for Loc elements of the tests found by {@link #parseForTestElements(CBTContext)}.
	 * 
	 * @param context
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private void parseForLocElements(final CBTContext context) throws ParserConfigurationException, SAXException, IOException {	
		// read the file and parse it as a xml to obtain the Loc elements of known tests
		SAXParserFactory factory = newSecureFactory();
		SAXParser saxParser = factory.newSAXParser();
		final Map<String, String> testIdsByLocRefs = context.getExistingTestIdsByLocRefs();
		DefaultHandler secondHandler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if("Loc".equals(qName)) {
					String locRef = attributes.getValue("locRef");
					// Only Loc entries whose locRef was seen on a Test element become existing
					// tests.
					if(testIdsByLocRefs.keySet().contains(locRef) ) {
						//get the next loc element based on the locRef found from the first iteration.
						String uriAttribute = attributes.getValue("uri");
						String hashAttribute = attributes.getValue("hash");
						// A missing or non-numeric hash leaves 0, for example hash="abc" gives 0.
						int hash = 0;
						try {
							hash = Integer.parseInt(hashAttribute);
						} catch (NumberFormatException nfe) {
							// keep hash 0 when the attribute is missing or invalid
						}
						Resource existingTest = new Resource(uriAttribute, hash, locRef);
						// Tests are appended, so calling getTests again on the same context adds
						// duplicates.
						context.addExistingTest(existingTest);
						LOGGER.debug("Loc locRef = "+locRef);
					}
				}
			}
		};
		
		ByteArrayInputStream secondTestBis = new ByteArrayInputStream(getBytes(context.getTestFilePath()));
		try {
			saxParser.parse(secondTestBis, secondHandler);
		} finally {
			secondTestBis.close();
		}
	}
	
	// parser factory that does not resolve external entities or DTDs
	private static SAXParserFactory newSecureFactory() throws ParserConfigurationException, SAXException {
		// External general and parameter entities and external DTD loading are turned off so
		// parsing reads only the report file itself.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}
	
	/**
	 * Order matters: Loc parsing looks up the locRefs gathered by the Test pass.
	 */
	public void getTests(CBTContext context) throws ParserConfigurationException,
			SAXException, IOException {
		parseForTestElements(context);
		parseForLocElements(context);
	}
	
	/**
	 * Loads the whole file into memory; each pass reads it again.
	 */
	private static byte[] getBytes(String testFilePath) throws IOException {
		Path path = Paths.get(testFilePath);
		return Files.readAllBytes(path);
	}
}
