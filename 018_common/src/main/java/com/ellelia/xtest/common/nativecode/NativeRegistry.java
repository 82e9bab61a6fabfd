package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.math.NumberUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * API for native access to the Windows registry.
 */
public final class NativeRegistry
{
  /**
   * Identifier of the Hive "HKEY_CLASSES_ROOT"
   */
  public static final byte HKCR = 0;

  /**
   * Identifier of the Hive "HKEY_CURRENT_USER"
   */
  public static final byte HKCU = 1;

  /**
   * Identifier of the Hive "HKEY_LOCAL_MACHINE"
   */
  public static final byte HKLM = 2;

  /**
   * Identifier of the Hive "HKEY_USERS"
   */
  public static final byte HKU = 3;

  /**
   * 'Success' result code
   */
  public static final byte SUCCESS = 0;
  
  /**
   * 'Error during enumeration' (functionality of enumeration has been interrupted by callback). This result is accepted
   * and should be regarded as success on Java side of native code .
   */
  public static final byte ERROR_DURING_ENUM = 5;

  /**
   * Registry value data type code: 0
   */
  public static final byte REG_NONE = 0;

  /**
   * Registry value data type code: 1
   */
  public static final byte REG_BINARY = 1;

  /**
   * Registry value data type code: 2
   */
  public static final byte REG_DWORD = 2;

  /**
   * Registry value data type code: 3
   */
  public static final byte REG_DWORD_BIG_ENDIAN = 3;

  /**
   * Registry value data type code: 4
   */
  public static final byte REG_SZ = 4;

  /**
   * Registry value data type code: 5
   */
  public static final byte REG_MULTI_SZ = 5;

  /**
   * Registry value data type code: 6
   */
  public static final byte REG_EXPAND_SZ = 6;

  /**
   * Registry value data type code: 7
   */
  public static final byte REG_LINK = 7;

  /**
   * Registry value data type code: 8
   */
  public static final byte REG_RESOURCE_LIST = 8;

  private static final byte ERROR_INVALID_HKID = 1;
  private static final byte ERROR_CANT_OPEN_KEY = 2;
  private static final byte ERROR_CANT_QUERY_VALUE = 3;
  private static final byte ERROR_CANT_QUERY_KEY_INFO = 4;

  private static final String _ERROR_INVALID_HKID_MSG = "Invalid Hive Key ID"; //$NON-NLS-1$
  private static final String _ERROR_CANT_OPEN_KEY_MSG = "Cannot open key"; //$NON-NLS-1$
  private static final String _ERROR_CANT_QUERY_VALUE_MSG = "Cannot query value"; //$NON-NLS-1$
  private static final String _ERROR_CANT_QUERY_KEY_INFO_MSG = "Cannot query key info"; //$NON-NLS-1$
  private static final String _ERROR_CANT_EXPAND_ENVARS_MSG = "Couldn't expand environment strings"; //$NON-NLS-1$
  private static final String _ERROR_JNI_EXCEPTION_MSG = "Throwable caught from within JNI"; //$NON-NLS-1$

  private static final String _REG_NONE_STR = "REG_NONE"; //$NON-NLS-1$
  private static final String _REG_BINARY_STR = "REG_BINARY"; //$NON-NLS-1$
  private static final String _REG_DWORD_STR = "REG_DWORD"; //$NON-NLS-1$
  private static final String _REG_DWORD_BIG_ENDIAN_STR = "REG_DWORD_BIG_ENDIAN"; //$NON-NLS-1$
  private static final String _REG_SZ_STR = "REG_SZ"; //$NON-NLS-1$
  private static final String _REG_MULTI_SZ_STR = "REG_MULTI_SZ"; //$NON-NLS-1$
  private static final String _REG_EXPAND_SZ_STR = "REG_EXPAND_SZ"; //$NON-NLS-1$
  private static final String _REG_LINK_STR = "REG_LINK"; //$NON-NLS-1$
  private static final String _REG_RESOURCE_LIST_STR = "REG_RESOURCE_LIST"; //$NON-NLS-1$
  private static final String _INVALID_REG_VALUE_TYPE_STR = "!INVALID_REG_VALUE_TYPE!"; //$NON-NLS-1$
  
