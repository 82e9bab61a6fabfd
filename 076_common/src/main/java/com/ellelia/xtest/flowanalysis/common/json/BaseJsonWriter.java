package com.ellelia.xtest.flowanalysis.common.json;

import com.ellelia.xtest.common.json.JSONWriter;
import com.ellelia.xtest.flowanalysis.common.UArrays;
import com.ellelia.xtest.flowanalysis.common.UCollections;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

/**
 * Zero, false, null and empty values are skipped entirely, so readers must treat absent keys as
 * those defaults.
 */
public abstract class BaseJsonWriter {

   protected JSONWriter _json = null;

   protected final void start(final Writer writer) {
      _json = new JSONWriter(writer);
      // start must precede every process call, and end must follow them to close the root object
      // and flush.
      _json.object();
   }

   protected final void end() {
      _json.endObject();
      _json.flush();
   }

   public final void processString(final String sValue, final String sKey) {
      if (sValue == null)
         return;
      // A null key writes a bare value, as needed for array elements.
      processKey(sKey);
      _json.value(sValue);
   }

   public final void processStringCollection(final Collection<String> values, final String sKey) {
      if (UCollections.isEmpty(values))
         return;
      processKey(sKey);
      _json.array();
      for (final String value : values) {
         // Null elements are skipped, so the written array can be shorter than the input.
         processString(value, null);
      }
      _json.endArray();
   }

   public final void processStringArray(final String[] values, final String sKey) {
      if (UArrays.isEmpty(values))
         return;
      processKey(sKey);
      _json.array();
      for (final String value : values) {
         processString(value, null);
      }
      _json.endArray();
   }

   public final void processBoolean(final boolean value, final String sKey) {
      if (value) {
         processKey(sKey);
         // Numbers and booleans are written as JSON strings, which the reader parses back from
         // text.
         _json.value(String.valueOf(value));
      }
   }

   public final void processInt(final int value, final String sKey) {
      if (value != 0) {
         processKey(sKey);
         _json.value(String.valueOf(value));
      }
   }

   public final void processIntArray(final int[] values, final String sName) {
      if (UArrays.isEmpty(values))
         return;
      processKey(sName);
      _json.array();
      for (final int value : values) {
         _json.value(String.valueOf(value));
      }
      _json.endArray();
   }

   public final void processIntCollection(final Collection<Integer> values, final String sKey) {
      if (UCollections.isEmpty(values))
         return;
      processKey(sKey);
      _json.array();
      for (final int value : values) {
         // Zero elements are dropped inside arrays too, so a collection of [0, 5] is written as
         // ["5"] and reads back as one element.
         processInt(value, null);
      }
      _json.endArray();
   }

   public final void processLong(final long value, final String sKey) {
      if (value != 0) {
         processKey(sKey);
         _json.value(String.valueOf(value));
      }
   }

   public void processBigDecimal(final BigDecimal value, final String sName) {
      if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
         return;
      }
      processString(value.toString(), sName);
   }

   public void processBigInteger(final BigInteger value, final String sName) {
      if (value == null || value.compareTo(BigInteger.ZERO) == 0) {
         return;
      }
      processString(value.toString(), sName);
   }

   protected final void processKey(final String sKey) {
      if (sKey != null) {
         _json.key(sKey);
      }
   }

}
