/*
 * Writes the contents of a processed DTO to a text file as titled sections of one-line records,
 * and provides the helpers that build and fill each record's format pattern. print walks a fixed
 * order: a header with the encoding name, then the report's existing tests, suites, resources,
 * test resources and suite resources, then the modified resources, test resources, suite resources
 * and related test ids. Each resource-style section hands its list to writeRecords, which prints
 * each element's getStamp() on its own line.
 */
package com.ellelia.jtest.tiacmd.utils;

import com.ellelia.jtest.tiacmd.dto.IModifiedDTO;
import com.ellelia.jtest.tiacmd.dto.IProcessedDTO;
import com.ellelia.jtest.tiacmd.dto.IReportDTO;
import com.ellelia.jtest.tiacmd.dto.IStamp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

public class DTOStampPrinter {

    /**
     * Fragments joined by prepareRecordPattern; each field adds one quoted %s placeholder, so a
     * pattern holds exactly one placeholder per argument name.
     */
    private static final String PATTERN_START  = " [ ";
    private static final String PATTERN_FIELD  = ": \"%s\" ";
    private static final String PATTERN_CLOSE  = "]";

    private static final String START_FILE     = "COLLECTED DATA FROM BUILD BY TIA:";
    private static final String FILE_ENCODING  = "FILE ENCODING: ";

    // Report variables:
    private static final String REPORT_DATA_TITLE           = "REPORT DATA:";
    private static final String MODIFIED_DATA_TITLE         = "REPORT DATA:";
    private static final String EXISTING_TESTS_TITLE        = "EXISTING TESTS:";                                          
    private static final String EXISTING_SUITES_TITLE       = "EXISTING SUITES:";                                         
    private static final String EXISTING_RESOURCES_TITLE    = "EXISTING RESOURCES:";                                      
    private static final String EXISTING_TESTRESOURCES_TITLE = "EXISTING TEST RESOURCES:";                                 
    private static final String EXISTING_SUITERESOURCES_TITLE = "EXISTING SUITE RESOURCES:";                               
    private static final String MODIFIED_RESOURCES_TITLE    = "MODIFIED RESOURCES:";                                      
    private static final String MODIFIED_TESTRESOURCES_TITLE = "MODIFIED TEST RESOURCES:";                                 
    private static final String MODIFIED_SUITERESOURCES_TITLE = "MODIFIED SUITE RESOURCES:";                              
    private static final String MODIFIED_RELATED_TESTS_TITLE = "MODIFIED RELATED TESTS:";                                 


    /**
     * Fills the pattern with String.format, so arguments bind to placeholders in order; fewer
     * arguments than placeholders throws MissingFormatArgumentException, extra ones are ignored,
     * and a null argument prints as null. Values go in as-is, so a quote inside a value is not
     * escaped.
     */
    public static final String prepareRecord (String pattern, String... arguments) {
        return String.format(pattern, arguments);
    }

    /**
     * Appends each name with its placeholder: ("Resource", "uri", "hash") gives Resource [ uri:
     * "%s" hash: "%s" ]. A name containing % would later be read as a format specifier by
     * prepareRecord.
     */
    public static final String prepareRecordPattern (String name, String... argumentNames) {
        String pattern = name + PATTERN_START;
        for (String argumentName : argumentNames) {
            pattern += argumentName + PATTERN_FIELD;
        }
        pattern += PATTERN_CLOSE;
        return pattern;
    }

    /**
     * The file is overwritten if it exists, and both the report DTO and the modified DTO are
     * dereferenced by the section writers, so neither may be null.
     */
    public static final void print (File file, IProcessedDTO processedDTO) throws IOException {
        IReportDTO reportDTO = processedDTO.getReportDTO();
        IModifiedDTO modifiedDTO = processedDTO.getModifiedDTO();
        // The platform default charset both encodes the file and is written into the header, so a
        // reader of the file can learn which encoding to decode with.
        Charset charset = Charset.defaultCharset();
        // The streams close in reverse order on normal exit or on an IOException, and closing the
        // BufferedWriter flushes buffered text; a failure part way leaves a partly written file.
        try (FileOutputStream fileOutput = new FileOutputStream(file);
             OutputStreamWriter outputStream = new OutputStreamWriter(fileOutput, charset);
             BufferedWriter dataWriter = new BufferedWriter(outputStream)) {
            dataWriter.write(START_FILE);
            dataWriter.newLine();
            dataWriter.write(FILE_ENCODING);
            dataWriter.write(charset.displayName());
            dataWriter.newLine();
            // Every section title is written even when its collection is empty, so the sequence of
            // titles is the same in every file.
            dataWriter.write(REPORT_DATA_TITLE);
            dataWriter.newLine();
            writeExistingTests(reportDTO, dataWriter);
            writeExistingSuites(reportDTO, dataWriter);
            writeExistingResources(reportDTO, dataWriter);
            writeExistingTestResources(reportDTO, dataWriter);
            writeExistingSuiteResources(reportDTO, dataWriter);

            dataWriter.write(MODIFIED_DATA_TITLE);
            dataWriter.newLine();
            writeModifiedResources(modifiedDTO, dataWriter);
            writeModifiedTestResources(modifiedDTO, dataWriter);
            writeModifiedSuiteResources(modifiedDTO, dataWriter);
            writeModifiedRelatedTests(modifiedDTO, dataWriter);
        }
    }