  private static final String _REG_SZ_CHARSET_NAME = "UTF-16LE";

  
  private NativeRegistry()
  {
    // Utility class -- prevents instantiation
  }

  /**
   * Callback interface receiving the key's values during enumeration (data formatted UTF16-LE).
   */
  public interface IValueCallback
  {
    /**
     * Callback receiving the key's values during enumeration.
     * 
     * @param type
     *        Code of the key's value type
     * @param sName
     *        Name of the value
     * @param aData 
     *        byte[] containing value's data formatted UTF16-LE
     * @return Returns {@code true} for further enumeration and {@code false} otherwise
     */
    public boolean regValueCallback( byte type, String sName, byte[] aData );
  }

  /**
   * Callback interface receiving the key's values during enumeration (data formatted as String).
   * Allows data formatted as String (multi-string as a String[]).
   */
  public interface IDecodedValueCallback
  {
    /**
     * Callback receiving the key's values during enumeration, with any multi-string converted to String[]
     * 
     * @param type
     *        Code of the key's value type
     * @param sName
     *        Name of the value
     * @param oData
     *        Decoded value's data, or null if it could not be decoded
     * @return Returns {@code true} for further enumeration and {@code false} otherwise
     */
    public boolean regValueCallback( byte type, String sName, Object oData );
  }

  /**
   * Callback interface receiving the key's subkeys during enumeration.
   */
  public interface ISubKeyCallback {
    /**
     * Callback receiving the key's subkeys during enumeration.
     * 
     * @param sName
     *        Name of the subkey
     * @return Returns {@code true} for further enumeration and {@code false} otherwise
     */
    public boolean regSubKeyCallback( String sName );
  }

  /**
   * Class for registry value data
   */
  public static class ValueInfo {

    /** Code of the queried value's type */
    public byte type = REG_NONE;
    /** Contains value's raw data */
    public byte[] data = null;
  }
  
  /**
   * Class for registry value data that has been decoded for strings
   */
  public static class DecodedValueInfo {

    /** Code of the queried value's type */
    public byte type = REG_NONE;
    /** Contains value's data in decoded form */
    public Object data = null;
  }    
  
  /**
   * Retrieves the type and raw data for a registry key's value.
   * 
   * @param iHiveKeyId
   *        Identifier of the registry hive key. Possible values: {@link #HKCR}, {@link #HKCU}, {@link #HKLM}, or {@link #HKU}
   * @param sKeyPath
   *        The path to the key (key and subkeys separated with '\')
   * @param sValueName
   *        The name of the queried value
   * @param valueInfo
   *        Receives value's type and raw data
   * @throws NativeCodeException
   *         If cannot query the specified registry key's value
   */
  public static void queryValue(byte iHiveKeyId, String sKeyPath, String sValueName, ValueInfo valueInfo)
  throws NativeCodeException
  {
    // Checking OS
    checkOSAndLoadLib();

    byte bResult = SUCCESS;
    try {
      bResult = native_queryValue(iHiveKeyId, sKeyPath, sValueName, valueInfo);
    }
    catch( Throwable t ) {
      throw new NativeCodeException( _ERROR_JNI_EXCEPTION_MSG, t );
    }
    throwIfError(bResult);
  }

