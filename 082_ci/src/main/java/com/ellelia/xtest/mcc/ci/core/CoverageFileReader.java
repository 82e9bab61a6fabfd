/*
 * Parses one coverage XML file with the supplied SAX reader and returns the per-resource coverage
 * collected by a fresh CoverageLineDataHandler. The reader is reused across calls, and each call
 * replaces its content and error handlers, so one instance must not parse two files at once.
 */
package com.ellelia.xtest.mcc.ci.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

final class CoverageFileReader {

    private final ResourceFilter _resourceFilter;
    private final XMLReader _xmlReader;

    CoverageFileReader(ResourceFilter resourceFilter, XMLReader xmlReader) {
        _resourceFilter = resourceFilter;
        _xmlReader = xmlReader;
    }

    List<ResourceCoverage> readResourceCoverages(File coverageReportFile) throws IOException, SAXException {
        // The stream is closed whether parsing finishes, is stopped early by the handler, or
        // throws.
        try (InputStream input = new BufferedInputStream(new FileInputStream(coverageReportFile))) {
            CoverageLineDataHandler handler = new CoverageLineDataHandler(_resourceFilter);
            _xmlReader.setContentHandler(handler);
            _xmlReader.setErrorHandler(handler);

            _xmlReader.parse(new InputSource(input));

            return handler.getResourceCoverages();
        } catch (SaxTerminationException e) {
            return Collections.emptyList();
        }
    }

}
