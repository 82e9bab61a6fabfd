/*
 * Picks a default PDF font family name by scanning the font files that FOP's FontFileFinder
 * detects on the system. getDefaultFontFamily walks a fixed preference list and asks searchFont
 * whether any found font path contains each id. It returns the first matching family name with its
 * whitespace removed. If nothing matches, it logs every font found and still returns a name.
 */
package com.ellelia.xtest.reports.pdf.internal.transformers;

import com.ellelia.xtest.common.IStringConstants;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.fop.fonts.FontEventListener;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.autodetect.FontFileFinder;

public class PdfFontsUtil {

  /**
   * The two arrays are parallel: index i pairs a search id with its family name, and array order
   * sets preference.
   */
  private static final String[] DEFAULT_FONTS_IDS = {"arialuni", "arial", "courier", "dejaVuLGCSans"};
  private static final String[] DEFAULT_FONTS_NAMES = {"Arial Unicode MS", "Arial", "Courier", "DejaVu LGC Sans"};
  
  private PdfFontsUtil(){   
  }
  
 
  public static String getDefaultFontFamily() throws IOException {
    
    FontEventListenerImpl listener = new FontEventListenerImpl();

    FontFileFinder fontFinder = new FontFileFinder( listener );

    // An IOException thrown while scanning propagates to the caller unchanged.
    List<?> fonts = fontFinder.find();
    
    String sName = null;
    String sId = null;

    for (int i = 0; i < DEFAULT_FONTS_IDS.length; i++){
      sName = DEFAULT_FONTS_NAMES[i];
      sId = DEFAULT_FONTS_IDS[i];
      if (searchFont(fonts, sId)){
        // For example, a match on "arialuni" returns "ArialUnicodeMS".
        return sName.replaceAll("\\s+", ""); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    
    StringBuffer sbMessage = new StringBuffer("Unable to automatically determine PDF font, please specify font name using -Dpdf.font.name");  //$NON-NLS-1$
    sbMessage.append(IStringConstants.LINE_SEPARATOR);
    
    Iterator<?> fontIterator = fonts.iterator();
    while(fontIterator.hasNext()){
      sbMessage.append(fontIterator.next().toString());
      sbMessage.append(IStringConstants.LINE_SEPARATOR);
    }
      
    Logger.getLogger().debug(sbMessage);
    
    // Reached only when no id matched, so sName still holds the last list entry and "DejaVu LGC
    // Sans" is returned with its spaces kept.
    return sName;
  }
  
  /**
   * Case-insensitive substring match on the font's path or URL, so "arial" also matches files whose
   * paths contain "arialuni".
   */
  private static boolean searchFont(List<?> fonts, String fontId){
    Iterator<?> fontIterator = fonts.iterator();
    while(fontIterator.hasNext()){
      Object fontObj = fontIterator.next();
      String fontString = null;
      
      // Files are compared by absolute path and URLs by external form; any other entry falls back
      // to toString.
      if (fontObj instanceof File){
        fontString = ((File)fontObj).getAbsolutePath();
      }else if(fontObj instanceof URL){
        fontString = ((URL)fontObj).toExternalForm();
      } else {
        fontString = fontObj.toString();
      }
      
      if (fontString.toLowerCase(Locale.ENGLISH).indexOf(fontId.toLowerCase(Locale.ENGLISH)) > -1){
        return true;        
      }
    }
    
    return false; 
  }
  
  
  /**
   * FontFileFinder needs a listener, but every callback here ignores its event.
   */
  private static class FontEventListenerImpl implements FontEventListener {
    // Do nothing - we don't need this information
    public void fontDirectoryNotFound(Object arg0, String arg1) {}
    public void fontLoadingErrorAtAutoDetection(Object arg0, String arg1, Exception arg2) {}
    public void fontSubstituted(Object arg0, FontTriplet arg1, FontTriplet arg2) {}
    public void glyphNotAvailable(Object arg0, char arg1, String arg2) {}
    public void svgTextStrokedAsShapes(Object arg0, String arg1) {}
  }
}