  /**
   * Enumerates the key's subkeys.
   * 
   * @param iHiveKeyId
   *        Identifier of the registry hive key. Possible values: {@link #HKCR}, {@link #HKCU}, {@link #HKLM}, or {@link #HKU}
   * @param sKeyPath
   *        The path to the key (key and subkeys separated with '\')
   * @param cbObj
   *        Callback receiving the key's subkeys during enumeration
   * @return Values from enumerated result codes: {@link #SUCCESS}, {@link #ERROR_DURING_ENUM}
   * @throws NativeCodeException
   *         If the enumeration fails
   */
  public static byte enumSubKeys(byte iHiveKeyId, String sKeyPath, ISubKeyCallback cbObj)
  throws NativeCodeException
  {
    // Checking OS
    checkOSAndLoadLib();

    byte bResult = SUCCESS;
    try {
      bResult = native_enumSubKeys(iHiveKeyId, sKeyPath, cbObj);
    }
    catch( Throwable t ) {
      throw new NativeCodeException( _ERROR_JNI_EXCEPTION_MSG, t );
    }
    throwIfError(bResult);
    return bResult;
  }

  /**
   * Enumerates the key's values.
   * 
   * @param iHiveKeyId
   *        Identifier of the registry hive key. Possible values: {@link #HKCR}, {@link #HKCU}, {@link #HKLM}, or {@link #HKU}
   * @param sKeyPath
   *        The path to the key (key and subkeys separated with '\')
   * @param cbObj
   *        Callback receiving the key's values during enumeration
   * @return Values from enumerated result codes: {@link #SUCCESS}, {@link #ERROR_DURING_ENUM}
   * @throws NativeCodeException
   *         If the enumeration fails
   */
  public static byte enumValues(byte iHiveKeyId, String sKeyPath, IValueCallback cbObj)
  throws NativeCodeException
  {
    // Checking OS
    checkOSAndLoadLib();

    byte bResult = SUCCESS;
    try {
      bResult = native_enumValues(iHiveKeyId, sKeyPath, cbObj);
    }
    catch( Throwable t ) {
      throw new NativeCodeException( _ERROR_JNI_EXCEPTION_MSG, t );
    }
    throwIfError(bResult);
    return bResult;
  }

  /**
   * Retrieves data for a registry key's value, datas can have REG_BINARY, REG_SZ, REG_EXPAND_SZ, REG_DWORD, and REG_MULTI_SZ types.
   * Environment variables will be expanded.
   * 
   * @param iHiveKeyId
   *        Identifier of the registry hive key. Possible values: {@link #HKCR}, {@link #HKCU}, {@link #HKLM}, or {@link #HKU}
   * @param sKeyPath
   *        The path to the key (key and subkeys separated with '\')
   * @param sValueName
   *        The name of the queried value
   * @param valueInfo
   *        Container for value's data
   * @throws NativeCodeException
   *         If cannot query the specified registry key's value
   */
  public static void queryValue(byte iHiveKeyId, String sKeyPath, String sValueName, DecodedValueInfo valueInfo)
  throws NativeCodeException
  {
    queryValue( iHiveKeyId, sKeyPath, sValueName, valueInfo, true );
  }

  /**
   * Retrieves data for a registry key's value, datas can have REG_BINARY, REG_SZ, REG_EXPAND_SZ, REG_DWORD, and REG_MULTI_SZ types.
   * Multi-strings will be retrieved as String[]
   * 
   * @param iHiveKeyId
   *        Identifier of the registry hive key. Possible values: {@link #HKCR}, {@link #HKCU}, {@link #HKLM}, or {@link #HKU}
   * @param sKeyPath
   *        The path to the key (key and subkeys separated with '\')
   * @param sValueName
   *        The name of the queried value
   * @param valueInfo
   *        Container for value's data
   * @param expandEnvvars
   *        {@code true} for expanding environment variables, {@code false} to leave them to be expanded by the user
   * @throws NativeCodeException
   *         If cannot query the specified registry key's value
   */
  public static void queryValue(byte iHiveKeyId, String sKeyPath, String sValueName, DecodedValueInfo valueInfo, boolean expandEnvvars)
  throws NativeCodeException
  {
    ValueInfo valueInfoIn = new ValueInfo(); 
    queryValue(iHiveKeyId, sKeyPath, sValueName, valueInfoIn);
    valueInfo.type = valueInfoIn.type;
    valueInfo.data = decodeValueData(valueInfoIn.type, valueInfoIn.data, expandEnvvars);
  }

