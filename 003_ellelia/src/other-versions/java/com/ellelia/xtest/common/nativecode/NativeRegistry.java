package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.math.NumberUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Provides access to Windows registry.
 */
public final class NativeRegistry {

  private NativeRegistry() {
    // empty
  }

  /**
   * Function return code constants.
   */
  public static final byte SUCCESS = 0;
  /**
   * ERROR_DURING_ENUM is public because throwIfError lets it through; the enum methods return it
   * to the caller instead of throwing.
   */
  public static final byte ERROR_DURING_ENUM = 5;
  private static final byte ERROR_INVALID_HKID = 1;
  private static final byte ERROR_CANT_OPEN_KEY = 2;
  private static final byte ERROR_CANT_QUERY_VALUE = 3;
  private static final byte ERROR_CANT_QUERY_KEY_INFO = 4;

  private static final String _ERROR_INVALID_HKID_MSG = "Invalid Hive Key ID";
  private static final String _ERROR_CANT_OPEN_KEY_MSG = "Cannot open key";
  private static final String _ERROR_CANT_QUERY_VALUE_MSG = "Cannot query value";
  private static final String _ERROR_CANT_QUERY_KEY_INFO_MSG = "Cannot query key info";
  private static final String _ERROR_CANT_EXPAND_ENVARS_MSG = "Couldn't expand environment strings";
  private static final String _ERROR_JNI_EXCEPTION_MSG = "Throwable caught from within JNI";

  /**
   * Predefined registry HIVE IDs.
   */
  public static final byte HKCR = 0; // HKEY_CLASSES_ROOT
  public static final byte HKCU = 1; // HKEY_CURRENT_USER
  public static final byte HKLM = 2; // HKEY_LOCAL_MACHINE

  public static final byte HKU = 3; // HKEY_USERS

  /**
   * Data types supported by registry.
   */
  public static final byte REG_NONE = 0;
  public static final byte REG_BINARY = 1;
  public static final byte REG_DWORD = 2;
  public static final byte REG_DWORD_BIG_ENDIAN = 3;
  /**
   * Unicode nul terminated string.
   */
  public static final byte REG_SZ = 4;
  public static final byte REG_MULTI_SZ = 5;
  /**
   * Unicode nul terminated string.
   */
  public static final byte REG_EXPAND_SZ = 6;
  public static final byte REG_LINK = 7;
  public static final byte REG_RESOURCE_LIST = 8;

  private static final String _REG_NONE_STR = "REG_NONE";
  private static final String _REG_BINARY_STR = "REG_BINARY";
  private static final String _REG_DWORD_STR = "REG_DWORD";
  private static final String _REG_DWORD_BIG_ENDIAN_STR = "REG_DWORD_BIG_ENDIAN";
  private static final String _REG_SZ_STR = "REG_SZ";
  private static final String _REG_MULTI_SZ_STR = "REG_MULTI_SZ";
  private static final String _REG_EXPAND_SZ_STR = "REG_EXPAND_SZ";
  private static final String _REG_LINK_STR = "REG_LINK";
  private static final String _REG_RESOURCE_LIST_STR = "REG_RESOURCE_LIST";
  private static final String _INVALID_REG_VALUE_TYPE_STR = "!INVALID_REG_VALUE_TYPE!";
  /**
   * Name of charset used in REG_SZ* type values.
   */
  private static final String _REG_SZ_CHARSET_NAME = "UTF-16LE";

  /**
   * Callback used by {@link #enumSubKeys}.
   */
  public interface ISubKeyCallback {
    boolean regSubKeyCallback(String sName);
  }

  /**
   * Callback used by {@link #enumValues}.
   */
  public interface IValueCallback {
    boolean regValueCallback(byte bType, String sName, byte[] aData);
  }

  /**
   * Callback used by {@link #enumValues}.
   * See also {@link IValueCallback}.
   * Encoded values are automatically decoded by calling {@link #decodeValueData decodeValueData()}.
   */
  public interface IDecodedValueCallback {
    boolean regValueCallback(byte bType, String sName, Object oData);
  }

  /**
   * Container structure for values read from the registry.
   *
   * @see #queryValue
   */
  public static class ValueInfo {
    public byte type = REG_NONE;
    public byte[] data = null;
  }

  /**
   * Container structure for decoded value data.
   *
   * @see #queryValue(byte, String, String, DecodedValueInfo)
   */
  public static class DecodedValueInfo {
    public byte type = REG_NONE;
    public Object data = null;
  }

