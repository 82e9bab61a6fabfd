package com.ellelia.xtest.reports;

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

/**
 * Static helper that picks a PDF font family from fonts installed on the system.
 */
public class FontsUtil{

  private FontsUtil(){
    //nothing to do here
  }

  /**
   * returns default font family installed in system
   * default order is: 
   *                   Arial Unicode MS
   *                   Arial 
   *                   Courier 
   *                   DejaVu LGC Sans
   */
  public static String getDefaultFontFamily()throws IOException{
      // The listener ignores every font event, so lookup problems never stop detection.
      FontEventListenerImpl listener = new FontEventListenerImpl();
      FontFileFinder finder = new FontFileFinder(listener);

      List<?> fonts = finder.find();

      String sName = null;
      String sId = null;

      // Ids are tried in array order, so the first installed match wins; both arrays must stay the
      // same length.
      for (int i=0; i < DEFAULT_FONTS_IDS.length; i++){
          sName = DEFAULT_FONTS_NAMES[i];
          sId = DEFAULT_FONTS_IDS[i];

          if (searchFont(fonts, sId)){
            // The display name is returned without spaces, so "Arial Unicode MS" becomes
            // "ArialUnicodeMS".
            return sName.replaceAll("\\s+", ""); //removing all whitespace chars from String
          }
      }

      //notify user that automatic font detection failed
      StringBuffer sbMessage = new StringBuffer("Unable to automatically determine PDF font, please specify font name using -Dpdf.font.name");
      sbMessage.append(IStringConstants.LINE_SEPARATOR);
      // Lists every found font in the debug log so a user can choose one by name.
      Iterator<?> fontIterator = fonts.iterator();
      while (fontIterator.hasNext()){
          sbMessage.append(fontIterator.next().toString());
          sbMessage.append(IStringConstants.LINE_SEPARATOR);
      }
      Logger.getLogger().debug(sbMessage);

      //used if user does not specify any font and automatic font detection failed
      return sName;
  }

  /**
   * Case-insensitive substring match on the font's path or URL, so "arial" also matches a path
   * containing "arialuni".
   */
  private static boolean searchFont(List<?> fonts, String sName){
      Iterator<?> fontIterator = fonts.iterator();

      while (fontIterator.hasNext()){
          Object fontObj = fontIterator.next();
          String fontString = null;
          if (fontObj instanceof File){
              fontString = ((File) fontObj).getAbsolutePath();
          }else if (fontObj instanceof URL){
              fontString = ((URL) fontObj).toExternalForm();
          }else{
              fontString = fontObj.toString();
          }

          if (fontString.toLowerCase(Locale.ENGLISH).indexOf(sName.toLowerCase(Locale.ENGLISH)) > -1){
              return true;
          }
      }
      return false;
  }

  private static class FontEventListenerImpl implements FontEventListener{
    @Override
    public void fontDirectoryNotFound(Object source, String directory){
      //nothing to do here
    }
    @Override
    public void fontLoadingErrorAtAutoDetection(Object source, String fontName, Exception e){
      //nothing to do here
    }
    @Override
    public void fontSubstituted(Object source, FontTriplet original, FontTriplet replacement){
      //nothing to do here
    }
    @Override
    public void glyphNotAvailable(Object source, char character, String fontName){
      //nothing to do here
    }
    @Override
    public void svgTextStrokedAsShapes(Object source, String text){
      //nothing to do here
    }
  }

  /* Font ids searched in order of preference; names are at matching indexes in DEFAULT_FONTS_NAMES */
  private final static String[] DEFAULT_FONTS_IDS = {"arialuni","arial", "courier", "dejaVuLGCSans"};
  private final static String[] DEFAULT_FONTS_NAMES = {"Arial Unicode MS","Arial", "Courier", "DejaVu LGC Sans"};
}
