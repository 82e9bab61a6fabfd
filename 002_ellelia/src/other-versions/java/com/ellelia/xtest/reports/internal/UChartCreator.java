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

/**
 * Utility for generating chart images and copying or publishing report images to files.
 */
public final class UChartCreator {

  /**
   * Only static helpers are offered, so no instance is ever created.
   */
  private UChartCreator() {}

  /**
   * Generates the chart image file.
   *
   * @param sImgPath
   *          target image path
   * @param sYData
   *          y values
   * @param sXData
   *          x values
   * @param sItemsDesc
   *          descriptions of data items
   * @param sTitle
   *          chart title
   * @param sXTitle
   *          x axis title
   * @param sYTitle
   *          y axis title
   * @param sItemsColors
   *          colors for data items
   * @param sY2Title
   *          Y2 data axis title
   * @param sY2IndexTh
   *          the index of data value from which second y is used
   * @param imgWidth
   *          image width
   * @param imgHeight
   *          image height
   *
   * @return true if image was generated successfully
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
                                  int sY2IndexTh,
                                  int imgWidth,
                                  int imgHeight )
  {
    // The chart service is looked up again on every call. When none is registered the method
    // returns false before getImageFile runs, so no directories are created.
    IChartService chartService = ServiceUtil.getService( IChartService.class );
    if( chartService == null ) {
      Logger.getLogger().warn( "No charts generator registered." );
      return false;
    }

    // Throwable is caught so that any failure from the chart service, including Errors, becomes a
    // false result with a logged trace. Parent directories made by getImageFile stay in place even
    // when generation fails.
    try {
      File imgFile = getImageFile( sImgPath );
      // sY2IndexTh is passed through unchanged, and DualYAxisChartData interprets it together with
      // sY2Title.
      DualYAxisChartData chartData = new DualYAxisChartData( sTitle, sXTitle, sYTitle, sXData, sYData, sItemsDesc, sItemsColors, sY2Title, sY2IndexTh );
      chartService.generateChart( imgFile, imgWidth, imgHeight, chartData );
    }
    catch( Throwable t ) {
      Logger.getLogger().warnTrace( t );
      return false;
    }
    return true;
  }

  /**
   * Generates the chart image file.
   *
   * @param sImgPath
   *          target image path
   * @param sYData
   *          y values
   * @param sXData
   *          x values
   * @param sItemsDesc
   *          descriptions of data items
   * @param sTitle
   *          chart title
   * @param sXTitle
   *          x axis title
   * @param sYTitle
   *          y axis title
   * @param imgWidth
   *          image width
   * @param imgHeight
   *          image height
   * @param sItemsColors
   *          colors for data items
   *
   * @return true if image was generated successfully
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
                                  String sItemsColors )
  {
    // This overload differs from the dual-axis one in its parameter order: the width and height
    // come before sItemsColors.
    IChartService chartService = ServiceUtil.getService( IChartService.class );
    if( chartService == null ) {
      Logger.getLogger().warn( "No charts generator registered." );
      return false;
    }

    try {
      File imgFile = getImageFile( sImgPath );
      // This is a single-axis line chart, so there is no second-axis title or index.
      LineChartData chartData = new LineChartData( sTitle, sXTitle, sYTitle, sXData, sYData, sItemsDesc, sItemsColors );
      chartService.generateChart( imgFile, imgWidth, imgHeight, chartData );
    }
    catch( Throwable t ) {
      Logger.getLogger().warnTrace( t );
      return false;
    }
    return true;
  }

  /**
   * Generates the ring chart image file.
   *
   * @param sImgPath
   *          target image path
   * @param sTitle
   *          chart title
   * @param sCentralText
   *          text written in the center of ring
   * @param sBottomText
   *          text written under the ring
   * @param sItemNames
   *          names of data items
   * @param sItemColors
   *          colors for data items
   * @param sData
   *          data values
   * @param imgWidth
   *         image width
   * @param imgHeight
   *          image height
   * @return <code>true</code> the chart was generated correctly
   *
   */
  public static boolean generateRing( String sImgPath,
                                      String sTitle,
                                      String sCentralText,
                                      String sBottomText,
                                      String sItemNames,
                                      String sItemColors,
                                      String sData,
                                      int imgWidth,
                                      int imgHeight )
  {
    // This has the same failure contract as the other generators: no service, or any Throwable,
    // yields false.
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
   * Generates the ring chart image file with series names and data titles.
   *
   * @param sImgPath
   *          target image path
   * @param   sChartTitle
   *          chart title
   * @param sCentralText
   *          text written in the center of ring
   * @param sBottomText
   *          text written under the ring
   * @param sItemsNames
   *          names of data items
   * @param sItemsColors
   *          colors for data items
   * @param sData
   *          data values
   * @param sSeriesNamesTitle
   *          title of the series names
   * @param sDataTitle
   *          title of the data values
   * @param imgWidth
   *         image width
   * @param imgHeight
   *        image height
   * @return <code>true</code> the chart was generated correctly
   *
   */

  public static boolean generateRing( String sImgPath,
                                      String sChartTitle,
                                      String sCentralText,
                                      String sBottomText,
                                      String sItemsNames,
                                      String sItemsColors,
                                      String sData,
                                      String sSeriesNamesTitle,
                                      String sDataTitle,
                                      int imgWidth,
                                      int imgHeight) {

    IChartService chartService = ServiceUtil.getService( IChartService.class );
    if( chartService == null ) {
      Logger.getLogger().warn( "No charts generator registered." );
      return false;
    }
    try {
      File imgFile = getImageFile( sImgPath );
      // These are the same ring data as the shorter overload plus the titles for the series-name
      // and data columns.
      RingChartData chartData = new RingChartData( sChartTitle, sCentralText, sBottomText, sItemsNames, sItemsColors, sData, sSeriesNamesTitle,
                                                 sDataTitle );
      chartService.generateChart( imgFile, imgWidth, imgHeight, chartData );
    }
    catch( Throwable t ) {
      Logger.getLogger().warnTrace( t );
      return false;
    }
    return true;
  }

  /**
   * Copies sSourceFileName, which is resolved against the directory that contains sXSLFilePath, to
   * sTargetFilePath. It returns false for a null target, a missing source, a read-only target or
   * an IOException.
   */
  public static boolean copyImg( String sTargetFilePath,
                                 String sSourceFileName,
                                 String sXSLFilePath )
  {
    if( sTargetFilePath == null ) {
      return false;
    }

    File xslFile = new File( sXSLFilePath );
    File targetFile = new File( sTargetFilePath );
    // If the XSL path has no parent, getParent() is null and the source name is resolved on its
    // own, relative to the working directory.
    File sourceFile = new File( xslFile.getParent(), sSourceFileName );
    InputStream in = null;
    OutputStream out = null;
    try {
      // A missing source is logged only at debug level, because it is reported as a false result
      // rather than treated as an error.
      if( !sourceFile.exists() ) {
        Logger.getLogger().debug( "No such image to copy: " + sourceFile );
        return false;
      }
      // An existing target that cannot be written is refused with a warning before any stream is
      // opened, so the source is never read in that case.
      if( targetFile.exists() && !targetFile.canWrite() ) {
        Logger.getLogger().warn( "Unable to overwrite image: " + sTargetFilePath );
        return false;
      }

      in = new FileInputStream( sourceFile );
      // The target is opened only after the source opened successfully, so a source that cannot be
      // read leaves an existing target untouched.
      out = new FileOutputStream( targetFile );
      IOUtils.copy( in, out );
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
      return false;
    }
    finally {
      // Both streams are closed even when the copy fails. When an early return happens before
      // either stream is opened, they are still null at this point.
      IOUtils.close( in );
      IOUtils.close( out );
    }

    return true;
  }

  /**
   * Writes the provider's image for sImageId to sOutputPath. It returns false for a null path, no
   * provider, an unknown id, a read-only target or an IOException.
   */
  public static boolean publish( String sOutputPath,
                                 String sImageId )
  {
    if( sOutputPath == null ) {
      return false;
    }

    File imgFile = new File( sOutputPath );
    // When no image provider is available, the method returns false without logging.
    ReportsImageProvider imgProvider = ReportsService.getImageProvider();
    if( imgProvider == null ) {
      return false;
    }

    // A null URL means the provider has no image for this id, and nothing is written.
    URL imageURL = imgProvider.getURL( sImageId );
    if( imageURL == null ) {
      return false;
    }

    InputStream in = null;
    OutputStream out = null;
    try {
      // This is the same overwrite check as copyImg, made before the URL stream is opened.
      if( imgFile.exists() && !imgFile.canWrite() ) {
        Logger.getLogger().warn( "Unable to overwrite image: " + sOutputPath );
        return false;
      }

      in = imageURL.openStream();
      // The URL stream is opened before the target file, so an unreachable image does not truncate
      // an existing output file.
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
   * Places the image beside the HTML file under the name sImageId. For example, "out/report.html"
   * with "logo.png" gives "out/logo.png".
   */
  public static boolean publishFor( String sHtmlPath,
                                    String sImageId )
  {
    // Only '/' is recognised as a separator. A bare file name, or a path that uses only '\\',
    // returns false.
    int idx = sHtmlPath.lastIndexOf( '/' );
    if( idx == -1 ) {
      return false;
    }
    // A leading slash such as "/report.html" gives an empty directory, so the output path becomes
    // "/" followed by the image id.
    String sOutputDir = sHtmlPath.substring( 0, idx );
    String sOutputPath = sOutputDir + '/' + sImageId;

    return publish( sOutputPath, sImageId );
  }

  /**
   * Creates a {@link File} instance from the given path and creates parent directories if required.
   *
   * @param sImagePath the path
   * @return the {@link File} instance related to the path
   */
  private static File getImageFile( String sImagePath ) {
    // Relative paths are resolved against the working directory when getAbsoluteFile() is called.
    File file = new File( sImagePath );
    File parentFile = file.getParentFile();
    if( parentFile != null && !parentFile.exists() ) {
      // The result of mkdirs() is ignored. If the directories cannot be made, the failure shows up
      // later when the chart is written, and the caller catches it.
      parentFile.mkdirs();
    }

    return file.getAbsoluteFile();
  }

}
