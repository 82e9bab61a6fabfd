/*
 * Stores and loads an index of coverage data files as a zip archive holding one XML entry, where
 * each data file's path, relative to the archive's directory, is paired with a set of location
 * properties. The write method streams a versioned CvgStorage root that holds, for each data file
 * with location properties, a CvgFile element wrapping one Loc element whose attributes are those
 * properties. The read method finds that entry, checks the version and rebuilds a map keyed by the
 * resolved File. Both methods start a profiler meter and stop it in a finally block, so failed
 * calls are timed as well.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.internal.CoverageProfiler;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Utility class for providing index information for stored coverage files.
 */
public class CoverageStorageIndex {

   private static final XMLInputFactory _xmlInputFactory = createInputFactory();
   private static final XMLOutputFactory _xmlOutputFactory = XMLOutputFactory.newInstance();

   private static final String CVG_STORAGE_TAG = "CvgStorage";
   private static final String CVG_FILE_LOC_TAG = "CvgFile";
   private static final String LOCATION_TAG = "Loc";

   private static final String VERSION_ATTR = "ver";
   private static final String PATH_ATTR = "path";
   
   /**
    * Entry name shared by read and write; read skips every other entry in the archive.
    */
   private static final String CVG_STORAGE_FILE_NAME = "cvg_storage.xml";
   /**
    * The read method rejects any ver value that is not exactly this string, for example "2" or
    * "1.0".
    */
   private static final String CVG_STORAGE_INDEX_VERSION = "1";

   // DTDs and external entities are not needed for the index file
   private static XMLInputFactory createInputFactory() {
      XMLInputFactory factory = XMLInputFactory.newFactory();
      factory.setProperty( XMLInputFactory.SUPPORT_DTD, Boolean.FALSE );
      factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
      return factory;
   }

   /**
    * Returns an empty map when the archive has no cvg_storage.xml entry, and resolves stored paths
    * against the index file's parent directory.
    */
   public static Map<File, CoverageDataFile> read( File indexFile ) throws IOException, XMLStreamException {
      PerformanceMeter meter =
         CoverageProfiler.getMeter( CoverageStorageIndex.class, "CoverageStorageIndex.read()");
      meter.start();
      try {
         Map<File, CoverageDataFile> dataFilesInfos = new HashMap<>();
         try( ZipInputStream zipInput = new ZipInputStream( new BufferedInputStream(new FileInputStream(indexFile) ))){
            ZipEntry entry = null;
            while ( (entry = zipInput.getNextEntry()) != null ) {
               if (CVG_STORAGE_FILE_NAME.equals(entry.getName())) {
                  // The zip stream returns end of data at the end of the current entry, so the
                  // parser only sees this entry's bytes.
                  XMLStreamReader xmlReader = _xmlInputFactory.createXMLStreamReader( zipInput, "UTF-8");
                  read( xmlReader, indexFile.getParentFile(), dataFilesInfos );
                  zipInput.closeEntry();
                  // Only the first matching entry is parsed.
                  break;
               }
            }
         }
         return dataFilesInfos;
      } finally {
         meter.stop();
      }
   }

