/*
 * Renders charts to image files and copies or downloads images into output locations, with every
 * public method reporting success as a boolean instead of throwing. The four chart methods share
 * one path: look up an IChartService through ServiceUtil, resolve the target file with
 * getImageFile, wrap the string arguments in a chart data object and hand both to the service.
 * copyImg takes its source from the directory of an XSL file, while publish fetches bytes from a
 * URL supplied by the ReportsImageProvider that ReportsService returns; publishFor derives
 * publish's output path from an HTML file path.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.chart.api.IChartService;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class UChartCreator {

  private UChartCreator() {}

  /**
   * Dual Y axis variant: the extra sY2Title and ser arguments go straight into DualYAxisChartData.
   * Unlike the line chart overload, colours come before the size arguments here, so which overload
   * runs depends on argument order and types.
   */
  public static boolean generate( String sImgPath,
                                  String sYData,
                                  String sXData,
                                  String sItemsDesc,
                                  String sTitle,
                                  String sXTitle,
                                  String sYTitle,
                                  String sItemsColors,
                                  String sY2Title,
                                  int ser,
                                  int imgWidth,
                                  int imgHeight ) {
    IChartService chartService = ServiceUtil.getService( IChartService.class );
    // Without a registered chart service nothing is written and the caller gets false after a
    // warning; the other chart methods behave the same way.
    if( chartService == null ) {
      Logger.getLogger().warn( "No charts generator registered." );
      return false;
    }

    try {
      // Resolving the file first creates any missing parent directories, so the service can write
      // into a fresh output folder.
      File imgFile = getImageFile( sImgPath );
      DualYAxisChartData chartData = new DualYAxisChartData( sTitle, sXTitle, sYTitle, sXData, sYData, sItemsDesc, sItemsColors, sY2Title, ser );
      chartService.generateChart( imgFile, imgWidth, imgHeight, chartData );
    }
    catch( Throwable t ) {
      Logger.getLogger().warnTrace( t );
      return false;
    }

    return true;
  }

  /**
   * @param sImgPath output image path (file name)
   * @param sYData comma separated counts to generate the graph for, can be multi-dimensional
   * @param sXData comma separated titles of X axis
   * @param sItemsDesc comma separated titles of groups into which the data is ordered
   * @param sTitle graph title
   * @param sXTitle title of X axis
   * @param sYTitle title of Y axis
   */
  public static boolean generate( String sImgPath,
                                  String sYData,
                                  String sXData,
                                  String sItemsDesc,
                                  String sTitle,
                                  String sXTitle,
                                  String sYTitle,
                                  int imgWidth,
                                  int imgHeight,
                                  String sItemsColors ) {
    IChartService chartService = ServiceUtil.getService( IChartService.class );
    if( chartService == null ) {
      Logger.getLogger().warn( "No charts generator registered." );
      return false;
    }

    try {
      File imgFile = getImageFile( sImgPath );
      LineChartData chartData = new LineChartData( sTitle, sXTitle, sYTitle, sXData, sYData, sItemsDesc, sItemsColors );
      chartService.generateChart( imgFile, imgWidth, imgHeight, chartData );
    }
    catch( Throwable t ) {
      Logger.getLogger().warnTrace( t );
      return false;
    }

    return true;
  }

  public static boolean generateRing( String sImgPath,
                                      String sTitle,
                                      String sCentralText,
                                      String sBottomText,
                                      String sItemNames,
                                      String sItemColors,
                                      String sData,
                                      int imgWidth,
                                      int imgHeight ) {
    IChartService chartService = ServiceUtil.getService( IChartService.class );
    if( chartService == null ) {
      Logger.getLogger().warn( "No charts generator registered." );
      return false;
    }

    try {
      File imgFile = getImageFile( sImgPath );
      RingChartData chartData = new RingChartData( sTitle, sCentralText, sBottomText, sItemNames, sItemColors, sData );
      chartService.generateChart( imgFile, imgWidth, imgHeight, chartData );
    }
    catch( Throwable t ) {
      Logger.getLogger().warnTrace( t );
      return false;
    }

    return true;
  }

  /**
   * Same as the shorter generateRing overload, plus sSeriesNamesTitle and sDataTitle, which are
   * passed to the eight-argument RingChartData constructor.
   */
  public static boolean generateRing( String sImgPath,
                                      String sTitle,
                                      String sCentralText,
                                      String sBottomText,
                                      String sItemNames,
                                      String sItemColors,
                                      String sData,
                                      String sSeriesNamesTitle,
                                      String sDataTitle,
                                      int imgWidth,
                                      int imgHeight ) {
    IChartService chartService = ServiceUtil.getService( IChartService.class );
    if( chartService == null ) {
      Logger.getLogger().warn( "No charts generator registered." );
      return false;
    }

    try {
      File imgFile = getImageFile( sImgPath );
      RingChartData chartData =
        new RingChartData( sTitle, sCentralText, sBottomText, sItemNames, sItemColors, sData, sSeriesNamesTitle, sDataTitle );
      chartService.generateChart( imgFile, imgWidth, imgHeight, chartData );
    }
    catch( Throwable t ) {
      Logger.getLogger().warnTrace( t );
      return false;
    }

    return true;
  }

  /**
   * Copies the image named sSourceFileName from the directory holding sXSLFilePath to
   * sTargetFilePath; false means nothing was copied, whether from a null target, a missing source,
   * a read-only target or an I/O error.
   */
  public static boolean copyImg( String sTargetFilePath, String sSourceFileName, String sXSLFilePath ) {
    if( sTargetFilePath == null ) {
      return false;
    }
    File xslFile = new File( sXSLFilePath );
    File targetFile = new File( sTargetFilePath );
    File sourceFile = new File( xslFile.getParent(), sSourceFileName );

    InputStream in = null;
    OutputStream out = null;
    try {
      if( !sourceFile.exists() ) {
        Logger.getLogger().debug( "No such image to copy: " + sourceFile );
        return false;
      }
      // Checked before opening the output stream, because FileOutputStream truncates an existing
      // target; a read-only target is left untouched and reported.
      if( targetFile.exists() && !targetFile.canWrite() ) {
        Logger.getLogger().warn( "Unable to overwrite image: " + sTargetFilePath );
        return false;
      }
      in = new FileInputStream( sourceFile );
      out = new FileOutputStream( targetFile );
      IOUtils.copy( in, out );
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
      return false;
    }
    finally {
      IOUtils.close( in );
      IOUtils.close( out );
    }

    return true;
  }

  /**
   * Downloads the image that the ReportsImageProvider maps to sImageId and writes it to
   * sOutputPath; a null path, no provider or no URL for the id returns false before any file is
   * touched.
   */
  public static boolean publish( String sOutputPath, String sImageId ) {
    if( sOutputPath == null ) {
      return false;
    }
    File imgFile = new File( sOutputPath );

    ReportsImageProvider imgProvider = ReportsService.getImageProvider();
    if( imgProvider == null ) {
      return false;
    }

    URL imageURL = imgProvider.getURL( sImageId );
    if( imageURL == null ) {
      return false;
    }

    InputStream in = null;
    OutputStream out = null;
    try {
      if( imgFile.exists() && !imgFile.canWrite() ) {
        Logger.getLogger().warn( "Unable to overwrite image: " + sOutputPath );
        return false;
      }
      in = imageURL.openStream();
      out = new FileOutputStream( imgFile );
      IOUtils.copy( in, out );
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
      return false;
    }
    finally {
      IOUtils.close( in );
      IOUtils.close( out );
    }

    return true;
  }

  /**
   * Places the image beside the HTML file: "out/report.html" with id "chart.png" gives
   * "out/chart.png". Only '/' is searched, so a path without it, such as "report.html" or one
   * using only backslashes, returns false.
   */
  public static boolean publishFor( String sHtmlPath, String sImageId ) {
    int idx = sHtmlPath.lastIndexOf( '/' );
    if( idx == -1 ) {
      return false;
    }
    String sOutputDir = sHtmlPath.substring( 0, idx );
    String sOutputPath = sOutputDir + '/' + sImageId;
    return publish( sOutputPath, sImageId );
  }

  /**
   * Creates missing parent directories and returns the absolute file; a bare file name has no
   * parent and is resolved against the working directory, e.g. "a.png" with working directory /tmp
   * gives /tmp/a.png.
   */
  private static File getImageFile( String sImagePath ) {
    File file = new File( sImagePath );
    File parentFile = file.getParentFile();
    if( (parentFile != null) && !parentFile.exists() ) {
      parentFile.mkdirs();
    }
    return file.getAbsoluteFile();
  }

}