  /**
   * Reads named value.
   */
  public static void queryValue(byte hkId,
                                String sPath,
                                String sName,
                                ValueInfo valueInfo) throws NativeCodeException {
    checkOSAndLoadLib();

    byte retCode = 0;
    try {
      retCode = native_queryValue(hkId, sPath, sName, valueInfo);
    } catch (Throwable t) {
      throw new NativeCodeException(_ERROR_JNI_EXCEPTION_MSG, t);
    }
    throwIfError(retCode);
  }

  /**
   * Reads and decodes named value.
   */
  public static void queryValue(byte hkId,
                                String sPath,
                                String sName,
                                DecodedValueInfo valueInfo) throws NativeCodeException {
    queryValue(hkId, sPath, sName, valueInfo, true);
  }

  /**
   * Reads and decodes named value.
   * <p/>
   * Encoded values are automatically decoded by calling {@link #decodeValueData decodeValueData()} with the
   * <code>expandEnvars</code> argument supplied optionally.
   *
   * @see ValueInfo
   */
  public static void queryValue(byte hkId,
                                String sPath,
                                String sName,
                                DecodedValueInfo valueInfo,
                                boolean expandEnvars) throws NativeCodeException {
    ValueInfo vi = new ValueInfo();
    queryValue(hkId, sPath, sName, vi);
    valueInfo.type = vi.type;
    valueInfo.data = decodeValueData(vi.type, vi.data, expandEnvars);
  }

  /**
   * Enumerates subkeys in a specified key. Accepts a callback object which is called as long as
   * {@link ISubKeyCallback#regSubKeyCallback regSubKeyCallback()} returns <code>true</code>.
   *
   * @see ISubKeyCallback
   */
  public static byte enumSubKeys(byte hkId, String sPath, ISubKeyCallback cbObj) throws NativeCodeException {
    checkOSAndLoadLib();

    byte retCode = 0;
    try {
      retCode = native_enumSubKeys(hkId, sPath, cbObj);
    } catch (Throwable t) {
      throw new NativeCodeException(_ERROR_JNI_EXCEPTION_MSG, t);
    }
    throwIfError(retCode);
    return retCode;
  }

  /**
   * Enumerates values in a specified key.
   * <p/>
   * Accepts a callback object which is called as long as {@link IValueCallback#regValueCallback regValueCallback()}
   * returns <code>true</code>.
   * <p/>
   * The caller has to decode the enumerated data by itself. For a simpler, and more natural API see
   * {@link #enumValues(byte, String, IDecodedValueCallback)}.
   *
   * @see IValueCallback
   */
  public static byte enumValues(byte hkId, String sPath, IValueCallback cbObj) throws NativeCodeException {
    checkOSAndLoadLib();

    byte retCode = 0;
    try {
      retCode = native_enumValues(hkId, sPath, cbObj);
    } catch (Throwable t) {
      throw new NativeCodeException(_ERROR_JNI_EXCEPTION_MSG, t);
    }
    throwIfError(retCode);
    return retCode;
  }

  /**
   * Enumerates and decodes values in a specified key.
   * <p/>
   * Accepts a callback object which is called as long as
   * {@link IDecodedValueCallback#regValueCallback regValueCallback()}
   * returns <code>true</code>.
   * <p/>
   * Encoded values are automatically decoded by calling {@link #decodeValueData decodeValueData()}.
   *
   * @see IDecodedValueCallback
   */
  public static byte enumValues(byte hkId,
                                String sPath,
                                IDecodedValueCallback cbObj) throws NativeCodeException {
    return enumValues(hkId, sPath, cbObj, true);
  }

  /**
   * Enumerates and decodes values in a specified key.
   * <p/>
   * Accepts a callback object which is called as long as
   * {@link IDecodedValueCallback#regValueCallback regValueCallback()}
   * returns <code>true</code>.
   * <p/>
   * Encoded values are automatically decoded by calling {@link #decodeValueData decodeValueData()} with the
   * <code>expandEnvars</code> argument supplied optionally.
   *
   * @see IDecodedValueCallback
   */
  public static byte enumValues(byte hkId,
                                String sPath,
                                final IDecodedValueCallback cbObj,
                                final boolean expandEnvars) throws NativeCodeException {
    return enumValues(hkId, sPath, new IValueCallback() {

      @Override
      public boolean regValueCallback(byte bType, String sName, byte[] aData) {
        Object oData = null;
        try {
          oData = decodeValueData(bType, aData, expandEnvars);
        } catch (NativeCodeException e) {
          // A decode failure is logged and the callback still receives the value, with null data,
          // so enumeration continues.
          Logger.getLogger().error("While enumerating registry values: " + e);
        }
        return cbObj.regValueCallback(bType, sName, oData);
      }
    });
  }

