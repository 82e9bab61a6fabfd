/*
 * Formats DTO records as one-line stamps and writes a whole processed DTO to a text file. Record
 * classes call prepareRecordPattern once to build a format string with one %s slot per field, then
 * prepareRecord fills those slots in order. print writes a header, then the report sections, then
 * the modified sections. Each section is a title line followed by one stamp per element, written
 * by writeRecords.
 */
package com.ellelia.xtest.testimpact.utils;

import com.ellelia.xtest.testimpact.dto.IModifiedDTO;
import com.ellelia.xtest.testimpact.dto.IProcessedDTO;
import com.ellelia.xtest.testimpact.dto.IReportDTO;
import com.ellelia.xtest.testimpact.dto.IStamp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

public class DTOStampPrinter
{
	private final static String PATTERN_START = " [ ";
	private final static String PATTERN_FIELD = ": \"%s\" ";
	private final static String PATTERN_CLOSE = "]";
	
	private final static String START_FILE = "COLLECTED DATA FROM BUILD BY TIA:";
	private final static String FILE_ENCODING = "FILE ENCODING: ";
	private final static String REPORT_DATA_TITLE = "REPORT DATA:";
	private final static String MODIFIED_DATA_TITLE = "REPORT DATA:";
	
	private final static String EXISTING_TESTS_TITLE = "EXISTING TESTS:";
	private final static String EXISTING_SUITES_TITLE = "EXISTING SUITES:";
	private final static String EXISTING_RESOURCES_TITLE = "EXISTING RESOURCES:";
	private final static String EXISTING_TESTRESOURCES_TITLE = "EXISTING TEST RESOURCES:";
	private final static String EXISTING_SUITERESOURCES_TITLE = "EXISTING SUITE RESOURCES:";
	
	private final static String MODIFIED_RESOURCES_TITLE = "MODIFIED RESOURCES:";
	private final static String MODIFIED_TESTRESOURCES_TITLE = "MODIFIED TEST RESOURCES:";
	private final static String MODIFIED_SUITERESOURCES_TITLE = "MODIFIED SUITE RESOURCES:";
	private final static String MODIFIED_RELATED_TESTS_TITLE = "MODIFIED RELATED TESTS:";
	private final static String AFFECTED_TEST_RESOURCES_TITLE = "AFFECTED TEST RESOURCES:";
	
	/**
	 * Values fill the %s slots left to right, so they must come in the same order as the field
	 * names given to prepareRecordPattern. Null values print as "null", and fewer values than
	 * slots throw. The cast passes the array as the varargs array itself rather than as a single
	 * argument.
	 */
	public final static String prepareRecord( String sPattern, String... aoValues )
	{
		return String.format( sPattern, ( Object[] )aoValues );
	}
	
	/**
	 * @return pattern for formating element data
	 */
	public final static String prepareRecordPattern( String sName, String... asFieldName )
	{
		// Example: name "R" with fields "id" and "name" gives R [ id: "%s" name: "%s" ], which
		// prepareRecord with "1" and "a" turns into R [ id: "1" name: "a" ]. A '%' inside a field
		// name would be read as a format specifier.
		String sRecordPattern = sName + PATTERN_START;
		for( String sFieldName : asFieldName )
		{
			sRecordPattern += sFieldName;
			sRecordPattern += PATTERN_FIELD;
		}
		sRecordPattern += PATTERN_CLOSE;
		return sRecordPattern;
	}
	
	/*
	 * Writes stamps of the report and modified data to the given file
	 */
	public final static void print( File oFile, IProcessedDTO oProcessedDTO )
			throws IOException
	{
		IReportDTO oReportDTO = oProcessedDTO.getReportDTO();
		IModifiedDTO oModifiedDTO = oProcessedDTO.getModifiedDTO();
		// The platform default charset is used both for writing and for the encoding line in the
		// header, so the file states which charset it was written in.
		Charset charset = Charset.defaultCharset();
		// try-with-resources closes the writers in reverse order, and closing the buffered writer
		// flushes it. An exception partway through leaves a partial file.
		try( FileOutputStream oFOS = new FileOutputStream( oFile);
			OutputStreamWriter oOSW = new OutputStreamWriter( oFOS, charset );
			BufferedWriter oDataWriter = new BufferedWriter( oOSW ); )
		{
			oDataWriter.write( START_FILE );
			oDataWriter.newLine();
			oDataWriter.write( FILE_ENCODING );
			oDataWriter.write( charset.displayName() );
			oDataWriter.newLine();
			
			oDataWriter.write( REPORT_DATA_TITLE );
			oDataWriter.newLine();
			// The section order here fixes the file layout. Both DTOs must be non-null, because
			// the helpers dereference them unconditionally.
			writeExistingTests( oReportDTO, oDataWriter );
			writeExistingSuites( oReportDTO, oDataWriter );
			writeExistingResources( oReportDTO, oDataWriter );
			writeExistingTestResources( oReportDTO, oDataWriter );
			writeExistingSuiteResources( oReportDTO, oDataWriter );
			
			oDataWriter.write( MODIFIED_DATA_TITLE );
			oDataWriter.newLine();
			writeModifiedResources( oModifiedDTO, oDataWriter );
			writeModifiedTestResources( oModifiedDTO, oDataWriter );
			writeModifiedSuiteResources( oModifiedDTO, oDataWriter );
			writeModifiedRelatedTests( oModifiedDTO, oDataWriter );
			writeAffectedTests( oModifiedDTO, oDataWriter );
		}
	}

