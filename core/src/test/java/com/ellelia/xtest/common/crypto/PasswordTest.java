package com.ellelia.xtest.common.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordTest {

  @Test
  public void passwordsDifferingAfterEightCharactersDoNotMatch() {
    String sEncrypted = Password.encryptPassword( "password1" );
    assertTrue( Password.checkPassword( sEncrypted, "password1" ) );
    assertFalse( Password.checkPassword( sEncrypted, "password2" ) );
  }

  @Test
  public void storedTraditionalHashStillVerifies() {
    assertTrue( Password.checkPassword( "abJnggxhB/yWI", "password" ) );
    assertFalse( Password.checkPassword( "abJnggxhB/yWI", "passwore" ) );
  }
}
