/*
 * A SAX handler for a Visual Studio filters file, which records the filter folder each listed
 * source or header file belongs to and the file extensions each folder definition claims.
 * startElement remembers the current ClCompile or ClInclude file, or a Filter definition outside
 * such an item. characters gathers text, and endElement turns that text into a file-to-folder
 * mapping or an extension rule. applyFilter uses both results after parsing has finished, so it
 * should only be called once the parse is complete.
 */
package com.ellelia.xtest.cpp.scope.vcxproj;

import com.ellelia.xtest.cpp.util.FileUtil;
import com.ellelia.xtest.cpp.util.string.UString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VCXProjFiltersHandler extends DefaultHandler {

  /**
   * Text seen since the most recent start tag. It is reset in startElement, so at an end tag it
   * holds that element's text.
   */
  private String _sLastCharacters = null;
  private final File _workingDir;
  /**
   * Keys come from VCXProjHandler.toTestable on the lower-cased, trimmed Include path, so lookups
   * must pass a File built the same way.
   */
  private final Map<File,String> _filterMap = new HashMap<File,String>();
  private final List<Filter> _filters = new ArrayList<Filter>();
  /**
   * Folder path of a Filter definition whose Extensions text is still pending.
   */
  private String _sFilterPath = null;
  private String _sCurrentFile = null;
  
  private static final String CL_COMPILE_NODE    = "ClCompile";   //$NON-NLS-1$
  private static final String CL_INCLUDE_NODE    = "ClInclude";   //$NON-NLS-1$
  private static final String EXTENSIONS_NODE    = "Extensions";  //$NON-NLS-1$
  private static final String INCLUDE_ATTRIBUTE  = "Include";     //$NON-NLS-1$
  private static final String FILTER_NODE        = "Filter";      //$NON-NLS-1$
  
  public VCXProjFiltersHandler(File workingDir) {
    _workingDir = workingDir;
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    _sLastCharacters = null;

    if (CL_COMPILE_NODE.equals(qName) || CL_INCLUDE_NODE.equals(qName)) {
      _sCurrentFile = attributes.getValue(INCLUDE_ATTRIBUTE);
    } else if (FILTER_NODE.equals(qName) && _sCurrentFile == null) {
      _sFilterPath = attributes.getValue(INCLUDE_ATTRIBUTE);
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (CL_COMPILE_NODE.equals(qName) || CL_INCLUDE_NODE.equals(qName)) {
      _sCurrentFile = null;
    } else if (FILTER_NODE.equals(qName)) {
      // Blank folder text records no mapping. The pending definition path is cleared either way.
      if (_sCurrentFile != null) {
        if (!UString.isEmptyStringTrimmed(_sLastCharacters)) {
          File testableFile = VCXProjHandler.toTestable(_workingDir, _sCurrentFile.trim().toLowerCase());
          _filterMap.put(testableFile, _sLastCharacters.trim());
        }
        _sFilterPath = null;
      }
    } else if (EXTENSIONS_NODE.equals(qName) && _sFilterPath != null) {
      // If the Extensions text is blank, the definition path stays pending.
      if (!UString.isEmptyStringTrimmed(_sLastCharacters)) {
        _filters.add(new Filter(_sFilterPath, _sLastCharacters.trim()));
        _sFilterPath = null;
      }
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may split one text node into several callbacks, so the chunks are concatenated.
    _sLastCharacters = _sLastCharacters != null
      ? _sLastCharacters + new String(ch,start,length)
      : new String(ch,start,length);
  }
  
  /**
   * Tries three sources in turn: the exact file mapping, then the first extension rule in document
   * order whose extension set holds the file's lower-cased extension, then sPath itself. For
   * example, a file mapped to "Source Files" yields "Source Files/main.cpp". sPath is trimmed only
   * when mappings exist and sPath is not blank, and the extension step runs even when sPath is
   * blank.
   */
  public String applyFilter(File testableFile,String sPath) {
    String sResult = null;
    if (_filterMap.size() > 0 && !UString.isEmptyStringTrimmed(sPath)) {
      sPath = sPath.trim();
      String sFilterPath = _filterMap.get(testableFile);
      if (sFilterPath != null) {
        sResult = sFilterPath + "/" + testableFile.getName();
      }
    }
    if (sResult == null) {
      String sExtension = FileUtil.getExtension(testableFile.getName());
      if (sExtension != null) {
        sExtension = sExtension.toLowerCase();
        for (Iterator iterator = _filters.iterator(); iterator.hasNext(); ) {
          Filter filter = (Filter)iterator.next();
          if (filter.acceptFilter(sExtension)) {
            sResult = filter.getPath() + "/" + testableFile.getName();
            break;
          }
        }
      }
    }
    if (sResult == null) {
      sResult = sPath;
    }
    return sResult;
  }
  
  /**
   * One folder definition together with the lower-cased extensions it claims.
   */
  static private class Filter {

    private final String _sPath;
    private final Set<String> _extensions = new HashSet<String>();

    public Filter(String sPath, String sExtensions) {
      _sPath = sPath;
      // Entries are trimmed and lower-cased, so " H ; cpp" gives {"h", "cpp"}. A trailing ";" adds
      // no element, because split drops trailing empty strings.
      for (String s: sExtensions.split(";")) {
        _extensions.add(s.trim().toLowerCase());
      }
    }

    public boolean acceptFilter(String sExtension) {
      return _extensions.contains(sExtension);
    }

    public String getPath() {
      return _sPath;
    }

  }

}