	private static void writeAffectedTests( IModifiedDTO oModifiedDTO, BufferedWriter oDataWriter ) throws IOException
	{
		oDataWriter.write( AFFECTED_TEST_RESOURCES_TITLE );
		oDataWriter.newLine();
		// The raw List cast lets the resource list be read as IStamp without copying. It is
		// unchecked, so an element that is not an IStamp fails with ClassCastException only inside
		// writeRecords.
		List<IStamp> aoStamp = ( List<IStamp> )( List )oModifiedDTO.getAffectedTestResources();
		writeRecords( oDataWriter, aoStamp );
	}

	private static void writeModifiedRelatedTests( IModifiedDTO oModifiedDTO, BufferedWriter oDataWriter ) throws IOException
	{
		oDataWriter.write( MODIFIED_RELATED_TESTS_TITLE );
		oDataWriter.newLine();
		// Related tests are plain id strings, not stamped records, so each is written with its own
		// prefix: id "t1" becomes the line ModifiedRelatedTest: t1. Line order follows the set's
		// iteration.
		Set<String> modifiedRelatedTestsId = oModifiedDTO.getModifiedRelatedTests();
		for( String sRecord : modifiedRelatedTestsId )
		{
			String sId = "ModifiedRelatedTest: ";
			sId+=sRecord;
			oDataWriter.write( sId );
			oDataWriter.newLine();
		}
	}

	private static void writeModifiedResources( IModifiedDTO oModifiedDTO, BufferedWriter oDataWriter ) throws IOException
	{
		oDataWriter.write( MODIFIED_RESOURCES_TITLE );
		oDataWriter.newLine();
		List<IStamp> aoStamp = ( List<IStamp> )( List )oModifiedDTO.getModifiedResources();
		writeRecords( oDataWriter, aoStamp );
	}

	private static void writeModifiedTestResources( IModifiedDTO oModifiedDTO, BufferedWriter oDataWriter ) throws IOException
	{
		oDataWriter.write( MODIFIED_TESTRESOURCES_TITLE );
		oDataWriter.newLine();
		List<IStamp> aoStamp = ( List<IStamp> )( List )oModifiedDTO.getModifiedTestResources();
		writeRecords( oDataWriter, aoStamp );
	}

	private static void writeModifiedSuiteResources( IModifiedDTO oModifiedDTO, BufferedWriter oDataWriter ) throws IOException
	{
		oDataWriter.write( MODIFIED_SUITERESOURCES_TITLE );
		oDataWriter.newLine();
		List<IStamp> aoStamp = ( List<IStamp> )( List )oModifiedDTO.getModifiedSuiteResources();
		writeRecords( oDataWriter, aoStamp );
	}

	private static void writeExistingTestResources( IReportDTO oReportDTO, BufferedWriter oDataWriter ) throws IOException
	{
		oDataWriter.write( EXISTING_TESTRESOURCES_TITLE );
		oDataWriter.newLine();
		List<IStamp> aoStamp = ( List<IStamp> )( List )oReportDTO.getExistingTestResources();
		writeRecords( oDataWriter, aoStamp );
	}

	private static void writeExistingSuiteResources( IReportDTO oReportDTO, BufferedWriter oDataWriter ) throws IOException
	{
		oDataWriter.write( EXISTING_SUITERESOURCES_TITLE );
		oDataWriter.newLine();
		List<IStamp> aoStamp = ( List<IStamp> )( List )oReportDTO.getExistingSuiteResources();
		writeRecords( oDataWriter, aoStamp );
	}

	private static void writeExistingResources( IReportDTO oReportDTO, BufferedWriter oDataWriter ) throws IOException
	{
		oDataWriter.write( EXISTING_RESOURCES_TITLE );
		oDataWriter.newLine();
		List<IStamp> aoStamp = ( List<IStamp> )( List )oReportDTO.getExistingResources();
		writeRecords( oDataWriter, aoStamp );
	}

	private static void writeExistingSuites( IReportDTO oReportDTO, BufferedWriter oDataWriter )
			throws IOException
	{
		oDataWriter.write( EXISTING_SUITES_TITLE );
		oDataWriter.newLine();
		// Suites and tests are stamped through their own getStamp, so each line's layout comes
		// from the pattern that record class builds.
		List<IStamp> aoStamp = ( List<IStamp> )( List )oReportDTO.getExistingReportSuites();
		writeRecords( oDataWriter, aoStamp );
	}

	private static void writeExistingTests( IReportDTO oReportDTO, BufferedWriter oDataWriter )
			throws IOException
	{
		oDataWriter.write( EXISTING_TESTS_TITLE );
		oDataWriter.newLine();
		List<IStamp> aoStamp = ( List<IStamp> )( List )oReportDTO.getExistingReportTests();
		writeRecords( oDataWriter, aoStamp );
	}

	/**
	 * An empty list writes nothing, so the section title is followed directly by the next title.
	 */
	private static void writeRecords( BufferedWriter oDataWriter, List<IStamp> aoStamp ) throws IOException
	{
		for( IStamp oStamp : aoStamp )
		{
			oDataWriter.write( oStamp.getStamp() );
			oDataWriter.newLine();
		}
	}
}
