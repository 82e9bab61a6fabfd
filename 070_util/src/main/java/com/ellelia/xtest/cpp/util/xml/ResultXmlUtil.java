/*
 * Turns maps into DOM elements for result output and reads typed values back from string maps.
 * createElement walks a map and sends each value to a setAttribute overload. Collections and
 * arrays become lists of child elements, nested maps become Prop children, and other values become
 * attributes. String attributes pass through XMLUtil's illegal-character replacement, with an
 * optional error log when the text changed; a parallel path writes attributes to an
 * XMLStreamWriter.
 */
package com.ellelia.xtest.cpp.util.xml;

import com.ellelia.xtest.cpp.util.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility class that simplifies creating result elements based on maps.
 */
public final class ResultXmlUtil {
   private ResultXmlUtil() {}

   public static Element createElement( Document document, String name, Map map ) {
      Element element = document.createElement(name);

      for( Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
         Map.Entry entry = (Map.Entry)iter.next();
         // Keys must be Strings; any other key type fails here with ClassCastException.
         String key = (String)entry.getKey();
         Object value = entry.getValue();

         // Collections and object arrays become child lists. An int[] is not an Object[], so it
         // falls through to the plain attribute branch.
         if( value instanceof Collection ) {
            setAttribute(document, element, key, (Collection)value);
         } else if( value instanceof Object[] ) {
            setAttribute(document, element, key, Arrays.asList((Object[])value));
         } else {
            // Null values add nothing to the element.
            if( value == null ) {
               continue;
            }
            setAttribute(document, element, key, value);
         }
      }

      return element;
   }

   public static void setAttribute( Document document, Element element, String key, Collection collection ) {
      // For key item and [1, 2] this appends <itemList><item val="1"/><item val="2"/></itemList>.
      // A null item still adds an item element, only without val.
      Element listElement = document.createElement(key + "List");
      for( Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
         Object obj = iterator.next();
         // Throwable items are rejected with IllegalArgumentException.
         if( obj instanceof Throwable ) {
            throw new IllegalArgumentException("NYI: obj instanceof IThrowable");
         } else {
            Element objElement = document.createElement(key);
            setAttribute(document, objElement, "val", obj);
            listElement.appendChild(objElement);
         }
      }
      element.appendChild(listElement);
   }

   public static void setAttribute( Document document, Element element, String key, Object value ) {
      if( value == null ) {
         return ;
      }
      // Overloads are chosen by static type, so a collection passed as Object lands here and is
      // written through toString, not as a list.
      if( value instanceof Map ) {
         Iterator entriesIter = ((Map)value).entrySet().iterator();
         Element topElement = createPropertiesElem(document, key, entriesIter);
         element.appendChild(topElement);
      } else {
         setAttribute(element, key, value.toString(), false);
      }
   }

   /**
    * Sets the value of an attribute.
    * @param element target element
    * @param sKey attribute key
    * @param sValue attribute value
    */
   public static void setAttribute( Element element, String sKey, String sValue ) {
      setAttribute(element, sKey, sValue, true);
   }

   /**
    * Sets the value of an attribute.
    * @param element target element
    * @param sKey attribute key
    * @param sValue attribute value
    * @param bLogReplacement attribute an error should be logged if the value was changed (invalid chars removed)
    */
   public static void setAttribute( Element element, String sKey, String sValue, boolean bLogReplacement ) {
      // A non-null result replaces the input and means text was changed; null keeps the input as
      // is.
      String fixedValue = XMLUtil.replaceIllegalCharsWithQuestionMarks(sValue);

      if( fixedValue != null ) {
         if( bLogReplacement ) {
            Logger.getLogger().error("Problem writing\nkey: " + sKey + "\nvalue: " + sValue + "\nconverted value: " +
                                     fixedValue);
         }
      } else {
         fixedValue = sValue;
      }

      element.setAttribute(sKey, fixedValue);
   }

   /**
    * Sets the value of an attribute.
    * @param xmlw target element
    * @param sKey attribute key
    * @param sValue attribute value
    */
   public static void setAttribute( XMLStreamWriter xmlw, String sKey, String sValue ) throws XMLStreamException {
      setAttribute(xmlw, sKey, sValue, null, true);
   }

   private static void setAttribute( XMLStreamWriter xmlw,
                                     String sKey,
                                     String sValue,
                                     Map<String, String> allAttributes,
                                     boolean bLogReplacement ) throws XMLStreamException {
      String fixedValue = XMLUtil.replaceIllegalCharsWithQuestionMarks(sValue);

      if( fixedValue != null ) {
         if( bLogReplacement ) {
            Logger.getLogger().error("Problem writing\nkey: " + sKey + "\nvalue: " + sValue + "\nconverted value: " +
                                     fixedValue);
         }
      } else {
         // Unlike the DOM path, a null value is written as an empty attribute.
         fixedValue = ( sValue == null ) ? "" : sValue;
      }

      // When a map of written attributes is given, the first value for a key wins and later
      // duplicates are skipped with a warning.
      if( allAttributes != null ) {
         if( allAttributes.containsKey(sKey) ) {
            Logger.getLogger().warn("Duplicate element attribute: " + sKey);
            return;
         } else {
            allAttributes.put(sKey, fixedValue);
         }
      }

      xmlw.writeAttribute(sKey, fixedValue);
   }

   /**
    * Creates an element of a given name based on the given properties 'Set' iterator.
    * @param document target doc
    * @param sElemName element name
    * @param propEntriesIter iterator on the props entries
    * @return the created element
    */
   private static Element createPropertiesElem( Document document, String sElemName, Iterator propEntriesIter ) {
      Element topElement = document.createElement(sElemName);
      while( propEntriesIter.hasNext() ) {
         Map.Entry entry = (Map.Entry)propEntriesIter.next();
         String sKey = (String)entry.getKey();
         // Entries must map String to String. For {a=1} under key opts the result is <opts><Prop
         // key="a" val="1"/></opts>, written without replacement logging.
         String sValue = (String)entry.getValue();
         Element propElement = document.createElement("Prop");
         setAttribute(propElement, "key", sKey, false);
         setAttribute(propElement, "val", sValue, false);
         topElement.appendChild(propElement);
      }
      return topElement;
   }

   public static int getInt( String sKey, Map map ) {
      // A missing key reaches parseInt as null and throws NumberFormatException, as non-numeric
      // text does.
      return Integer.parseInt((String)map.get(sKey));
   }

   public static int getInt( String sKey, int defaultValue, Map map ) {
      try {
         // Missing keys and bad numbers give the default, but a non-String value still throws
         // ClassCastException.
         String sVal = (String)map.get(sKey);
         if( sVal == null ) {
            return defaultValue;
         }
         return Integer.parseInt(sVal);
      } catch( NumberFormatException e ) {
         return defaultValue;
      }
   }

   /**
    * Parses the given text itself, not a map entry. Any failure is logged and the default is
    * returned.
    */
   public static int parseInt( String sKey, int default_key ) {
      try {
         return Integer.parseInt(sKey);
      } catch( Exception e ) {
         Logger.getLogger().warn(e);
         return default_key;
      }
   }

   public static long getLong( String sKey, Map map ) {
      // Missing or non-numeric values throw NumberFormatException.
      return Long.parseLong((String)map.get(sKey));
   }

   public static String getString( String sKey, Map map ) {
      return (String)map.get(sKey);
   }

   public static boolean getBoolean( String sKey, Map map ) {
      // Only "true", in any letter case, gives true; missing values and any other text give false.
      return Boolean.TRUE.toString().equalsIgnoreCase((String)map.get(sKey));
   }
}
