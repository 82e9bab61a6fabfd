package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a class descriptor as the number of the class in a table kept in the directory of the
 * repository group, so the data of persistent caches stays small. Without a write group (a process
 * that only reads the caches) classes missing from the table are written by name.
 */
public class PersistentClassSerializationPolicy extends CompactClassSerializationPolicy {

  static final String CLASSES_FILE_NAME = "classes.lst"; //$NON-NLS-1$

  private final File _readFile;
  private final File _writeFile;
  private final List<String> _classNames = new ArrayList<String>();
  private final Map<String, Integer> _classNumbers = new HashMap<String, Integer>();
  private boolean _bChanged = false;

  public PersistentClassSerializationPolicy( ClassLoader classLoader, JcsRepositoryGroup readGroup,
                                             JcsRepositoryGroup writeGroup ) {
    super( classLoader );
    _readFile = new File( readGroup.getDirectory(), CLASSES_FILE_NAME );
    _writeFile = writeGroup == null ? null : new File( writeGroup.getDirectory(), CLASSES_FILE_NAME );
    load();
  }

  @Override
  public void writeClassDescriptor( ObjectOutputStream out, ObjectStreamClass desc ) throws IOException {
    Integer number = getNumber( desc.getName() );
    if( number == null ) {
      // -1 marks a class absent from the table, and its full name follows; table numbers are never
      // negative.
      out.writeInt( -1 );
      out.writeUTF( desc.getName() );
    } else {
      out.writeInt( number.intValue() );
    }
  }

  @Override
  public ObjectStreamClass readClassDescriptor( ObjectInputStream in ) throws IOException {
    int number = in.readInt();
    String sClassName;
    if( number < 0 ) {
      sClassName = in.readUTF();
    } else {
      synchronized( this ) {
        // Numbers beyond the loaded table cannot be resolved to a class.
        if( number >= _classNames.size() ) {
          throw new IOException( "Unknown class number: " + number ); //$NON-NLS-1$
        }
        sClassName = _classNames.get( number );
      }
    }
    return lookup( sClassName );
  }

  /**
   * Writes the table when classes were added.
   */
  @Override
  public synchronized void save() {
    if( !_bChanged || _writeFile == null ) {
      return;
    }
    try {
      _writeFile.getParentFile().mkdirs();
      Files.write( _writeFile.toPath(), _classNames, StandardCharsets.UTF_8 );
      _bChanged = false;
    } catch( IOException e ) {
      Logger.INSTANCE.warn( e );
    }
  }

  private synchronized Integer getNumber( String sClassName ) {
    Integer number = _classNumbers.get( sClassName );
    if( number == null && _writeFile != null ) {
      // Numbers are list positions: with 5 names known the next class gets 5. The table is saved
      // at once so numbers already written stay resolvable.
      number = Integer.valueOf( _classNames.size() );
      _classNames.add( sClassName );
      _classNumbers.put( sClassName, number );
      _bChanged = true;
      save();
    }
    return number;
  }

  private void load() {
    if( !_readFile.isFile() ) {
      return;
    }
    try {
      for( String sLine : Files.readAllLines( _readFile.toPath(), StandardCharsets.UTF_8 ) ) {
        if( !sLine.isEmpty() ) {
          // Line order sets the numbers; blank lines are skipped and take no number.
          _classNumbers.put( sLine, Integer.valueOf( _classNames.size() ) );
          _classNames.add( sLine );
        }
      }
    } catch( IOException e ) {
      Logger.INSTANCE.warn( e );
      // On a read error the table starts empty rather than partly filled.
      _classNames.clear();
      _classNumbers.clear();
    }
    // When the write file differs from the read file, the loaded table is marked for writing even
    // if no class is added.
    _bChanged = !_readFile.equals( _writeFile ) && _writeFile != null;
  }
}