  /**
   * Enumerates the key's values, will retrieve data containing String[] for multi-strings.
   * Environment variables will be expanded.
   * 
   * @param iHiveKeyId
   *        Identifier of the registry hive key. Possible values: {@link #HKCR}, {@link #HKCU}, {@link #HKLM}, or {@link #HKU}
   * @param sKeyPath
   *        The path to the key (key and subkeys separated with '\')
   * @param cbObj
   *        Callback receiving the key's values during enumeration
   * @return Values from enumerated result codes: {@link #SUCCESS}, {@link #ERROR_DURING_ENUM}
   * @throws NativeCodeException
   *         If the enumeration fails
   */
  public static byte enumValues(byte iHiveKeyId, String sKeyPath, IDecodedValueCallback cbObj)
  throws NativeCodeException
  {
    return enumValues( iHiveKeyId, sKeyPath, cbObj, true );
  }

  /**
   * Enumerates the key's values, will retrieve data containing String[] for multi-strings.
   *
   * @param iHiveKeyId
   *        Identifier of the registry hive key. Possible values: {@link #HKCR}, {@link #HKCU}, {@link #HKLM}, or {@link #HKU}
   * @param sKeyPath
   *        The path to the key (key and subkeys separated with '\')
   * @param cbObj
   *        Callback receiving the key's values during enumeration
   * @param expandEnvvars
   *        {@code true} for expanding environment variables, {@code false} to leave them to be expanded by the user
   * @return Values from enumerated result codes: {@link #SUCCESS}, {@link #ERROR_DURING_ENUM}
   * @throws NativeCodeException
   *         If the enumeration fails
   */
  public static byte enumValues(byte iHiveKeyId, String sKeyPath, final IDecodedValueCallback cbObj, final boolean expandEnvvars)
  throws NativeCodeException
  {
    return enumValues(iHiveKeyId, sKeyPath,
      (byte type, String sName, byte[] aData) -> {
        Object oData = null;
        try {
          oData = decodeValueData(type, aData, expandEnvvars);
        }
        catch( NativeCodeException e ) {
          // Exceptions of decoding should have minimum impact to enumeration
          Logger.getLogger().error("While enumerating registry values: "+e); //$NON-NLS-1$
        }
        return cbObj.regValueCallback(type, sName, oData);
      }
    );
  }

  /**
   * Transforms data to specified type to useful Object class.
   * 
   * @param type
   *        Code of the key's value type
   * @param data
   *        Value's data formatted UTF16-LE
   * @param expandEnvvars
   *        {@code true} for expanding environment variables, {@code false} to leave them to be expanded by the user
   * @return Null if data has unhandled type, result Object otherwise
   * @throws NativeCodeException
   *         If environment variables cannot be expanded
   */
  public static Object decodeValueData(byte type, byte[] data, boolean expandEnvvars) throws NativeCodeException
  {
    if( data != null ) {
      switch( type ) {
        case REG_BINARY:
          return data;
        case REG_SZ:
          return decodeRegString(data);
        case REG_DWORD: // DWORD value may be either signed or unsigned
          // little endian: 0x12345678 -> 0x78563412)
          return ((data[0] & 0xff) + ((data[1] & 0xff) << 8)
                         + ((data[2] & 0xff) << 16) + ((data[3] & 0xff) << 24));
        case REG_DWORD_BIG_ENDIAN: // DWORD value may be either signed or unsigned
          // big endian: 0x12345678 -> 0x12345678
          return ((data[3] & 0xff) + ((data[2] & 0xff) << 8)
                         + ((data[1] & 0xff) << 16) + ((data[0] & 0xff) << 24));
        case REG_EXPAND_SZ:
          return decodeRegString(expandEnvvars ? expandEnvStr(data) : data);
        case REG_MULTI_SZ:
          return decodeMultiString(data);
        case REG_LINK: // Decoding of REG_LINK data not supported
        case REG_RESOURCE_LIST: // Decoding of REG_RESOURCE_LIST data not supported
          return null;
      }
    }
    return null;
  }

