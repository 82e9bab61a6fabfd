package com.ellelia.xtest.reports.internal.importers.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.api.importer.IImportedData;
import com.ellelia.xtest.results.api.importer.IRulesImportHandler;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Imports violations from XML report files.
 */
public final class XmlReportViolationsImporter {

  /**
   * Creates a new XML importer that achieves lazy instantiation of violations.
   * 
   * @param context
   *          the service context needed to process locations in the report
   * @param prefs
   *          the import preferences providing the report URL
   * @param locationFinder
   *          the locations finder that will be used to locate the latest version
   *          of violations
   * @param adapter
   *          the adapter used to map the external violation IDs into the internal
   *          ones by location <br>
   *          See {@link ITestIdentifierService.ITestIdentifierAdapter} <br>
   *          can be <code>null</code>
   * @param progress
   *          the progress monitor
   * 
   * @return the lazy importer of violations <br>
   *         <code>null</code> if the report URL is <code>null</code>
   */
  public static IImportedData importData( IParasoftServiceContext context,
                                          IImportPreferences prefs,
                                          ITestableInputLocationMatcher locationFinder,
                                          ITestIdentifierService.ITestIdentifierAdapter adapter,
                                          IProgressMonitor progress ) {
    // A null monitor is swapped for a non-null one, so the startTask and endTask calls below need
    // no null checks.
    progress = ProgressMonitorUtil.nonNull( progress );
    progress.startTask( Messages.IMPORTING_FROM_FILE );
    try {
      URL reportURL = prefs.getReportURL();
      if( reportURL == null ) {
        Logger.getLogger().warn( "No report url in preferences." ); //NON-NLS-1$
        return null;
      }

      // Only the reader is built here; the report is parsed later, in the ImportedData
      // constructor.
      XmlReportReader reader = new XmlReportReader( prefs,
                                                    context,
                                                    locationFinder,
                                                    adapter );
      // endTask runs before the caller iterates, so the monitor covers setup only, not the work of
      // reading violations.
      return new ImportedData( context, reportURL, reader );
    } finally {
      progress.endTask();
    }
  }

  private XmlReportViolationsImporter() {}

  /**
   * Iterates the violations gathered by one full SAX pass over the report. A failed parse leaves
   * the iterator null and sets an error message, so hasNext is false from the start.
   */
  private static class ImportedData implements IImportedData {

    private final IParasoftServiceContext _context;
    private XmlReportReader _reportReader = null;
    private Iterator<IViolation> _violationsIter;
    private String _sErrorMessage = null;

    private int _index = 0;
    private final IFileInfoService _fileInfoService;

    protected ImportedData( IParasoftServiceContext context,
                            URL reportURL,
                            XmlReportReader reportReader ) {
      _context = context;
      _reportReader = reportReader;

      InputStream is = null;
      
      // The file info service is looked up before parsing; next() passes it to the location
      // processor for every violation.
      _fileInfoService = ServiceUtil.getService( IFileInfoService.class, context );
      try {
        is = reportURL.openStream();
        // do not resolve external entities or DTDs of the report
        SAXParser parser = XMLUtil.createSAXParser();
        // The reader is the SAX handler and collects every violation during this call, so the
        // whole report is parsed before the first next().
        parser.parse( is, _reportReader );
        
        // Skipped when parsing throws, which leaves the iterator null.
        _violationsIter = _reportReader.getImportedViolations().iterator();
      } catch( ParserConfigurationException ex ) {
        Logger.getLogger().error( ex );
        _sErrorMessage = Messages.FAILED_TO_PARSE_REPORT;
      } catch( SAXException ex ) {
        Logger.getLogger().error( ex );
        _sErrorMessage = Messages.FAILED_TO_PARSE_REPORT;
      } catch( IOException ex ) {
        Logger.getLogger().error( ex );
        _sErrorMessage = Messages.IO_ERROR;
      } finally {
        // Runs on both success and failure; is stays null if openStream itself threw.
        IOUtils.close( is );
      }
    }

    public IRulesImportHandler getRulesImportHandler() {
      return _reportReader.getRulesImportHandler();
    }

    /**
     * A location is in scope only if its testable input is one of those recorded by the reader
     * during parsing.
     */
    public boolean isInScope( IResultLocation resultLocation ) {
      Set<ITestableInput> testedInputs = _reportReader.getTestedInputs();
      @SuppressWarnings( "boxing" )
      boolean inScope = testedInputs.contains( resultLocation.getTestableInput() );
      return inScope;
    }

    public String getErrorMessage() {
      return _sErrorMessage;
    }

    /**
     * The total is not known ahead of time; -1 signals that it is unavailable.
     */
    public int getCount() {
      // cannot provide this data here: return -1
      return -1;
    }

    /**
     * Counts the elements returned so far, including null ones.
     */
    public int getIndex() {
      return _index;
    }

    public boolean hasNext() {
      if( _violationsIter != null && _violationsIter.hasNext() ) {
        return true;
      } else {
        return false;
      }
    }

    public IViolation next() {
      // Reached after a failed parse; behaves like an empty iterator.
      if( _violationsIter == null ) {
        throw new NoSuchElementException();
      } else {
        IViolation violation = _violationsIter.next();

        // Null elements are returned unchanged and still advance the index.
        if( null != violation ) {
          // ResultLocationProcessor is used for processing resource locations
          ResultLocationUtil.getLocationsProcessor().process( violation, _fileInfoService );
        }

        _index++;
        return violation;
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
