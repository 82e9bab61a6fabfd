package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.flowanalysis.configuration.preferences.UProperties;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.PropertyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableStoreConverter
{
  private static final String _PROPERTIES_SEPARATOR = "|"; //$NON-NLS-1$
  private static final String _LEGACY_PROPERTIES_SEPARATOR = ":"; //$NON-NLS-1$
  /**
   * Separates elements; properties inside an element use "|" or the legacy ":".
   */
  public static final String _ELEMENTS_SEPARATOR = ";"; //$NON-NLS-1$

  /**
   * Property name that carries the element id instead of an ordinary property.
   */
  public static final String ID = "___id"; //$NON-NLS-1$

  private TableStoreConverter()
  {}

  /**
   * Decodes elements loaded from the preferences store.
   *
   * @param sKey the preference key, used to report wrong values.
   * @param sValue the string containing all elements to be decoded.
   * @param bSkipDisabledElements set to true in order to exclude disabled elements.
   *
   * @return created list with all decoded elements.
   */
  public static List<IElementInfo> decode(String sKey, String sValue, boolean bSkipDisabledElements)
  {
    List<IElementInfo> elements = new ArrayList<IElementInfo>();
    StringBuilder wrongParameters = new StringBuilder();
    if (sValue == null || sValue.length() == 0) {
      // empty value is fine
      return elements;
    }

    // Split takes a regex, but ";" has no special meaning so it splits literally.
    String[] asElements = sValue.split(TableStoreConverter._ELEMENTS_SEPARATOR);

    for (int i = 0; i < asElements.length; i++) {
      boolean isGoodParameter = true;
      asElements[i] = asElements[i].trim();
      if (!"".equals(asElements[i])) { //$NON-NLS-1$
        ElementInfo element = new ElementInfo(true, false);
        String sPropertiesSeparator = TableStoreConverter._PROPERTIES_SEPARATOR;
        // fall back to the legacy separator when the default one is absent
        if (asElements[i].indexOf(sPropertiesSeparator) == -1) {
          sPropertiesSeparator = TableStoreConverter._LEGACY_PROPERTIES_SEPARATOR;
        }

        // Splits on the separator only when it is not preceded by a backslash, so "\|" stays
        // inside a value.
        String[] asProperties = asElements[i].split("(?<!\\\\)\\" + sPropertiesSeparator); //$NON-NLS-1$

        try {
          for (int j = 0; j < asProperties.length; j++) {
            // Unescapes "\|" back to "|" after splitting.
            String sProperty = asProperties[j].replaceAll("\\\\\\|", TableStoreConverter._PROPERTIES_SEPARATOR); //$NON-NLS-1$
            int indexOfEqualsChar = sProperty.indexOf("="); //$NON-NLS-1$
            // A property without "=" gives index -1 and substring throws, which marks the whole
            // element as wrong.
            String sPropertyName = sProperty.substring(0, indexOfEqualsChar).trim();
            String sPropertyValue = sProperty.substring(indexOfEqualsChar + 1).trim();
            if ("static".equals(sPropertyName)) {//$NON-NLS-1$
              //backward compatibility since the property 'static' changed to 'defsInSubClasses'
              sPropertyName = "defsInSubClasses";//$NON-NLS-1$
              // static and defsInSubClass values are reversed
              sPropertyValue = Boolean.toString(!Boolean.valueOf(sPropertyValue).booleanValue());
            }
            if (ID.equals(sPropertyName)) {
              element.setId(sPropertyValue);
            }
            else {
              element.setProperty(sPropertyName, sPropertyValue);
            }
          }
        }
        catch (Exception e) {
          // log, set flag and go to next element
          Logger.INSTANCE.warn("Error occured while decoding method table string '" + asElements[i] + "'"); //$NON-NLS-1$ //$NON-NLS-2$
          isGoodParameter = false;
          // Bad elements are collected and reported once under the preference key after all
          // elements are read.
          wrongParameters.append(asElements[i]).append(_ELEMENTS_SEPARATOR + "  "); //$NON-NLS-1$
        }
        // Partially decoded elements are dropped whole if any property failed.
        if ((!bSkipDisabledElements || element.isActive()) && isGoodParameter) {
          elements.add(element);
        }
      }
    }

    if (wrongParameters.length() != 0) {
      UProperties.addWrongValue(sKey, new String[] { wrongParameters.toString() });
    }

    return elements;
  }

  /**
   * Converts list of elements to string which may be stored in preference store.
   *
   * @param elements list of elements to be converted
   *
   * @return string representation of elements
   */
  public static String encode(Iterable<ElementInfo> elements)
  {
    StringBuilder valueToStore = new StringBuilder();

    for (ElementInfo element : elements) {

      // Transient elements still at their default are not stored; changed transient ones are.
      if (element.isTransient()) {
        if (element.isDefault()) {
          continue;
        }
      }

      // "active" always comes first, so every stored element contains "|" and decodes with the
      // default separator.
      valueToStore.append("active").append("=").append(element.isActive()); //$NON-NLS-1$ //$NON-NLS-2$
      valueToStore.append(TableStoreConverter._PROPERTIES_SEPARATOR);

      for (Map.Entry<String, PropertyInfo> entry : element.getAllProperties().entrySet()) {
        // Properties with null raw values are omitted rather than written as text.
        String value = entry.getValue().getRawValue();
        if (value != null) {
          value = value.replace(TableStoreConverter._PROPERTIES_SEPARATOR, "\\" + TableStoreConverter._PROPERTIES_SEPARATOR); //$NON-NLS-1$
          valueToStore.append(entry.getKey()).append("=").append(value); //$NON-NLS-1$
          valueToStore.append(TableStoreConverter._PROPERTIES_SEPARATOR);
        }
      }

      String id = element.getId();
      if (id != null) {
        // The id is written last without a trailing property separator; the element separator
        // follows.
        valueToStore.append(ID).append("=").append(id);//$NON-NLS-1$
      }

      valueToStore.append(TableStoreConverter._ELEMENTS_SEPARATOR);
    }

    return valueToStore.toString();
  }
}