  /**
   * Checks the value of the type code against registry string values.
   * 
   * @param type
   *        Code of the key's value type
   * @return {@code true} if value is 'SZ', {@code false} otherwise
   */
  public static boolean isStringData(byte type)
  {
    switch( type ) {
      case REG_SZ:
      case REG_EXPAND_SZ:
        return true;
    }
    return false;
  }

  /**
   * Converts a registry value's type to the String format.
   * 
   * @param type
   *        Code of a value's type
   * @return String representing registry type or "!INVALID_REG_VALUE_TYPE!"
   */
  public static String valueTypeToString(byte type)
  {
    switch( type ) {
      case REG_NONE:
        return _REG_NONE_STR;
      case REG_BINARY:
        return _REG_BINARY_STR;
      case REG_DWORD:
        return _REG_DWORD_STR;
      case REG_DWORD_BIG_ENDIAN:
        return _REG_DWORD_BIG_ENDIAN_STR;
      case REG_SZ:
        return _REG_SZ_STR;
      case REG_MULTI_SZ:
        return _REG_MULTI_SZ_STR;
      case REG_EXPAND_SZ:
        return _REG_EXPAND_SZ_STR;
      case REG_LINK:
        return _REG_LINK_STR;
      case REG_RESOURCE_LIST:
        return _REG_RESOURCE_LIST_STR;
    }
    return _INVALID_REG_VALUE_TYPE_STR;
  }

  /**
   * Converts a registry key's value to String format
   * 
   * @param type
   *        Code of the key's value type
   * @param oData
   *        Decoded data
   * @return String representing value or null if not available
   */
  public static String valueDataToString(byte type, Object oData)
  {
    if( oData != null ) {
      switch( type ) {
        case NativeRegistry.REG_BINARY: {
          byte[] aData = (byte[])oData;
          StringBuffer sb = new StringBuffer();
          for( byte element : aData ) {
            sb.append(Integer.toHexString(element & 0xff)).append(' ');
          }
          return sb.toString();
        }
        case NativeRegistry.REG_MULTI_SZ: {
          String[] as = (String[])oData;
          return String.join(" ; ", as); //$NON-NLS-1$
          }
        case NativeRegistry.REG_DWORD:
        case NativeRegistry.REG_DWORD_BIG_ENDIAN:
          return "0x"+Integer.toHexString( ((Integer)oData).intValue() ); //$NON-NLS-1$
        case NativeRegistry.REG_EXPAND_SZ:
        case NativeRegistry.REG_SZ:
          return (String)oData;
        case NativeRegistry.REG_LINK:
        case NativeRegistry.REG_RESOURCE_LIST:
          return null;
      }
    }
    return null;
  }

  /**
   * Detects whether the data for String conversion is in REG_SZ format (ending is double-0) or not.
   * @param aData data formatted UTF16-LE
   * @return Decoded String, or null if Charset is not found
   */
  public static String detectAndDecodeString(byte[] aData)
  {
    int iLength = aData.length;
    if( iLength >= 2 && aData[iLength-1] == 0 && aData[iLength-2] == 0 ) {
      return decodeRegString(aData);
    }
    return decodeString(aData);
  }

  /**
   * Decodes data into String.
   * @param aData byte[] formatted UTF16-LE, decoded as a whole
   * @return String or, if Charset is not found, null
   */
  public static String decodeString( byte[] aData )
  {
    return decodeString( aData, 0, aData.length);
  }

