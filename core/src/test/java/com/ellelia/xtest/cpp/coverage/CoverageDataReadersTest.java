package com.ellelia.xtest.cpp.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.cpp.coverage.clog.DecisionEvent;
import com.ellelia.xtest.cpp.coverage.clog.Event;
import com.ellelia.xtest.cpp.coverage.clog.ICoverageEventProcessor;
import com.ellelia.xtest.cpp.coverage.clog.IWarningListener;
import com.ellelia.xtest.cpp.coverage.clog.LogReader;
import com.ellelia.xtest.cpp.coverage.clog.LogReaderException;
import com.ellelia.xtest.cpp.coverage.clog.StatementEvent;
import com.ellelia.xtest.cpp.coverage.clog.TestStartEvent;
import com.ellelia.xtest.cpp.coverage.map.Function;
import com.ellelia.xtest.cpp.coverage.map.MapReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The static coverage map (.map) gives the functions and their statements; the coverage log
 * (.clog) gives the events of a test run, and an unknown record ends the reading with the reader's
 * own message.
 */
public class CoverageDataReadersTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void mapAndLogAreRead() throws Exception {
    File source = _tmp.newFile( "a.c" );
    File map = _tmp.newFile( "a.c.map" );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Map record of two shorts and a long: 6 + 12 + 2 = 20 bytes in all.
    mapRecord( out, 0x2000, buf( 12 ).putShort( (short)0x2001 ).putShort( (short)6 ).putLong( 42 ) );
    // The length counts the trailing zero byte. The canonical path lets the reader match the file.
    byte[] path = (source.getCanonicalPath() + '\0').getBytes( StandardCharsets.UTF_8 );
    // Length int, path bytes, one more int: 8 + path length data bytes.
    mapRecord( out, 0x2002, buf( 8 + path.length ).putInt( path.length ).put( path ).putInt( 1 ) );
    mapRecord( out, 0x2003, range( buf( 4 + 4 + 24 + 24 ).putInt( 4 ).put( "foo\0".getBytes( StandardCharsets.UTF_8 ) )
      .putInt( 7 ).putInt( 0 ).putInt( 0 ).putInt( 1 ).putInt( 0 ).putInt( 0 ), 2, 5 ) );
    mapRecord( out, 0x2004, range( buf( 28 ).putInt( 1 ), 3, 3 ) );
    mapRecord( out, 0x2004, range( buf( 28 ).putInt( 2 ), 4, 4 ) );
    Files.write( map.toPath(), out.toByteArray() );

    MapReader mapReader = new MapReader( map, new MapReader.IMapReaderConnector() {

      public String getProjectPath( File file ) {
        return null;
      }

      public String getStringFromPool( String string ) {
        return string;
      }

      public Set<String> getNonExistingFilesFoundInStaticMap() {
        return new HashSet<String>();
      }

      public boolean isCollectFilesOnlyMode() {
        return false;
      }

      public Set<File> getFilesInScope() {
        return null;
      }

      public boolean readFunctionDisplayName() {
        return false;
      }
    } );
    // The stored name may carry text before the function name, so only its last three characters
    // are compared.
    assertEquals( "foo", mapReader.getFunctionIdToNameMap().get( 7 ).substring(
      mapReader.getFunctionIdToNameMap().get( 7 ).length() - 3 ) );
    Function foo = mapReader.getFunctions().values().iterator().next();
    assertEquals( 2, foo.getRange().getBeginLocation().getLine() );
    assertEquals( 2, foo.getStatements().size() );
    assertEquals( 4, foo.getStatements().get( 2 ).getRange().getBeginLocation().getLine() );

    File log = _tmp.newFile( "run.clog" );
    out = new ByteArrayOutputStream();
    // Record sizes are 8-byte header plus data: 10, 13, 16, 21 and 8, so 68 bytes for these five.
    logRecord( out, 0x3000, buf( 2 ).putShort( (short)0 ) );
    logRecord( out, 0x2010, ByteBuffer.wrap( "TestA".getBytes( StandardCharsets.UTF_8 ) ) );
    logRecord( out, 0x3030, buf( 8 ).putShort( (short)0 ).putShort( (short)7 ).putInt( 1 ) );
    // Function 7 as in the map; the last byte 1 reads as a true decision.
    logRecord( out, 0x3050, buf( 13 ).putShort( (short)0 ).putShort( (short)7 ).putInt( 1 ).putInt( 3 ).put( (byte)1 ) );
    logRecord( out, 0x2020, buf( 0 ) );
    Files.write( log.toPath(), out.toByteArray() );
    final List<Event> events = new ArrayList<Event>();
    LogReader logReader = new LogReader( new LogReader.ILogReaderConnector() {

      public void notifyProgress( File sourceFile, long progress ) {}

      public void reportSetupProblem( File file, String problem, int numberOfOccurences ) {}

      public void logWarnig( File sourceFile, String warning ) {}

      public String getStringFromPool( String s ) {
        return s;
      }
    }, Collections.<ICoverageEventProcessor>singletonList( new ICoverageEventProcessor() {

      public void initializeCoverageEventProcessing() {}

      public void processEvent( Event event, IWarningListener warningListener ) {
        events.add( event );
      }

      public void finalizeCoverageEventProcessing() {}
    } ) );
    logReader.read( log );
    // One event per record, in file order.
    assertEquals( 5, events.size() );
    assertEquals( "TestA", ((TestStartEvent)events.get( 1 )).getTestName() );
    assertEquals( 7, ((StatementEvent)events.get( 2 )).getFunctionDefId() );
    assertTrue( ((DecisionEvent)events.get( 3 )).getValue() );

