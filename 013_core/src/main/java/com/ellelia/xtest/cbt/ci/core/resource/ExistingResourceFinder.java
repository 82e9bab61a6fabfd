/*
 * Reads the coverage XML file at the context's coverage path and records one Resource per Loc
 * element in the context as an existing resource. The whole file is first read into memory and
 * then streamed through a SAX handler, whose startElement builds each Resource from the uri, hash
 * and locRef attributes. The constructor keeps no state, so findExistingResources fills whichever
 * context it is given.
 */
package com.ellelia.xtest.cbt.ci.core.resource;

import com.ellelia.xtest.cbt.ci.core.CBTContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExistingResourceFinder {

	private final Logger LOGGER = LoggerFactory.getLogger(ExistingResourceFinder.class);

	public ExistingResourceFinder(CBTContext context){
	}
	
	public void findExistingResources(CBTContext context) throws ParserConfigurationException, SAXException, IOException{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// no external entities or DTDs are resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();

		DefaultHandler coverageFileHandler = new DefaultHandler() {

			@Override
			public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
				if ("Loc".equals(qName)) {
					String locRefAttribute = attributes.getValue("locRef");
					String uriAttribute = attributes.getValue("uri");
					String hashAttribute = attributes.getValue("hash");
					// A missing or non-numeric hash attribute leaves the hash at 0, because
					// Integer.parseInt throws NumberFormatException for null as well as for text
					// such as "abc".
					int hash = 0;
					try{
						hash = Integer.parseInt(hashAttribute);
					}
					catch(NumberFormatException e){
						//use default hash = 0.
					}
					Resource existingResource = new Resource(uriAttribute, hash,locRefAttribute);
					context.addExistingResource(existingResource);

					LOGGER.debug("Loc locRef = "+locRefAttribute);
				}
			}
		};

		// The file is read fully into a byte array, so memory use grows with the coverage file
		// size, and an unreadable path throws IOException before any parsing starts.
		try (ByteArrayInputStream coverageBis = new ByteArrayInputStream(getBytes(context.getCoverageFilePath()))) {
			saxParser.parse(coverageBis, coverageFileHandler);
		}
	}

	private static byte[] getBytes(String coverageFilePath) throws IOException{
		Path path = Paths.get(coverageFilePath);
		return Files.readAllBytes(path);
	}
}