    /**
     * Related tests are plain id strings rather than stamps, so each gets its own line prefix
     * instead of going through writeRecords; line order follows the set's iteration order.
     */
    private static void writeModifiedRelatedTests(IModifiedDTO modifiedDTO, BufferedWriter dataWriter) throws IOException {
        dataWriter.write(MODIFIED_RELATED_TESTS_TITLE);
        dataWriter.newLine();
        Set<String> relatedTests = modifiedDTO.getModifiedRelatedTests();
        for (String sRelatedTest : relatedTests) {
            dataWriter.write("ModifiedRelatedTest: " + sRelatedTest);
            dataWriter.newLine();
        }
    }

    private static void writeModifiedResources(IModifiedDTO modifiedDTO, BufferedWriter dataWriter) throws IOException {
        dataWriter.write(MODIFIED_RESOURCES_TITLE);
        dataWriter.newLine();
        // The double cast through List<?> is unchecked: it assumes every element implements
        // IStamp, and one that does not fails with ClassCastException only when writeRecords
        // reaches it.
        List<IStamp> modifiedResources = (List<IStamp>)(List<?>)modifiedDTO.getModifiedResources();
        writeRecords(dataWriter, modifiedResources);        
    }

    private static void writeModifiedTestResources(IModifiedDTO modifiedDTO, BufferedWriter dataWriter)
            throws IOException {
        dataWriter.write(MODIFIED_TESTRESOURCES_TITLE);
        dataWriter.newLine();
        List<IStamp> modifiedTestResources = (List<IStamp>)(List<?>)modifiedDTO.getModifiedTestResources();
        writeRecords(dataWriter, modifiedTestResources);        
    }

    private static void writeModifiedSuiteResources(IModifiedDTO modifiedDTO, BufferedWriter dataWriter)
            throws IOException {
        dataWriter.write(MODIFIED_SUITERESOURCES_TITLE);
        dataWriter.newLine();
        List<IStamp> modifiedSuiteResources = (List<IStamp>)(List<?>)modifiedDTO.getModifiedSuiteResources();
        writeRecords(dataWriter, modifiedSuiteResources);        
    }

    private static void writeExistingTestResources(IReportDTO reportDTO, BufferedWriter dataWriter) throws IOException {
        dataWriter.write(EXISTING_TESTRESOURCES_TITLE);
        dataWriter.newLine();
        List<IStamp> existingTestResources = (List<IStamp>)(List<?>)reportDTO.getExistingTestResources();
        writeRecords(dataWriter, existingTestResources);        
    }

    private static void writeExistingSuiteResources(IReportDTO reportDTO, BufferedWriter dataWriter) throws IOException {
        dataWriter.write(EXISTING_SUITERESOURCES_TITLE);
        dataWriter.newLine();
        List<IStamp> existingSuiteResources = (List<IStamp>)(List<?>)reportDTO.getExistingSuiteResources();
        writeRecords(dataWriter, existingSuiteResources);        
    }

    private static void writeExistingResources(IReportDTO reportDTO, BufferedWriter dataWriter) throws IOException {
        dataWriter.write(EXISTING_RESOURCES_TITLE);
        dataWriter.newLine();
        List<IStamp> existingResources = (List<IStamp>)(List<?>)reportDTO.getExistingResources();
        writeRecords(dataWriter, existingResources);
    }

    private static void writeExistingSuites(IReportDTO reportDTO, BufferedWriter dataWriter) throws IOException {
        dataWriter.write(EXISTING_SUITES_TITLE);
        dataWriter.newLine();
        List<IStamp> existingSuites = (List<IStamp>)(List<?>)reportDTO.getExistingReportSuites();
        writeRecords(dataWriter, existingSuites);        
    }

    private static void writeExistingTests(IReportDTO reportDTO, BufferedWriter dataWriter) throws IOException {
        dataWriter.write(EXISTING_TESTS_TITLE);
        dataWriter.newLine();
        List<IStamp> existingTests = (List<IStamp>)(List<?>)reportDTO.getExistingReportTests();
        writeRecords(dataWriter, existingTests);
    }

    /**
     * One stamp per line in list order; an empty list writes nothing after the section title.
     */
    private static void writeRecords(BufferedWriter dataWriter, List<IStamp> stamps) throws IOException {
        for (IStamp stamp : stamps) {
            dataWriter.write(stamp.getStamp());
            dataWriter.newLine();
        }        
    }
}