    // out still holds the five records, so the unknown tag starts at byte 68 of a 76-byte file.
    logRecord( out, 0x3999, buf( 0 ) );
    Files.write( log.toPath(), out.toByteArray() );
    try {
      logReader.read( log );
      fail();
    } catch( LogReaderException e ) {
      assertTrue( e.getMessage(), e.getMessage().startsWith( "Unknown record in coverage data file at byte 68 of 76" ) );
    }
  }

  @Test
  public void fastCoverageInIntUnitsIsRead() throws Exception {
    File log = _tmp.newFile( "fast.clog" );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    logRecord( out, 0x3000, buf( 2 ).putShort( (short)1 ) ); // big-endian data
    // file id 3, 4-byte units, no error check; element 0 hit once, element 1 not hit
    logRecord( out, 0x3090, buf( 12 ).putShort( (short)3 ).put( (byte)4 ).put( (byte)0 )
      .put( new byte[] { 0, 0, 0, 1, 0, 0, 0, 0 } ) );
    Files.write( log.toPath(), out.toByteArray() );
    final List<com.ellelia.xtest.cpp.coverageanalyzer.dynamic.Event> events = new ArrayList<com.ellelia.xtest.cpp.coverageanalyzer.dynamic.Event>();
    // This reader gets no connector.
    new com.ellelia.xtest.cpp.coverageanalyzer.dynamic.LogReader( null, Collections.<com.ellelia.xtest.cpp.coverageanalyzer.dynamic.ICoverageEventProcessor>singletonList(
      new com.ellelia.xtest.cpp.coverageanalyzer.dynamic.ICoverageEventProcessor() {

        public void initializeCoverageEventProcessing() {}

        public void processEvent( com.ellelia.xtest.cpp.coverageanalyzer.dynamic.Event event ) {
          events.add( event );
        }

        public void finalizeCoverageEventProcessing() {}
      } ) ).read( log, EmptyConsole.getInstance() );
    assertEquals( 1, events.size() );
    // One entry per element, 1 for hit and 0 for not hit.
    assertArrayEquals( new byte[] { 1, 0 }, ((com.ellelia.xtest.cpp.coverageanalyzer.dynamic.FastCoverageEvent)events.get( 0 )).getTable() );
  }

  /**
   * All multi-byte fields of both formats are written little-endian here.
   */
  private static ByteBuffer buf( int size ) {
    return ByteBuffer.allocate( size ).order( ByteOrder.LITTLE_ENDIAN );
  }

  /**
   * Appends six ints, 24 bytes, with the start line second and the end line fifth; callers must
   * reserve room for them.
   */
  private static ByteBuffer range( ByteBuffer data, int startLine, int endLine ) {
    return data.putInt( 1 ).putInt( startLine ).putInt( 1 ).putInt( 1 ).putInt( endLine ).putInt( 20 );
  }

  /** record: tag, size of the whole record, data, tag */
  private static void mapRecord( ByteArrayOutputStream out, int tag, ByteBuffer data ) {
    // The size field counts the whole record: 2-byte tag, 4-byte size, data, 2-byte closing tag,
    // e.g. 12 data bytes give 20.
    ByteBuffer record = buf( 6 + data.capacity() + 2 ).putShort( (short)tag ).putInt( 6 + data.capacity() + 2 );
    // array() copies the whole backing array, so data buffers must be filled to capacity;
    // unwritten bytes go out as zeros.
    record.put( data.array() ).putShort( (short)tag );
    out.write( record.array(), 0, record.capacity() );
  }

  /** record: tag, data length, process id, data */
  private static void logRecord( ByteArrayOutputStream out, int tag, ByteBuffer data ) {
    // The length is cast to a short and wraps for data above 32767 bytes. The process id is always
    // 100.
    ByteBuffer record = buf( 8 + data.capacity() ).putShort( (short)tag ).putShort( (short)data.capacity() ).putInt( 100 );
    record.put( data.array() );
    out.write( record.array(), 0, record.capacity() );
  }
}
