/*
 * Reads the test result XML file twice. The first SAX pass goes over Test elements: it maps each
 * (locRef, class id) key to its test id, flags tests with a non-zero fail or err value as failing,
 * and stores the map in the context. The second pass goes over Loc elements and turns each Loc
 * whose locRef appears among those keys into a Resource recorded as an existing test. getTests
 * runs the passes in that order because the second pass reads the map that the first one stores.
 */
package com.ellelia.xtest.cbt.ci.core.test;

import com.ellelia.xtest.cbt.ci.core.CBTContext;
import com.ellelia.xtest.cbt.ci.core.TestKey;
import com.ellelia.xtest.cbt.ci.core.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdditionalTestFinder {

	public static final String DOLLAR = "$";
	public static final String LEFT_PARENTHESIS = "(";

	private final Logger LOGGER = LoggerFactory.getLogger(AdditionalTestFinder.class);

	public AdditionalTestFinder(CBTContext context){
	}

	private void parseForTestElements(CBTContext context) throws ParserConfigurationException, SAXException, IOException{

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// no external entities or DTDs are resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();

		Map<TestKey, String> testIdsByLocRefs = new HashMap<>();
		DefaultHandler testFileHandler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
				if ("Test".equals(qName)) {

					String locRef = attributes.getValue("locRef");

					String testId = attributes.getValue("id");
					String testName = attributes.getValue("name");

					/*
					 * locRef can be a class id or a method id.
					 * Need the class id, which we can get
					 * either from the testId or the testName.
					 */
					testIdsByLocRefs.put(new TestKey(locRef,createClassId(testId, testName, locRef)), testId);

					String fail = attributes.getValue("fail");
					String incomplete = attributes.getValue("err");

					// A missing fail or err attribute, or the value "0", leaves the test
					// unflagged; when both are non-zero, addFailingTest is called twice with the
					// same id.
					if (fail != null && ! "0".equals(fail)) {
						context.addFailingTest(testId);
						LOGGER.debug("Failing Test testId = "+testId);
					}
					if (incomplete != null && ! "0".equals(incomplete)) {
						context.addFailingTest(testId);
						LOGGER.debug("Incomplete Test testId = "+testId);
					}
				}

			}
		};

		try (ByteArrayInputStream testBis = new ByteArrayInputStream(getBytes(context.getTestFilePath()))) {
			saxParser.parse(testBis, testFileHandler);
		}

		context.setExistingTestIdsByLocRefs(testIdsByLocRefs);
	}

	/**
	 * A test id without $ keeps the locRef; otherwise the test name and one separator character
	 * are cut from the end of the id, e.g. testId p$C.run() with name run() gives p$C. If the id
	 * ends with only the part of the name before "(", that shorter part is cut instead, e.g.
	 * p$C.run with name run() also gives p$C. If neither matches, it falls back to the locRef.
	 */
	String createClassId(String testId, String testName, String locRef) {
		if(! testId.contains(DOLLAR)) {
			return locRef;
		}
		
		//Test():
		if(testId.endsWith(testName)) {
			// The extra -1 drops the separator character between the class id and the test name,
			// e.g. length 9 - 5 - 1 = 3 keeps p$C.
			return testId.substring(0, testId.length() - testName.length() - 1);
		}
		//Test:
		else {
			final String pureTestName = testName.substring(0, testName.indexOf(LEFT_PARENTHESIS));
			if(testId.endsWith(pureTestName)) {
				return testId.substring(0, testId.length() - pureTestName.length() - 1);
			}
		}
		
		return locRef;
	}

	private void parseForLocElements(CBTContext context) throws ParserConfigurationException, SAXException, IOException {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// no external entities or DTDs are resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();

		final Map<TestKey, String> testIdsByLocRefs = context.getExistingTestIdsByLocRefs();
		DefaultHandler secondHandler = new DefaultHandler() {

			@Override
			public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
				if ("Loc".equals(qName)) {

					String locRef = attributes.getValue("locRef");
					// Each Loc is checked against every key by a linear scan, so the cost grows
					// with the number of Test elements.
					if (isLocRefExisting(testIdsByLocRefs.keySet(), locRef)){

						String uriAttribute = attributes.getValue("uri");
						String hashAttribute = attributes.getValue("hash");
						// A missing or non-numeric hash defaults to 0, as in the coverage reader.
						int hash = 0;
						try {
							hash = Integer.parseInt(hashAttribute);
						}
						catch (NumberFormatException e) {
							//use default hash = 0.
						}
						Resource existingTest = new Resource(uriAttribute, hash,locRef);
						context.addExistingTest(existingTest);
						LOGGER.debug("Loc locRef = "+locRef);
					}
				}
			}
		};

		try (ByteArrayInputStream secondTestBis = new ByteArrayInputStream(getBytes(context.getTestFilePath()))) {
			saxParser.parse(secondTestBis, secondHandler);
		}
	}

	public void getTests(CBTContext context) throws ParserConfigurationException, SAXException, IOException {
		parseForTestElements(context);
		parseForLocElements(context);
	}

	private static byte[] getBytes(String testFilePath) throws IOException{
		Path path = Paths.get(testFilePath);
		return Files.readAllBytes(path);
	}
	
	/**
	 * Compares only the locRef half of each key, so a key with any class id counts as a match.
	 */
	private static final boolean isLocRefExisting(Set<TestKey> keySet, String locRef) {
		
		for(TestKey testKey: keySet) {
			if(testKey.getLocRef().equals(locRef)) {
				return true;
			}
		}
		
		return false;
	}
	

}
