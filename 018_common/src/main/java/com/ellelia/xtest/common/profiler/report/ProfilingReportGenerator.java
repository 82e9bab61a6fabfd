package com.ellelia.xtest.common.profiler.report;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;

/**
 * Generator of report based on profiling information.
 */
public class ProfilingReportGenerator {
    
    private final static Logger LOGGER = Logger.getLogger(ProfilingReportGenerator.class.getName());
    private final static String OUTPUT_FILE_NAME = "ProfilingReport";
    private final static String REPORT = "Report";
    private final static String DATE = "date";
    private final static String CATEGORY = "Category";
    private final static String NAME = "name";
    private final static String ITEM = "Item";
    private final static String TIME = "time";
    
    private final String _storePath;
    
    /**
     * @param storeDir directory which is used by generator to store created report files.
     */
    public ProfilingReportGenerator(final String storeDir) {
        _storePath = storeDir;
    }
    
    /**
     * Generates profiling report. Requires some DOM/XML classes.
     * @param interpreters interpreters, which by being used by generator define actually
     * content of report.
     * @return true if report has been successfully generated, false otherwise.
     */
    public boolean generate(final Collection<ICategoryInterpreter> interpreters) {
        File outputDir = new File(_storePath);
        if (!outputDir.exists()) {
            LOGGER.warning("Directory provided by user does not exist, profiling report will not be " + 
                    "generated. Path: " + _storePath);
            return false;
        }
        // Each interpreter becomes one category; categories whose interpreter produced no items
        // are left out of the report, though the items are still added to the category first.
        final Iterator<ICategoryInterpreter> iterator = interpreters.iterator();
        List<ProfilingCategory> report = new ArrayList<ProfilingCategory>();
        while (iterator.hasNext()) {
            final ICategoryInterpreter interpreter = iterator.next();
            final ProfilingCategory category = new ProfilingCategory(interpreter.getCategoryName());
            // The profiler is looked up by the id the interpreter names, so the interpreter
            // decides which meters feed the category.
            final Profiler profiler = Profiler.getProfiler(interpreter.getProfilerId());
            final Collection<PerformanceMeter> meters = profiler.getAllMeters();
            final Collection<ProfilingItem> items = interpreter.getProfilingItems(meters);
            category.addItems(items);
            if (!items.isEmpty()) {
                report.add(category);
            }
        }
        // The XML file is written before the stylesheet and images; if copying resources fails
        // after that, the XML file stays on disk and false is returned.
        try {
            if (!createXmlFile(report)) {
                return false;
            }
            if (copyResourcesToOutput()) {
                return true;
            }
        } catch (ParserConfigurationException ex) {
            LOGGER.log(Level.WARNING, "Profiling report creation failed.");
            LOGGER.log(Level.WARNING, ex.getMessage());
        }
        return false;    
    }