   /**
    * The dataFile and location values are kept across events and paired only at a CvgFile end tag,
    * so each one holds the most recent value seen when that tag closes.
    */
   private static void read( XMLStreamReader xmlReader, File indexDir, 
         Map<File, CoverageDataFile> dataFilesInfos ) throws IOException, XMLStreamException {

      File dataFile = null;
      Properties location = null;
      // The reader is advanced after each event is handled, and the loop ends once hasNext reports
      // that no events remain after the end of the document.
      for ( ; xmlReader.hasNext(); xmlReader.next() ) {
         if ( xmlReader.isStartElement() ) {
            String elementName = xmlReader.getLocalName();
            if ( CVG_STORAGE_TAG.equals( elementName ) ) {
               // check for version
               String sIndexVersion = xmlReader.getAttributeValue( null, VERSION_ATTR );
               // An empty or missing ver attribute and an unknown version both fail before any
               // entries are read.
               if ( UString.isEmpty( sIndexVersion ) ) {
                  throw new XMLStreamException( "No version information in coverage index file." );
               }
               else if ( !CVG_STORAGE_INDEX_VERSION.equals( sIndexVersion ) ) {
                  throw new XMLStreamException( "Incompatible coverage coverage index file version: " + sIndexVersion );
               }
            } else if ( CVG_FILE_LOC_TAG.equals( elementName ) ) {
               // path info
               String path = xmlReader.getAttributeValue(null, PATH_ATTR);
               if (UString.isEmpty(path)) {
                  throw new XMLStreamException("Missing path attribute.");
               }
               dataFile = new File(indexDir, path);               
            } else if (LOCATION_TAG.equals( elementName)) {
               location = new Properties();
               // Every Loc attribute is copied under its local name, so namespace prefixes are
               // dropped.
               for( int i = 0, length = xmlReader.getAttributeCount(); i < length; ++i) {
                  String sName = xmlReader.getAttributeLocalName( i );
                  String sValue = xmlReader.getAttributeValue( i );
                  location.setProperty( sName, sValue );
               }
            }
         } else if ( xmlReader.isEndElement()) {
            String elementName = xmlReader.getLocalName();
            
            if ( CVG_FILE_LOC_TAG.equals( elementName ) ) {
               CoverageDataFile covDataFile = new CoverageDataFile( dataFile, location );
               // If the same path appears twice, the later entry replaces the earlier one.
               dataFilesInfos.put( dataFile, covDataFile );
            }
         }
      }
   }

   /**
    * Replaces any existing file. Data files without location properties are left out, so a later
    * read will not return them.
    */
   public static void write( File indexFile, Collection<CoverageDataFile> dataFiles )
                 throws IOException, XMLStreamException {
      PerformanceMeter meter =
         CoverageProfiler.getMeter( CoverageStorageIndex.class, "CoverageStorageIndex.write()");
      meter.start();
      try {
         try( ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(indexFile)) ) {
            ZipEntry zipEntry = new ZipEntry( CVG_STORAGE_FILE_NAME );
            zipOut.putNextEntry( zipEntry );
            XMLStreamWriter writer = _xmlOutputFactory.createXMLStreamWriter( zipOut, "UTF-8" );
            writer.writeStartDocument( "UTF-8", "1.0" );
            writer.writeStartElement( CVG_STORAGE_TAG);
            writer.writeAttribute( VERSION_ATTR, CVG_STORAGE_INDEX_VERSION );
            Path indexDirPath = indexFile.getParentFile().toPath();
            for ( CoverageDataFile cvgDataFile : dataFiles ) {
               if ( cvgDataFile.getLocationProperties() != null ) {
                  writer.writeStartElement( CVG_FILE_LOC_TAG);
                  writer.writeAttribute( PATH_ATTR, 
                        cvgDataFile.getRelativePathTo( indexDirPath ).toString().replace('\\', '/'));
                  writer.writeStartElement( LOCATION_TAG );
                  for ( Map.Entry<Object, Object> prop : cvgDataFile.getLocationProperties().entrySet() ) {
                     // Keys and values are cast to String, so a property stored under a non-String
                     // key or value makes the cast throw a ClassCastException.
                     writer.writeAttribute( (String)prop.getKey(), (String)prop.getValue()  );
                  }
                  // Closes Loc first, then the enclosing CvgFile.
                  writer.writeEndElement();
                  writer.writeEndElement();
               }
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            // Flushing before closeEntry puts all buffered XML into the entry; closing a StAX
            // writer does not close the zip stream beneath it.
            writer.flush();
            writer.close();
            zipOut.closeEntry();
         }
      } finally {
         meter.stop();
      }
   }
}