  /**
   * Decodes the registry value encoded as data byte array into a Java object.
   * <p/>
   * Returns <code>null</code> for REG_NONE, REG_LINK, REG_RESOURCE_LIST and unknown types.
   * <p>
   * Unicode strings (REG_SZ, REG_EXPAND_SZ types) are always converted to a corresponding Java String.
   * REG_EXPAND_SZ types have environment variable references expanded if requested.
   * <p/>
   * Null-terminators in some types of strings are removed before creating the string object
   * (see {@link #decodeRegString(byte[]) decodeRegString()}).
   *
   * @see #expandEnvString(String)
   * @see #detectAndDecodeString(byte[])
   */
  public static Object decodeValueData(byte bType, byte[] aData, boolean bExpandEnvVars) throws NativeCodeException {
    if (aData != null) {
      switch (bType) {
        case REG_BINARY:
          return aData;
        case REG_DWORD:
          // Four little-endian bytes packed into an int: {0x01,0x00,0x00,0x80} gives 0x80000001.
          // Data shorter than four bytes throws ArrayIndexOutOfBoundsException.
          return new Integer((aData[0] & 0xFF) |
                             ((aData[1] & 0xFF) << 8) |
                             ((aData[2] & 0xFF) << 16) |
                             ((aData[3] & 0xFF) << 24));
        case REG_DWORD_BIG_ENDIAN:
          // Same packing with the byte order reversed: {0x80,0x00,0x00,0x01} gives 0x80000001.
          return new Integer((aData[3] & 0xFF) |
                             ((aData[2] & 0xFF) << 8) |
                             ((aData[1] & 0xFF) << 16) |
                             ((aData[0] & 0xFF) << 24));
        case REG_SZ:
          return decodeRegString(aData);
        case REG_MULTI_SZ:
          return decodeMultiString(aData);
        case REG_EXPAND_SZ:
          // Expansion runs on the raw nul-terminated bytes before the trailing nul word is
          // removed, so the native result must also end in a nul word.
          return decodeRegString((bExpandEnvVars) ? expandEnvStr(aData) : aData);
        case REG_LINK: // Decoding of REG_LINK data not supported
        case REG_RESOURCE_LIST: // Decoding of REG_RESOURCE_LIST data not supported
        default:
          return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Checks if the given value type is a string type.
   */
  public static boolean isStringData(byte bType) {
    if ((bType == REG_SZ) ||
        (bType == REG_EXPAND_SZ)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns string representation of registry value type.
   */
  public static String valueTypeToString(byte bType) {
    switch (bType) {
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
      default:
        return _INVALID_REG_VALUE_TYPE_STR;
    }
  }

  /**
   * Returns string representation of registry value data from value type and data object.
   * <p/>
   * Decoded data (see {@link #decodeValueData decodeValueData()}) should be provided as a value <code>data</code>.
   *
   * @see #decodeValueData
   */
  public static String valueDataToString(byte bType, Object data) {
    if (data != null) {
      switch (bType) {
        case REG_BINARY:
          byte[] aData = (byte[])data;
          StringBuffer sb1 = new StringBuffer();
          for (byte element : aData) {
            sb1.append(Integer.toHexString(element & 0xFF)).append(' ');
          }
          return sb1.toString();
        case REG_DWORD:
        case REG_DWORD_BIG_ENDIAN:
          return "0x" + Integer.toHexString(((Integer)data).intValue());
        case REG_SZ:
        case REG_EXPAND_SZ:
          return (String)data;
        case REG_MULTI_SZ:
          String[] as = (String[])data;
          StringBuffer sb2 = new StringBuffer();
          for (int i = 0; i < as.length; i++) {
            if (i != 0) {
              sb2.append(" ; ");
            }
            sb2.append(as[i]);
          }
          return sb2.toString();
        case REG_LINK:
          return null;
        case REG_RESOURCE_LIST:
          return null;
        case REG_NONE:
        default:
          return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Detects and decodes the string data encoded as a byte array.
   * <p/>
   * Remove a last nul word if present.
   *
   * @see #decodeString
   */
  public static String detectAndDecodeString(byte[] aData) {
    int iLength = aData.length;
    // A length below 2 is decoded whole; a lone nul word becomes an empty string.
    if (iLength >= 2 && // at least a terminating nul word
        aData[iLength - 1] == 0 &&
        aData[iLength - 2] == 0) {
      return decodeRegString(aData);
    } else {
      return decodeString(aData);
    }
  }

  /**
   * Decodes string data encoded as a byte array into a Java String.
   *
   * @see #detectAndDecodeString
   */
  public static String decodeString(byte[] aData) {
    return decodeString(aData, 0, aData.length);
  }

  /**
   * Similar to decodeString but removes null word at the end.
   */
  public static String decodeRegString(byte[] aData) {
    // Drops the last two bytes, one UTF-16LE nul word, without checking them; data shorter than
    // two bytes gives a negative length and an exception.
    return decodeString(aData, 0, aData.length - 2);
  }

  /**
   * Calls environment variable expansion on a given Java string.
   *
   * @throws NativeCodeException if an error occurs during native code execution
   */
  public static String expandEnvString(String sData) throws NativeCodeException {
    if (sData != null) {
      try {
        // A nul character is appended so the bytes match the terminated form the native expansion
        // and decodeRegString expect.
        return decodeRegString(expandEnvStr((sData + '\0').getBytes(_REG_SZ_CHARSET_NAME)));
      } catch (UnsupportedEncodingException e) {
        Logger.getLogger().error("Cannot encode string data: " + e);
        return null;
      }
    } else {
      return null;
    }
  }

  private static void throwIfError(byte retCode) throws NativeCodeException {
    String msg = null;
    switch (retCode) {
      case ERROR_INVALID_HKID:
        msg = _ERROR_INVALID_HKID_MSG;
        break;
      case ERROR_CANT_OPEN_KEY:
        msg = _ERROR_CANT_OPEN_KEY_MSG;
        break;
      case ERROR_CANT_QUERY_VALUE:
        msg = _ERROR_CANT_QUERY_VALUE_MSG;
        break;
      case ERROR_CANT_QUERY_KEY_INFO:
        msg = _ERROR_CANT_QUERY_KEY_INFO_MSG;
        break;
      // Return codes other than the four named errors, including ERROR_DURING_ENUM, are not
      // thrown.
      case SUCCESS:
      case ERROR_DURING_ENUM:
      default:
        break;
    }
    if (msg != null) {
      throw new NativeCodeException(msg);
    }
  }

  private static void checkOSAndLoadLib() {
    if (!SystemInfoUtil.isWindowsOS()) {
      throw new UnsupportedOperationException("Invalid OS");
    }
    // The load result is ignored; if the library is absent the native call that follows fails, and
    // the callers wrap that Throwable as NativeCodeException.
    NativeDLL.loadLibrary();
  }

  private static String decodeString(byte[] aData, int start, int length) {
    try {
      return new String(aData, start, length, _REG_SZ_CHARSET_NAME);
    } catch (UnsupportedEncodingException e) {
      Logger.getLogger().error("Cannot decode string data: " + e);
      return null;
    }
  }

  /**
   * Splits on each nul word and stops at the second nul in a row; for "a\0b\0\0" this gives
   * {"a","b"}. Without a double nul, trailing text after the last nul is dropped.
   */
  private static String[] decodeMultiString(byte[] aData) {
    Collection<String> strs = new ArrayList<String>();
    int offset = 0;
    boolean was0 = false;
    for (int i = 0; i < aData.length; i += 2) {
      // UTF-16LE code unit built from a low byte and a high byte; odd-length data throws on
      // aData[i + 1].
      char c = NumberUtil.trunc((aData[i] & 0xFF) | ((aData[i + 1] & 0xFF) << 8));
      if (c == 0) {
        if (was0) {
          break;
        }
        // An empty string is kept when a nul follows a non-nul word directly after the previous
        // string's terminator, as in "a\0\0" only when no double nul occurs first.
        strs.add(decodeString(aData, offset, i - offset));
        offset = i + 2;
        was0 = true;
      } else {
        was0 = false;
      }
    }
    return strs.toArray(new String[strs.size()]);
  }

  /**
   * Calls environment variable expansion on a given byte array.
   *
   * @throws NativeCodeException if an error occurs during native code execution
   */
  private static byte[] expandEnvStr(byte[] aSrcData) throws NativeCodeException {
    checkOSAndLoadLib();

    byte[] aOutData = native_expandEnvStr(aSrcData);
    // The native side reports an expansion failure by returning null, which is turned into an
    // exception here.
    if (aOutData == null) {
      throw new NativeCodeException(_ERROR_CANT_EXPAND_ENVARS_MSG);
    } else {
      return aOutData;
    }
  }

  private static native byte native_queryValue(byte hkId, String sPath, String sName, ValueInfo valueInfo);

  private static native byte native_enumSubKeys(byte hkId, String sPath, ISubKeyCallback cbObj);

  private static native byte native_enumValues(byte hkId, String sPath, IValueCallback cbObj);

  private static native byte[] native_expandEnvStr(byte[] aSrcData);

}