  /**
   * Decodes REG_SZ type data into String.
   * @param aData byte[] with the (obligatory) last 2 elements containing value 0
   * @return String or, if Charset is not found, null
   */
  public static String decodeRegString( byte[] aData )
  {
    return decodeString( aData, 0, aData.length-2);
  }
  
  /**
   * Expands environment variables in registry string data.
   * 
   * @param s
   *        String to examine
   * @return Expanded string
   * @throws NativeCodeException
   *         If environment variables cannot be expanded
   */
  public static String expandEnvString(String s) throws NativeCodeException {
    if (s != null) {
      try {
        return decodeRegString(expandEnvStr((s + '\u0000').getBytes(_REG_SZ_CHARSET_NAME)));
      } catch (UnsupportedEncodingException e) {
        // This block should be never executed because the charset should exist in any Java VM and
        // all native characters should be available in this charset
        Logger.getLogger().error("Cannot encode string data: "+e);
      }
    }
    return null;
  }
  

  private static void throwIfError(byte bResult)
  throws NativeCodeException
  {
    String sErrMessage = null;
    switch( bResult ) {
      case ERROR_INVALID_HKID:
        sErrMessage = _ERROR_INVALID_HKID_MSG;
        break;
      case ERROR_CANT_OPEN_KEY:
        sErrMessage = _ERROR_CANT_OPEN_KEY_MSG;
        break;
      case ERROR_CANT_QUERY_VALUE:
        sErrMessage = _ERROR_CANT_QUERY_VALUE_MSG;
        break;
      case ERROR_CANT_QUERY_KEY_INFO:
        sErrMessage = _ERROR_CANT_QUERY_KEY_INFO_MSG;
        break;
    }
    if( sErrMessage != null ) {
      throw new  NativeCodeException(sErrMessage);
    }
  }

  private static void checkOSAndLoadLib()
  {
    if( !SystemInfoUtil.isWindowsOS() ) {
      throw new UnsupportedOperationException("Invalid OS"); //$NON-NLS-1$
    }

    NativeDLL.loadLibrary();
  }
  
  private static native byte native_queryValue(
    byte iHiveKeyId, String sKeyPath, String sValueName, ValueInfo valueInfo);
  private static native byte native_enumSubKeys(byte iHiveKeyId, String sKeyPath, ISubKeyCallback cbObj);
  private static native byte native_enumValues(byte iHiveKeyId, String sKeyPath, IValueCallback cbObj);
  private static native byte[] native_expandEnvStr(byte[] aSrcData);

  private static String decodeString( byte[] aData, int iOffset, int iLength )
  {
    try {
      return new String(aData, iOffset, iLength, _REG_SZ_CHARSET_NAME);
    } catch (UnsupportedEncodingException e) {
      // This block should be never executed because the charset should exist in any Java VM and
      // all native characters should be available in this charset
      Logger.getLogger().error("Cannot decode string data: "+e);
    }
    return null;
  }
  
  private static String[] decodeMultiString( byte[] aData )
  {
    Collection<String> strs = new ArrayList<String>();
    int iOffset = 0;
    boolean was0 = false;
    for( int i=0; i<aData.length; i+= 2) {
      char c = NumberUtil.trunc((aData[i] & 0xff) + ((aData[i+1] & 0xff) << 8));
      if( c == 0 ) {
        if( was0 ) {
          break;
        }
        strs.add(decodeString(aData, iOffset, i - iOffset));
        iOffset = i+2;
        was0 = true;
      }
      else {
        was0 = false;
      }
    }
    return strs.toArray(new String[strs.size()]);
  }

  private static byte[] expandEnvStr(byte[] aSrcData)
  throws NativeCodeException
  {
    checkOSAndLoadLib();
    
    byte[] aOutData = native_expandEnvStr(aSrcData);
    if( aOutData == null ) {
      throw new NativeCodeException(_ERROR_CANT_EXPAND_ENVARS_MSG);
    }
    
    return aOutData;
  }

}
