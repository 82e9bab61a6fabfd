package com.ellelia.xtest.common;

import com.ellelia.xtest.common.text.UString;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.ZipEntry;

/**
 * URL manipulation utilities.
 */
public final class UURL {

  //////////////////////////////////////////////////////////////////////////////
  // Constants
  //////////////////////////////////////////////////////////////////////////////
  private static final String ZIP            = "zip"; //$NON-NLS-1$
  private static final String REFERENCE      = "reference"; //$NON-NLS-1$
  private static final String BUNDLEENTRY    = "bundleentry"; //$NON-NLS-1$
  private static final String BUNDLERESOURCE = "bundleresource"; //$NON-NLS-1$
  private static final String JAR            = "jar"; //$NON-NLS-1$
  private static final String FILE           = "file"; //$NON-NLS-1$
  private static final String URL_SEPARATOR = "://"; //$NON-NLS-1$

  //////////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////////
  /**
   * No public constructor.
   */
  private UURL() {
    // No public constructor.
  }

  //////////////////////////////////////////////////////////////////////////////
  // Static methods.
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Returns URL from string or <code>null</code> if {@link MalformedURLException}
   * occurs.
   */
  public static URL toURL( String sUrl ) {
    // The multi-argument URI constructor quotes illegal characters such as spaces. Query, fragment
    // and user info are not passed, so they are dropped from the result.
    try {
      //check if sUrl is valid URL
      URL url = new URL( sUrl );

      //encode URL into correct URI, so illegal characters in path (e.g. spaces) get escaped
      URI uri = new URI( url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), null, null );
      return uri.toURL();
    }
    catch( MalformedURLException | URISyntaxException e ) {
      // if WEB protocol is not defined, try file protocol
      if(!sUrl.contains( URL_SEPARATOR )) {
        // Only strings without "://" fall back to a file path; a malformed string with a scheme
        // yields null.
        return makeFromPath( sUrl );
      }
    }
    return null;
  }

  /**
   * Return true if sUrl is a legitimate URL, false otherwise.
   */
  public static boolean isURL(String sUrl) {
    try {
      new URL(sUrl);
      return true;
    }
    catch (MalformedURLException mue) {
      // Expected, path is not a URL
      return false;
    }
  }

  /**
   * Returns the URL from the native path or <code>null</code> if a {@link MalformedURLException}
   * occurs.
   */
  public static URL makeFromPath( String path ) {
    if( path == null ) {
      return null;
    }

    try {
      File file = new File(path);
      // Relative paths are resolved against the working directory.
      URI uri = file.toURI();

      return uri.toURL();
    }
    catch (MalformedURLException mue) {
      // Not logged as it could be expected behavior
      return null;
    }
  }

  /**
   * Returns url pointing to specified 'zip_entry' in 'zip_file' archive.
   */
  public static URL makeFromZipEntry(String zip_path, ZipEntry zip_entry) {
    return makeFromZipEntry(zip_path, zip_entry.getName());
  }

  /**
   * Returns url pointing to specified entry in 'zip_file' archive.
   */
  public static URL makeFromZipEntry(String zip_path, String entry_name) {
    URL file_url = makeFromPath(zip_path);
    try {
      // Example: "/tmp/a.zip" and "x/y.txt" give "jar:file:/tmp/a.zip!/x/y.txt".
      return new URL(JAR, "", file_url + "!/" + entry_name); //$NON-NLS-1$ //$NON-NLS-2$
    }
    catch( MalformedURLException ex ) {
      Logger.getLogger().warn(ex);
    }
    return null;
  }

  /**
   * Returns 'true' when url is used to specify file in network, 
   * otherwise when file from bundle (internal plugin resource) or file (standard protocol).
   */
  public static boolean isNetworkProtocol(URL url) {
    if(url == null) {
      return false;
    }

    // The protocol is compared in lowercase. Anything not listed below, e.g. http, counts as
    // network.
    String protocol = url.getProtocol().toLowerCase();

    // file system
    if(FILE.equals(protocol)) {
      return false;
    }

    // bundle resource
    if(BUNDLERESOURCE.equals(protocol)) {
      return false;
    }

    // some bundle entry
    if(BUNDLEENTRY.equals(protocol)) {
      return false;
    }

    // jar archive, probably bundle resource
    if(JAR.equals(protocol)) {
      return false;
    }

    // installation dir
    if(REFERENCE.equals(protocol)) {
      return false;
    }

    // Every network result is logged as a warning.
    Logger.getLogger().warn("isNetworkProtocol: " + protocol); //$NON-NLS-1$
    return true;
  }

  /**
   * Returns true when url uses zip or jar protocol.
   * 
   * @param url URL to check, may be <code>null</code>
   * @return true for zip/jar protocol, false otherwise
   */
  public static boolean isZipJarProtocol(URL url) {
    if(url == null) {
      return false;
    }

    String sProtocol = url.getProtocol().toLowerCase();
    if(ZIP.equals(sProtocol) || JAR.equals(sProtocol)) {
      return true;
    }
    return false;
  }

  /**
   * Returns <tt>local file</tt> represented by specified URL or
   * <code>null</code> if specified URL points to something not 
   * on local filesystem or null if passed in argument is <code>null</code>.
   * @see File#toURL()
   */
  public static File getLocalFile( URL url ) {
    if (url==null) {
      return null;
    }

    // A case-sensitive prefix test, so any protocol beginning with "file" passes.
    if( !(url.getProtocol().startsWith( "file" )) ) { //$NON-NLS-1$
      return null;
    }

    return toFile( url );
  }

  /**
   * Converts file URI to <tt>local file</tt>.
   * @param url URL to convert.
   * @return <tt>local file</tt>.
   */
  public static File toFile( URL url ) {
    return new File( getPath( url ) );
  }

  /**
   * Converts file URI to <tt>local file</tt>.
   * Decodes all escaped characters in url using URL.toURI() method.
   * @param url URL to convert.
   * @return <tt>local file</tt>.
   */
  public static File toDecodedFile(URL url) {
    // Decodes every escape, unlike toFile which only decodes %20. Falls back to toFile when the
    // URL is not a valid URI.
    try {
      //get URL escaped path from URL
      String path = url.toURI().getPath();
      return new File(path);
    } 
    //if URL cannot be converted into escaped path for some reason
    //(for example contains not escaped windows path) , try to 
    //create file from basic path 
    catch( URISyntaxException use ) {
      Logger.getLogger().warn( "Cannot decode URL: " + url, use ); //$NON-NLS-1$
    }
    return toFile(url);
  }

  /**
   * Returns <tt>file</tt> for zip archive specified in url.
   * @param zip_url URL to convert.
   * @return <tt>file</tt>.
   */
  public static File extractZipFile( URL zip_url ) {
    return new File( extractZipPath( zip_url ) );
  }
  
  /**
   * Extract path of zip archive from url.
   * @param zip_url url with zip/jar reference 
   * @return file path to referenced zip/jar archive
   * @throws IndexOutOfBoundsException if zip_url has wrong format 
   */
  public static String extractZipPath(URL zip_url) {
    String path = getPath(zip_url);

    // getPath on a jar URL yields e.g. "file:/a/b.jar!/c/d.txt". Cutting at "!/" and dropping the
    // 5-character "file:" gives "/a/b.jar". Without "!/" the whole remainder is used, and paths
    // shorter than 5 characters throw.
    int end = path.indexOf( "!/" ); //$NON-NLS-1$
    if( end == -1 ) {
      end = path.length();
    }

    // protocol is 5 chars long
    return path.substring(5, end);
  }

  //////////////////////////////////////////////////////////////////////////////

  /**
   * Returns size of data under given 'url', or 0 when 'null' url passed
   */
  public static int sizeOf( final URL url ) throws IOException {
    if( null == url ) {
      return 0;
    }

    InputStream is = url.openStream();
    try {
      // The whole stream is read just to count its bytes.
      int size = 0;
      byte[] buffer = new byte[2048];
      int num_read;
      while( (num_read = is.read( buffer )) != -1 ) {
        size += num_read;
      }
      return size;
    } finally {
      UIO.close(is);
    }
  }

  //////////////////////////////////////////////////////////////////////////////

  /**
   * Returns contents pointed by url as byte array.
   */
  public static byte[] toByteArray( URL url ) throws IOException {
    DataInputStream dis = null;
    InputStream in = null;
    try {
      in = url.openStream();
      dis = new DataInputStream( in );

      // The size comes from a separate read of the URL. readFully throws EOFException if this
      // stream holds fewer bytes.
      byte[] buffer = new byte[UURL.sizeOf(url)];

      dis.readFully( buffer );

      return buffer;
    } finally {
      UIO.close(dis);
      UIO.close(in);
    }
  }

  /**
   * Returns path to the resource specified by the URL.
   * 
   * @param url URL
   * @return System dependent file path
   */
  public static String getPath( URL url ) {
    if( url == null ) {
      Logger.getLogger().warn("URL is null"); //$NON-NLS-1$
      // A null URL yields an empty path, which toFile turns into an empty File.
      return ""; //$NON-NLS-1$
    }

    String path = url.getFile();

    // Only %20 is decoded and other escapes stay, e.g. "/a%20b%23c" becomes "/a b%23c".
    return UString.replace(path, "%20", " "); //$NON-NLS-1$ //$NON-NLS-2$
  }
  
}