    /**
     * Copies resources required by profiling report to the output directory.
     * All resources has to be located in <class package>/res/ directory.
     * @return true if all files has been copied, false otherwise.
     */
    private boolean copyResourcesToOutput() {
        String[] resourcesFileNames = new String[] {
          "profilingReport.xsl",
          "rep_footer_expander.jpg",
          "rep_footer.jpg",
          "rep_header_expander.jpg",
          "rep_header_logo.jpg",
          "rep_header.jpg"
        };
        File outputDirectory = new File(_storePath);
        for (String resourcesFileName : resourcesFileNames) {
            // Resources are loaded relative to this class's package, so they must sit in a res
            // folder beside it. A missing resource is only logged and the copy goes on, still
            // ending in true.
            final InputStream inputStream = getClass().getResourceAsStream("res/" + resourcesFileName);
            if (inputStream != null) {
                final File outputFile = new File(outputDirectory, resourcesFileName);
                try {
                    // The first file that cannot be written stops the copy and makes the whole
                    // generation return false; files already copied stay in place.
                    if (!writeToOutput(inputStream, outputFile)) {
                        return false;
                    }
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, e.getMessage());
                    }
                }
            }
            else {
                LOGGER.log(Level.WARNING, "Cannot get stream from resources for file: " +
                resourcesFileName);
            }
        }
        return true;
    }

    /**
     * Creates a file that will contains all data from given stream.
     * @param inputStream stream containing data that has to be copied.
     * @param outputFile file that has to be created and will be filled with data from 
     * given stream. Existing file will be overwritten.
     * @return true if everything has been properly done, false otherwise.
     */
    private static boolean writeToOutput(final InputStream inputStream, final File outputFile) {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so resources from an earlier run are
            // replaced.
            out = new FileOutputStream(outputFile);
            int read = 0;
            byte[] bytes = new byte[1024];
            while ((read = inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            out.flush();
            return true;
        }
        catch (IOException e) {
            LOGGER.log(Level.WARNING, "Profiling report creation failed, not all files are copied.");
            LOGGER.log(Level.WARNING, "Failing during creating file: " + outputFile.getPath());
            LOGGER.log(Level.WARNING, e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Creates xml file containing interpreted data from profiling performance meters. 
     */
    private boolean createXmlFile(final List<ProfilingCategory> reportCategories)
    throws ParserConfigurationException {
        DocumentBuilder docBuilder = XMLUtil.getDocumentBuilderFactory().newDocumentBuilder();
        
        Document doc = docBuilder.newDocument();
        // The stylesheet instruction points to profilingReport.xsl by a relative href, which is
        // why copyResourcesToOutput places that file in the same directory as the XML.
        ProcessingInstruction pi = doc.createProcessingInstruction("xml-stylesheet",
        "type=\"text/xsl\" href=\"profilingReport.xsl\"");
        doc.appendChild(pi);
        
        Element report = doc.createElement(REPORT);
        Date currentTime = new Date();
        // The report date uses second precision, while the file name below uses minute precision
        // only.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        report.setAttribute(DATE, dateFormat.format(currentTime));
        doc.appendChild(report);

        final Iterator<ProfilingCategory> iterator = reportCategories.iterator();
        while (iterator.hasNext()) {
            final ProfilingCategory historyCategory = iterator.next();
            Element category = doc.createElement(CATEGORY);
            category.setAttribute(NAME, historyCategory.getCategoryName());
            Collection<Element> items = convertItemsToElements(historyCategory.getItems(), doc);
            final Iterator<Element> itemsIterator = items.iterator();
            while (itemsIterator.hasNext()) {
                final Element item = itemsIterator.next();
                category.appendChild(item);
            }
            report.appendChild(category);
        }
        // The whole tree is built in memory before anything is written, so a failure while
        // building leaves no partial XML file.
        return saveDocumentInFile(doc);
    }
    
    /**
     * Saves generated DOM (document) into file related to directory tied to this
     * generator ( varaible _storePath).
     * @param doc document (DOM) to be stored.
     * @return true if no error occurs, false otherwise.
     */
    private boolean saveDocumentInFile(final Document doc) {
        try {
            TransformerFactory transformerFactory = XMLUtil.getTransformerFactory();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            File outputDir = new File(_storePath);
            File outputFile = getOutputFile(outputDir);
            StreamResult result = new StreamResult(outputFile);
            transformer.transform(source, result);
            return true;
        }
        catch (TransformerConfigurationException e) {
            LOGGER.log(Level.WARNING, "Profiling report creation failed.");
            LOGGER.log(Level.WARNING, e.getMessage());
        } catch (TransformerException e) {
            LOGGER.log(Level.WARNING, "Profiling report creation failed.");
            LOGGER.log(Level.WARNING, e.getMessage());
        }
        return false;
    }
    
    /**
     * Produces file in output directory that name hasn't been used yet.
     */
    private static File getOutputFile(final File outputDir) {
        // Names are made unique within a minute by adding a suffix: e.g. with
        // ProfilingReport_2000_01_01_10_05.xml already present, the next tries are _0, _1, _10,
        // _11, because the counter is written in binary.
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        Date currentTime = new Date();
        String fileName = OUTPUT_FILE_NAME + '_' + dateFormat.format(currentTime);
        File result = new File(outputDir, fileName + ".xml");
        int i = 0;
        // The existence check and the later write are separate steps, so two generators writing to
        // the same directory in the same minute may both pick the same name.
        boolean fileExsist = result.exists();
        while (fileExsist) {
            result = new File(outputDir, fileName + '_' + Integer.toBinaryString(i) + ".xml");
            fileExsist = result.exists();
            ++i;
        }
        return result;
    }
    
    /**
     * Converts tree of profiling items to DOM documents elements (classes representing single tag in
     * XML file). Each node in tree is one element and it children become it children elements;
     * the method calls itself recursively for all levels of the tree.
     * @param items root profiling items of tree that you want to export.
     * @return collection of elements for the given items, each with its child elements attached.
     */
    private Collection<Element> convertItemsToElements(final Collection<ProfilingItem> items,
    final Document doc) {
        // Recursion depth follows the depth of the item tree; a leaf item calls this with an empty
        // list and gets an empty result.
        List<Element> result = new ArrayList<Element>();
        final Iterator<ProfilingItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            final ProfilingItem item = iterator.next();
            Element itemElement = doc.createElement(ITEM);
            itemElement.setAttribute(NAME, item.getName());
            // Time is written as the raw long value, in whatever unit the meters report.
            itemElement.setAttribute(TIME, Long.toString(item.getTime()));
            Collection<Element> subItems = convertItemsToElements(item.getItems(), doc);
            final Iterator<Element> subIterator = subItems.iterator();
            while (subIterator.hasNext()) {
                final Element subLevelElement = subIterator.next();
                itemElement.appendChild(subLevelElement); 
            }
            result.add(itemElement);
        }
        return result;
    }
    
}
