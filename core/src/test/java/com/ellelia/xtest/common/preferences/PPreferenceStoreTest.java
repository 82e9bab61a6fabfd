package com.ellelia.xtest.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PPreferenceStoreTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void childStoreInheritsFromItsParentAndSeesSavedParentValues() throws Exception {
    File parentFile = write( "parent.properties", "a.name=alpha\nb.count=3\n" );
    File childFile = write( "child.properties", "b.count=7\n" );
    IParasoftPreferenceStore parent = PPreferenceStore.getInstance( parentFile );
    IParasoftPreferenceStore child = PPreferenceStore.getInstance( childFile );
    // The child holds b.count=7 over the parent's 3. a.name exists only in the parent, so the
    // child reports it as inherited.
    child.setParent( parent );

    assertEquals( "alpha", child.getString( "a.name" ) );
    assertTrue( child.isInherited( "a.name" ) );
    assertEquals( 7, child.getInt( "b.count" ) );

    child.setValue( "d.new", "delta" );
    child.store();
    // The parent changes after the child was created. The child still sees the new value, so it
    // reads through its parent.
    parent.setValue( "a.name", "alpha2" );
    parent.store();

    assertEquals( "alpha2", child.getString( "a.name" ) );
    Properties saved = load( childFile );
    assertEquals( "delta", saved.getProperty( "d.new" ) );
    // The child's file holds only its own values. The inherited a.name is not written into it.
    assertFalse( saved.containsKey( "a.name" ) );
  }

  @Test
  public void storeOfAMissingFileStartsEmptyAndCreatesTheFileOnSave() throws Exception {
    // The folder "sub" does not exist either. The test expects store() to create both the folder
    // and the file.
    File file = new File( _tmp.getRoot(), "sub/missing.properties" );
    IParasoftPreferenceStore store = PPreferenceStore.getInstance( file );
    assertEquals( 0, store.preferenceNames().length );

    store.setValue( "x", "1" );
    store.store();

    assertEquals( "1", load( file ).getProperty( "x" ) );
  }

  private File write( String sName, String sContent ) throws Exception {
    File file = _tmp.newFile( sName );
    // ISO_8859_1 is the encoding Properties.load reads.
    Files.write( file.toPath(), sContent.getBytes( StandardCharsets.ISO_8859_1 ) );
    return file;
  }

  private static Properties load( File file ) throws Exception {
    Properties props = new Properties();
    try( InputStream in = new FileInputStream( file ) ) {
      props.load( in );
    }
    return props;
  }
}
