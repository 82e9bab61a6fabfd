package com.ellelia.xtest.dupcode.api.util;

/**
 * Helper to operate on token key.<br/><br/>
 * 
 * <li>token key structure:<br/>
 * 32 bits - token hashcode<br/>
 * 32 bits - file location hashcode
 * </li>
 */
public final class TokenKeyUtil {
	
	private TokenKeyUtil() {
        //hidden private constructor for util classes
    }
	
	/**
	 * Returns token hashcode (see also <code>TokenKeyUtil</code>).
	 * @param tokenKey token key.
	 * @return token hashcode as bits 1-32 of <code>tokenKey</code> value.
	 */
	public static int getTokenHashCode( long tokenKey ) {
	  // Low 32 bits; the result may be negative when bit 32 of the key is set.
	  return (int)( 0x00000000_FFFFFFFFL & tokenKey );
	}

	/**
	 * Returns file location hashcode (see also <code>TokenKeyUtil</code>),
	 * @param tokenKey token key.
	 * @return file location hashcode as bits 33-64 of <code>tokenKey</code> value.
	 */
	public static int getFileHashCode( long tokenKey ) {
	  return (int)( tokenKey >>> 32 );
	}
	
	/**
	 * Creates a token key of given token & file hashcodes.
	 * @param tokenHashCode
	 * @param fileHashCode
	 * @return token key
	 */
	public static long getKey( int tokenHashCode, int fileHashCode ) {
	  long longFilehashCode = fileHashCode;
	  longFilehashCode = longFilehashCode << 32;
	  longFilehashCode = longFilehashCode & 0xFFFFFFFF_00000000L;
	  long longTokenHashCode = tokenHashCode;
	  // Masking stops a negative token hash from sign-extending over the file hash. For example,
	  // getKey(-1, 2) gives 0x00000002_FFFFFFFF, not -1.
	  longTokenHashCode = longTokenHashCode & 0x00000000_FFFFFFFFL;
	  return longFilehashCode | longTokenHashCode;
	}
	
	/**
	 * Converts token key to it's string representation
	 * @param tokenKey
	 * @return String representation of the token key
	 */
	public static String toString( long tokenKey ) {
	  // Splits the key into its two hashes so both can be shown signed in the output.
	  int tokenHashCode = getTokenHashCode( tokenKey );
	  int fileHashCode = getFileHashCode( tokenKey );
	  StringBuilder builder = new StringBuilder();
	  builder.append( "TokenKey [tokenHashCode=" ).append( tokenHashCode )
	         .append( ", fileHashCode=" ).append( fileHashCode ).append( ']' );
	  return builder.toString();	  
	}

}
