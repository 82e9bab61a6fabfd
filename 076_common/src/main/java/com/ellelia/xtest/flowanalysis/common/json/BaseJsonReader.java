/*
 * Reads typed values by key from the JSON object on top of a stack, whose root is parsed from the
 * constructor's text; the stack is protected, so subclasses can change which object is current.
 * Scalar readers parse the result of readString and return zero or false when the key is missing,
 * while array and set readers return empty results.
 */
package com.ellelia.xtest.flowanalysis.common.json;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.flowanalysis.common.text.UString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

public abstract class BaseJsonReader {

   protected Stack<JSONObject> _jsonObjectStack;

   protected BaseJsonReader(final String sJson) {
      _jsonObjectStack = new Stack<>();
      _jsonObjectStack.push(new JSONObject(sJson));
   }

   /**
    * A missing key gives zero; text that is not a decimal makes the BigDecimal constructor throw
    * NumberFormatException.
    */
   public BigDecimal readBigDecimal(final String sId) {
      final String sValue = readString(sId);
      return (sValue != null) ? new BigDecimal(sValue) : BigDecimal.ZERO;
   }

   public BigInteger readBigInteger(final String sId) {
      final String sValue = readString(sId);
      return (sValue != null) ? new BigInteger(sValue) : BigInteger.ZERO;
   }

   /**
    * Range is checked by parseByte, so "127" gives 127 but "128" throws NumberFormatException.
    */
   public byte readByte(final String sId) {
      final String sValue = readString(sId);
      return (sValue != null) ? Byte.parseByte(sValue) : (byte)0;
   }

   /**
    * Only "true", in any case, gives true; "yes" or "1" gives false, the same as a missing key.
    */
   public boolean readBoolean(final String sId) {
      final String sValue = readString(sId);
      return (sValue != null) ? Boolean.parseBoolean(sValue) : false;
   }

   public long readLong(final String sId) {
      final String sValue = readString(sId);
      return (sValue != null) ? Long.parseLong(sValue) : 0L;
   }

   public int readInt(final String sId) {
      final String sValue = readString(sId);
      return (sValue != null) ? Integer.parseInt(sValue) : 0;
   }

   public int[] readIntArray(final String sId) {
      JSONArray cfgArray = currentObj().optJSONArray(sId);
      if (cfgArray == null) {
         return new int[0];
      }
      final int[] aResult = new int[cfgArray.length()];
      for (int i = 0; i < cfgArray.length(); i++) {
         aResult[i] = cfgArray.getInt(i);
      }
      return aResult;
   }

   /**
    * Insertion order is kept and duplicates collapse, so [3, 1, 3] gives {3, 1}; the empty
    * fallback set is immutable.
    */
   public Set<Integer> readIntSet(final String sId) {
      JSONArray cfgArray = currentObj().optJSONArray(sId);
      if (cfgArray == null) {
         return Collections.emptySet();
      }
      final Set<Integer> result = new LinkedHashSet<>();
      for (int i = 0; i < cfgArray.length(); i++) {
         result.add(Integer.valueOf(cfgArray.getInt(i)));
      }
      return result;
   }

   /**
    * Passing null as the default lets the scalar readers detect a missing key.
    */
   public String readString(final String sId) {
      return UString.weakIntern(currentObj().optString(sId, null));
   }

   /**
    * A missing array returns the shared UString.EMPTY, not a fresh array as readIntArray does.
    */
   public String[] readStringArray(final String sId) {
      JSONArray cfgArray = currentObj().optJSONArray(sId);
      if (cfgArray == null) {
         return UString.EMPTY;
      }
      final String[] aResult = new String[cfgArray.length()];
      for (int i = 0; i < cfgArray.length(); i++) {
         aResult[i] = UString.weakIntern(cfgArray.getString(i));
      }
      return aResult;
   }

   public Set<String> readStringSet(final String sId) {
      JSONArray cfgArray = currentObj().optJSONArray(sId);
      if (cfgArray == null) {
         return Collections.emptySet();
      }
      final Set<String> result = new LinkedHashSet<>();
      for (int i = 0; i < cfgArray.length(); i++) {
         result.add(UString.weakIntern(cfgArray.getString(i)));
      }
      return result;
   }

   /**
    * Stack.peek throws EmptyStackException if every object has been popped.
    */
   protected JSONObject currentObj() {
      return _jsonObjectStack.peek();
   }

}
