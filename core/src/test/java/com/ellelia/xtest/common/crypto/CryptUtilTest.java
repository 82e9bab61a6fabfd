package com.ellelia.xtest.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptUtilTest {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  /** The command line job: every file of a folder tree is written encrypted and reads back. */
  @Test
  public void mainEncryptsFolderTreeAndContentsReadBack() throws Exception {
    File dir = _folder.newFolder( "prompts" );
    File sub = new File( dir, "sub" );
    sub.mkdirs();
    write( new File( dir, "a.txt" ), "first secret text" );
    write( new File( sub, "b.txt" ), "second line\nwith \u00fcmlaut" );

    // A folder argument is walked into its subfolders, and each file gets an "encrypted-" prefixed
    // file next to it.
    CryptUtil.main( new String[] { dir.getPath() } );

    File encryptedA = new File( dir, "encrypted-a.txt" );
    File encryptedB = new File( sub, "encrypted-b.txt" );
    // The raw bytes must differ from the plain text, so the output is not a plain copy.
    assertNotEquals( "first secret text", new String( Files.readAllBytes( encryptedA.toPath() ), StandardCharsets.UTF_8 ) );
    assertEquals( "first secret text", readBack( encryptedA ) );
    assertEquals( "second line\nwith \u00fcmlaut", readBack( encryptedB ) );
    // Without --delete-original the plain file is kept.
    assertTrue( new File( dir, "a.txt" ).isFile() );
  }

  @Test
  public void mainDeletesOriginalOnRequestAndIgnoresMissingFile() throws Exception {
    // Empty content still produces an encrypted file, and it reads back as "".
    File file = write( _folder.newFile( "c.txt" ), "" );
    CryptUtil.main( new String[] { file.getPath(), "--delete-original" } );
    assertFalse( file.exists() );
    assertEquals( "", readBack( new File( file.getParentFile(), "encrypted-c.txt" ) ) );

    File missing = new File( _folder.getRoot(), "missing.txt" );
    // A path that does not exist yields no output file, and main returns normally.
    CryptUtil.main( new String[] { missing.getPath() } );
    assertFalse( new File( _folder.getRoot(), "encrypted-missing.txt" ).exists() );
  }

  @Test
  public void passwordsRoundTripAndPlainTextIsRecognized() throws Exception {
    String encrypted = CryptUtil.encryptPassword( "s3cret" );
    assertTrue( CryptUtil.isEncrypted( encrypted ) );
    assertEquals( "s3cret", CryptUtil.decryptPassword( encrypted ) );
    // Two encryptions of the same password differ, so compare passwords by decrypting them, never
    // by their encrypted strings.
    assertNotEquals( encrypted, CryptUtil.encryptPassword( "s3cret" ) ); // salted
    assertFalse( CryptUtil.isEncrypted( "plain password" ) );
    try {
      // Text that isEncrypted rejects fails with UnsupportedEncodingException instead of
      // decrypting to some other text.
      CryptUtil.decryptPassword( "plain password" );
      fail( "plain text must not decrypt" );
    } catch( UnsupportedEncodingException expected ) {
      // expected
    }
    byte[] data = "data".getBytes( StandardCharsets.UTF_8 );
    assertEquals( "data", new String( CryptUtil.decrypt( CryptUtil.encrypt( data ) ), StandardCharsets.UTF_8 ) );
    // Each encrypt method is checked only against its own decrypt counterpart.
    assertEquals( "data", new String( CryptUtil.decryptLSData( CryptUtil.encryptLSData( data ) ), StandardCharsets.UTF_8 ) );
  }

  private static File write( File file, String sText ) throws IOException {
    Files.write( file.toPath(), sText.getBytes( StandardCharsets.UTF_8 ) );
    return file;
  }

  /**
   * Reads with readEncryptedString, the format main writes its output in.
   */
  private static String readBack( File file ) throws IOException {
    try( DataInputStream in = new DataInputStream( new FileInputStream( file ) ) ) {
      return CryptUtil.readEncryptedString( in );
    }
  }
}
