/*
 * Turns a stored string into a list of element infos and back. Elements are separated by ";", and
 * each element is a run of name=value properties separated by "|", or by ":" when the element has
 * no "|". decode splits the string into elements and then into properties, turns "static" into an
 * inverted "defsInSubClasses", and routes the ID key to setId. encode writes "active" first, then
 * the other properties with "|" escaped, then the id.
 */
package com.ellelia.xtest.configuration.internal.rules.params.legacy;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableStoreConverter {

  public static final ParasoftLogger LOGGER = ParasoftLogger.getLogger(TableStoreConverter.class);

  private TableStoreConverter() {}

  /**
   * Converting the raw data to excluded elements
   *
   * @param sValue - raw data in the format specific to selectorEditable table
   */
  public static List<IElementInfo> decode(final String sValue,
                                          final boolean bSkipDisabledElements) {

    List<IElementInfo> elements = new ArrayList<IElementInfo>();

    // A null or empty input yields an empty, mutable list rather than null.
    if (sValue == null || sValue.length() == 0) {
      return elements;
    }

    final String[] asElements = sValue.split(";"); //$NON-NLS-1$

    for (int i = 0; i < asElements.length; i++) {
      // Blank pieces are skipped, so the trailing ";" that encode writes after each element adds
      // no empty element.
      if (!"".equals(asElements[i].trim())) { //$NON-NLS-1$
        ElementInfo element = new ElementInfo(true);
        String sPropertiesSeparator = "|"; //$NON-NLS-1$
        if (asElements[i].indexOf(sPropertiesSeparator) == -1) {
          sPropertiesSeparator = ":"; //$NON-NLS-1$
        }
        // Splits only on separators not preceded by a backslash, so "x=a\|b" stays as one
        // property.
        final String[] asProperties = asElements[i].split("(?<!\\\\)\\" + sPropertiesSeparator); //$NON-NLS-1$
        try {
          for (int j = 0; j < asProperties.length; j++) {
            // Removes the escape added by convertPropertyValue: "a\|b" becomes "a|b".
            final String sProperty = asProperties[j].replaceAll("\\\\\\|", "|"); //$NON-NLS-1$ //$NON-NLS-2$
            final int indexOfEqualsChar = sProperty.indexOf("="); //$NON-NLS-1$
            // A property without "=" gives an index of -1, so substring throws and the catch below
            // ends decoding.
            String sPropertyName = sProperty.substring(0, indexOfEqualsChar);
            String sPropertyValue = sProperty.substring(indexOfEqualsChar + 1);

            if ("static".equals(sPropertyName)) { // we have to inverse this value //$NON-NLS-1$
              sPropertyName = "defsInSubClasses"; //$NON-NLS-1$
              // Example: "static=true" is stored as defsInSubClasses=false.
              sPropertyValue = Boolean.toString( !Boolean.valueOf(sPropertyValue)
                  .booleanValue());
            }

            if (ID.equals(sPropertyName)) {
              element.setId(sPropertyValue);
            } else {
              element.setProperty(sPropertyName, sPropertyValue);
            }
          }
        } catch (Exception exc) {
          LOGGER.warn("Error occured while decoding method table string", exc);
          // A single bad property discards every element, including ones already decoded.
          return new ArrayList<IElementInfo>();
        }

        elements.add(element);
      }
    }
    return elements;
  }

  /**
   * Puts a backslash before each '|', so "a|b" becomes "a\|b" and decode's split skips it.
   */
  static String convertPropertyValue(final String sPropertyValue) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < sPropertyValue.length(); ++i) {
      if (sPropertyValue.charAt(i) == _PROPERTIES_SEPARATOR_CHAR) {
        sb.append('\\');
      }
      sb.append(sPropertyValue.charAt(i));
    }
    return sb.toString();
  }

  public static String encode(final Iterable<ElementInfo> elements) {

    final StringBuilder valueToStore = new StringBuilder();

    for (ElementInfo element : elements) {

      valueToStore.append("active").append("=").append(element.isActive());//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
      valueToStore.append(_PROPERTIES_SEPARATOR); // general properties always this

      for (Map.Entry entry : (Set<Map.Entry>) element.getAllProperties().entrySet()) {
        String value = ((PropertyInfo) entry.getValue()).getValueForUIPresentation();
        // Properties whose UI value is null are left out of the output.
        if (value == null) {
          continue;
        }
        valueToStore.append(entry.getKey()).append("=") //$NON-NLS-1$
            .append(convertPropertyValue(value));
        valueToStore.append(_PROPERTIES_SEPARATOR);
      }

      String id = element.getId();
      if (id != null) {
        valueToStore.append(ID).append("=").append(id);//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
      }
      // Every element, including the last, ends with ";".
      valueToStore.append(_ELEMENTS_SEPARATOR);
    }

    return valueToStore.toString();
  }

  /** properties separator char */
  private static char _PROPERTIES_SEPARATOR_CHAR = '|';

  private static final String _PROPERTIES_SEPARATOR = "|"; //$NON-NLS-1$

  private static final String _LEGACY_PROPERTIES_SEPARATOR = ":"; //$NON-NLS-1$

  /** To separate individual elements */
  public static final String _ELEMENTS_SEPARATOR = ";"; //$NON-NLS-1$

  /**
   * A property with this name is read back as the element's id, not as an ordinary property.
   */
  public static final String ID = "___id"; //$NON-NLS-1$

}
