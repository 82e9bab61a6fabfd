/*
 * Builds the file names of the report header images and the File objects that locate them in an
 * output directory, where each File getter joins the directory, the platform separator and a name.
 * Two names are fixed. The main header name comes from the session: its controller name maps to a
 * tool identifier, that identifier maps to a numeric id, and the id goes between a fixed prefix
 * and the .png extension.
 */
package com.ellelia.xtest.reports.internal.compatibility;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.reports.ISessionData;

import java.io.File;

/**
 * Class used to support backwards compatibility for header image names.
 */
public final class ImageNameCompatibilityUtil{
   private final static String HEADER_IMG_NAME_PREFIX = "rep_header_";
   private final static String HEADER_IMG_NAME_EXTENSION = ".png";
   private final static String HEADER_EXP_IMG_NAME = "rep_header_expander.jpg";
   private final static String HEADER_LOGO_IMG_NAME = "rep_header_logo.png";
   
   private ImageNameCompatibilityUtil(){
      super();
   }
   
   public static File getHeaderImageFile( String sOutputDir, ISessionData sessionData) {
      return new File(   sOutputDir +
                        File.separator +
                        getHeaderImageName( sessionData ) );
   }
   
   public static File getHeaderExpImageFile( String sOutputDir ){
      return new File( sOutputDir + File.separator + getHeaderExpImageName() );
   }
   
   public static File getHeaderLogoImageFile( String sOutputDir ){
      return new File( sOutputDir + File.separator + getHeaderLogoImageName() );
   }
   
   public static String getHeaderImageName( ISessionData sessionData ){
   String sControllerName = sessionData.getControllerName();
   String sToolIdentifier = ParasoftConstants.getToolIdentifierForName( sControllerName );
   // When the controller name maps to no identifier, "xtest" is used, so a name is still produced.
   if( sToolIdentifier == null ) {
      sToolIdentifier = "xtest";
   }
   int toolId = ParasoftConstants.getToolId( sToolIdentifier );
   // For a tool id of 3 this gives rep_header_3.png.
   return HEADER_IMG_NAME_PREFIX + toolId + HEADER_IMG_NAME_EXTENSION;
   }
   
   public static String getHeaderExpImageName(){
      return HEADER_EXP_IMG_NAME;
   }
   
   public static String getHeaderLogoImageName(){
      return HEADER_LOGO_IMG_NAME;
   }
}
