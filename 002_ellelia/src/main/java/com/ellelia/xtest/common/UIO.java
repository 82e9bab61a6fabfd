package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.io.FileInfoServiceFactory;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.PipeThread;
import com.ellelia.xtest.common.math.NumberUtil;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * General I/O usage
 */
public final class UIO
{

  //----------------------------------------------------------------
  // PUBLIC 'CONSTANTS'
  //----------------------------------------------------------------

  /** Used when output should be directed to standard output stream rather than a named file. **/
  public static final String STDOUT = "stdout";

  /** Used when output should be directed to standard error stream rather than a named file. **/
  public static final String STDERR = "stderr";
  
  private static final class ListFilesComparator implements Comparator<File>
  {
    public int compare(File f1, File f2)
    {
      // Paths are compared by their lowercased forms, so the order ignores case on every platform.
      File f1_lower = new File(f1.getPath().toLowerCase());
      File f2_lower = new File(f2.getPath().toLowerCase());
      return f1_lower.compareTo(f2_lower);
    }
    
    
  }

  /** Commonly used when a method takes in a list of model streams, but none should be read from **/
  public static final InputStream[] EMPTY_MODEL_STREAMS = new InputStream[0];

  //----------------------------------------------------------------
  // CONSTANTS
  //----------------------------------------------------------------
  public static final int CARRIAGE_RETURN = '\r';
  public static final int LINE_FEED = '\n';
  private static final ClassLoader CLASSLOADER = UIO.class.getClassLoader();
  private static final int BUFFER_SIZE = 4096;

  //----------------------------------------------------------------
  // NO CREATE
  //----------------------------------------------------------------
  /** Do not construct. **/
  private UIO()
  {
  }


  //----------------------------------------------------------------
  // PUBLIC METHODS
  //----------------------------------------------------------------

  /** 
   * Close a writer
   * 
   * @param writer the writers to close
   */
  public static void close( Writer writer )
  {
    if (writer == null ) {
      return;
    }
    try {
      writer.close();
    } catch (IOException ex) {
      Logger.getLogger().error(ex);
    }
  }

  /** 
   * Close a zip file
   * 
   * @param zipfile the zipfiles to close
   */
  public static void close(ZipFile zipfile)
  {
    if (zipfile == null) {
      return;
    }
    try {
      zipfile.close();
    } catch (IOException ex) {
      Logger.getLogger().error(ex);
    }
  }

  /** 
   * Close a reader
   * 
   * @param reader the readers to close
   */
  public static void close(Reader reader)
  {
    if (reader == null) {
      return;
    }
    try {
      reader.close();
    } catch (IOException ex) {
      Logger.getLogger().error(ex);
    }
  }

  /** 
   * Close streams
   * 
   * @param is the stream to close
   */
  public static void close( InputStream is )
  {
    if( is == null ) {
      return;
    }
    try {
      is.close();
    } catch(IOException ex) {
      Logger.getLogger().error(ex);
    }
  }

  /** 
   * Close streams
   * 
   * @param os the streams to close
   */
  public static void close( OutputStream os )
  {
    if( os == null ) {
      return;
    }
    // The stream is flushed and synced before closing, and close still runs if flushing fails.
    try {
      flush(os);
    } finally {
      try {
        os.close();
      } catch(IOException ex) {
        Logger.getLogger().error(ex);
      }
    }
  }

  /** 
   * Close sockets
   * 
   * @param ss the socket to close
   */
  public static void close(ServerSocket ss)
  {
    if (ss == null) {
      return;
    }
    try {
      ss.close();
    } catch (IOException ex) {
      Logger.getLogger().error(ex);
    }
  }

  /**
   * Flush a stream; file streams (but not socket streams) are also synced to disk
   *
   * @param os the stream to flush
   */
  public static void flush( OutputStream os )
  {
    if( os == null ) {
      return;
    }
    try {
      os.flush();
      String sClassName = os.getClass().getName();
      // Only file streams are synced to disk, and streams whose class name ends in
      // SocketOutputStream are left out.
      if( !sClassName.endsWith("SocketOutputStream") && os instanceof FileOutputStream ) {
        FileDescriptor fd = ((FileOutputStream)os).getFD();
        // An already-closed descriptor is not valid and would make sync throw.
        if( fd.valid() ) {
          fd.sync();
        }
      }
    } catch(IOException ex) {
      Logger.getLogger().error(ex);
    }
  }
    
  //----------------------------------------------------------------
  /**
   * copy the contents of a file to another file
   */
  public static void copy( File from, File to ) throws IOException
  {
    FileInputStream fin = null;
    FileOutputStream fout = null;
    try {
      fin = new FileInputStream( from );
      fout = new FileOutputStream( to );

      byte[] buffer = new byte[BUFFER_SIZE];
      int bytes_read = 0;
      while( (bytes_read = fin.read(buffer)) != -1 ) {
        fout.write( buffer, 0, bytes_read );
      }
    } finally {
      close(fin);
      close(fout);
    }
  }

  /**
   * copy the contents of an input stream to a file
   */
  public static void copy( InputStream fin, File to ) throws IOException
  {
    FileOutputStream fout = null;
    try {
      fout = new FileOutputStream( to );
      byte[] buffer = new byte[BUFFER_SIZE];
      int bytes_read = 0;
      while( (bytes_read = fin.read(buffer)) != -1 ) {
        fout.write( buffer, 0, bytes_read );
      }
    } finally {
      // Only the file stream is closed. The caller still owns fin.
      if( fout != null ) {
        fout.close();
      }
    }
  }

  //----------------------------------------------------------------
  /** 
   * write a string to the given file using the given encoding
   *
   * @param output_path the path of the destination file
   * @param contents    the contents of the file to write
   * @param encoding    the name of the encoding or null for default
   * @throws IOException if the file cannot be written to
   */
  public static void writeFile(String output_path,
                               String contents,
                               String encoding ) throws IOException
  {
    writeFile( new File( output_path ),
               UString.getBytes(contents,encoding) );
  }

  /** Write a byte[] to a File. */
  public static void writeFile( File file,
                                byte[] contents )
  throws IOException
  {
    FileOutputStream out = null;
    try {
      mkParentDirs( file );
      out = new FileOutputStream(file);
      out.write( contents );
    } finally {
      close(out);
    }
  }

  /**
   * write lines to the given file
   * @param path path of the destination file
   * @param lines contents of the file to write
   */
  public static void writeFile(String path, List<String> lines) throws IOException 
  {
    FileOutputStream fos = null;
    PrintWriter out = null;
    try {
      mkParentDirs (path);
      fos = new FileOutputStream(path);
      out = new PrintWriter(fos);
      for (String string : lines) {
        out.println(string);
      }
    } finally {
      close(out);
      close(fos);
    }
  }

  /** Write a String[] to a File. */
  private static void writeFile0( File file,
                                  String[] contents )
  throws IOException
  {
    writeFile0( file, contents, null );
  }

  //----------------------------------------------------------------
  /**
   * count the number of files in this directory
   */
  public static int countFiles( String path, final String suffix )
  {
    if( path == null ) {
      return( 0 );
    }

    File file = new File( path );

    String files[]       = file.list();

    path = file.getPath();
    if( !path.endsWith(File.separator) ) {
      path = path + File.separator;
    }

    if( files == null ) {
      return( 0 );
    }

    int count  = 0;
    int num_files = files.length;
    for( int i=0; i < num_files; i++ ) {
      String f = path + files[i];
      File f_file = new File( f );
      // A directory whose name matches the suffix is counted itself as well as recursed into.
      if( suffix == null || UString.endsWithIgnoreCase(files[i],suffix) ) {
        count += 1;
      }
      if( f_file.isDirectory() ) {
        count += countFiles( f, suffix );
      }
    }

    return( count );
  }


  /** get a list of files under the given file path.  A file in this
      list is only one with the given suffix ending **/
  public static String[] filesList( String path, final String suffix )
  {
    FilenameFilter filter = null;
    if( suffix != null ) {
      filter = new FilenameFilter() {
        @Override
        public boolean accept( File dir, String name ) {
          return UString.endsWithIgnoreCase(name,suffix);
        }
      };
    }
    return( filesList(path,filter) );
  }

  /** get a list of files under the given file path accepted by the specified filter
   * @param path root directory
   * @param filter  a filter to be applied to the scanned
   * @return an  string array of accepted files
  */
  public static String[] filesList( String path, FilenameFilter filter )
  {
    List<String> list = new ArrayList<String>();
    filesList0( path, filter, list );
    // An empty result is returned as null, never as an empty array.
    return( (list.size() > 0) ? UString.toStringArray( list ) : null );
  }

  /** Do the real work **/
  private static void filesList0( String path, 
                                  FilenameFilter filter,
                                  List<String> list )
  {
    if( path == null ) {
      return;
    }

    File file = new File( path );
    // list() returns null for non-directories and unreadable directories, which ends the
    // recursion.
    String files[]       = file.list();

    path = file.getPath();
    if( !path.endsWith(File.separator) ) {
      path = path + File.separator;
    }

    if( files == null ) {
      return;
    }

    int num_files = files.length;
    for( int i=0; i < num_files; i++ ) {
      String f = path + files[i];
      File f_file = new File( f );
      // Each name is tested against the listed directory, and directories are recursed into
      // whether or not the filter accepts them.
      if( filter == null || filter.accept(file,files[i]) ) {
        list.add( f );
      }
      if( f_file.isDirectory() ) {
        filesList0( f, filter, list );
      }
    }
  }

  /** 
   *  Make the parent directories of the passed filename if they do 
   *  not already exist
   */
  public static void mkParentDirs( String path )
  {
    mkParentDirs( new File(path) );
  }

  /** make parent directories of a file if necessary **/
  public static void mkParentDirs( File file )
  {
    File parent = file.getParentFile();
    // mkdirs failure is ignored here. The following open reports the problem instead.
    if( parent != null && !parent.exists() ) {
      parent.mkdirs();
    }
  }

  //----------------------------------------------------------------
  /** 
      Read a file into a byte buffer
  */
  public static byte[] toByteArray( File file ) throws IOException
  {
    DataInputStream dis = null;
 
    try {
      // a reported length of zero may still hide content, so read it chunk by chunk
      long longLength = file.length();
      if( longLength == 0 ) {
        return toByteArraySafely( file );
      }
      // A Java array cannot hold more than Integer.MAX_VALUE bytes.
      if( longLength > Integer.MAX_VALUE ) {
        throw new IOException( "File "+file.getAbsolutePath()
                               +" is too big to read into a byte array"
                               +" ("+longLength+')' );
      }

      int length = (int)longLength;
      byte[] buffer = new byte[length];
 
      // read all of the data upfront
      dis = new DataInputStream(new FileInputStream(file));
      // readFully throws EOFException if the file shrank after its length was taken.
      dis.readFully( buffer );

      return( buffer );
    } finally {
      close(dis);
    }
  }

  /** Read an arbitrarily length file into a byte buffer **/
  private static byte[] toByteArraySafely( File file )  throws IOException
  {
    FileInputStream fis = new FileInputStream( file );

    try {
      List<byte[]> buffers = new ArrayList<byte[]>();
      int count = 0;
      while(true) {
        byte[] buffer = new byte[2048];
        count = fis.read(buffer);
        // A short read is treated as end of data. This relies on FileInputStream filling the
        // 2048-byte buffer on every read until the end.
        if( count < buffer.length ) {
          // read all bytes: allocate proper size
          if( count == -1 ) {
            count = 0;
          }
          // The result holds all full chunks plus the last partial one. For example, 2 full chunks
          // and 100 bytes give 4196 bytes.
          byte[] result = new byte[2048*buffers.size()+count];
          final int length = buffers.size();
          for (int i=0; i<length; i++){
            System.arraycopy( buffers.get(i), 0, result, i*2048, 2048 );
          }
          System.arraycopy( buffer, 0, result, buffers.size()*2048, count );
          return result;
        }
        buffers.add( buffer );
      }
    } finally {
      close(fis);
    }
  }


  //----------------------------------------------------------------
  /** read a file one line at a time **/
  public static String readLine( File file, int line, String sEncoding )
    throws IOException
  {
    InputStream input = new FileInputStream(file);

    try {
      return readLine(input,line,sEncoding);
    } finally {
      close(input);
    }
  }

  /** read a line of text from the given input stream **/
  public static String readLine( InputStream input, int line, String sEncoding )
    throws IOException
  {
    BufferedReader bufReader = null; 

    try {
      bufReader = new BufferedReader(new InputStreamReader(input,sEncoding));

      String sLine = bufReader.readLine();
      // Line numbers are 1-based. A line past the end returns null, and line values of 1 or below
      // return the first line.
      for (int currLine = 1; sLine != null && currLine < line; currLine++) {
        sLine = bufReader.readLine();
      }
      return sLine;
    } finally {
      close(bufReader);
    }
  }

  /** Read a set of lines from a file */
  public static String[] readLines( InputStream input, int from, int to, String sEncoding)
    throws IOException
  {
    BufferedReader bufReader = null; 
    // from and to are 1-based and inclusive. Slots past the end of the input stay null.
    int num_lines = to - from + 1;
    String[] lines = new String[num_lines];
    try {
      bufReader = new BufferedReader(new InputStreamReader(input,sEncoding));
      // currLine is counted before use, so line 1 is stored at index 0 when from is 1.
      for (int currLine = 0; currLine < to;) {
      	currLine++;
        String line = bufReader.readLine();
        if (line == null){
        	break;  
        }
        if (currLine >= from ) {
          lines[currLine - from] = line;
        }
      }
      return lines;
    } finally {
      close(bufReader);
    }
  }


  /**
     Small wrapper for the Java File.lastModified() method that can
     handle file existence checks too.

     @return number of milliseconds since January 1, 1970 at which
     time the file was unmodified.  it will return -1 if the file does
     not exist
  */
  public static long lastModified( String path )
  {
    path = canonicalPath( path );
    if( !pathExists(path) ) {
      return( -1 );
    }
    return( new File(path).lastModified() );
  }


  /** Split a file into lines, keeping the line terminators of each line */
  public static String[] toLinesIncludingLT( File file )
    throws IOException
  {
    byte[] bytes = toByteArray( file );
    int num_bytes = bytes.length;
    List<String> list = new ArrayList<String>();

    int line_start = 0;
    int line_end   = 0;
    String line;

    for( int i=0; i < num_bytes; i++ ) {
      byte b= bytes[i];
      if( b == UIO.LINE_FEED || b == UIO.CARRIAGE_RETURN ) {
        // A CR LF pair is kept together as one terminator, and a lone CR or LF each ends a line on
        // its own.
        if( b == UIO.CARRIAGE_RETURN && i < num_bytes-1
            && bytes[i+1] == UIO.LINE_FEED ) {
          i += 1;
        }
        line_end   = i;
        // The terminator bytes are included, so joining the lines reproduces the file exactly.
        // Bytes are decoded with the platform charset.
        line = new String( bytes, line_start, (line_end-line_start+1) );
        list.add( line );
        line_start = i+1;
      }
    }

    // Trailing text with no terminator becomes the last line. Unlike toLines(String, boolean), no
    // empty line is added after a final terminator.
    if( line_start < bytes.length ) {
      list.add( new String( bytes,line_start,(bytes.length-line_start)) );
    }

    return( UString.toStringArray(list) );
  }

  /** Write the given lines to the destination file **/
  public static void writeFile( File file,
                                String[] lines )
    throws IOException
  {
    writeFile0( file, lines );
  }

  /** 
      Append a line of text to a file
      @param path  name of file
      @param line  line of text to append
  */
  public static void appendLine( String path, String line )
    throws IOException
  {
    PrintWriter out = null;

    try {
      out = UIO.getPrintWriterFor( path, true );
      out.println( line );
    } finally {
      UIO.close(out);
    }
  }

  /**
   * return an integer checksum for a file
   * @param file
   * @return an integer checksum for a file
   * NOTE: for correct and prompt results please user
   * IFileInfoService.getFileHash(File)
   */
  @Deprecated /*for correct and prompt results please user IFileInfoService.getFileHash(File)*/
  public static int fileHash( File file )
  {
    IFileInfoService service = ServiceUtil.getService(IFileInfoService.class, FileInfoServiceFactory.getFakeContext());
    return service.getFileHash(file);
  }

  /**
   * Hash of the contents of a file that is not (only) on the disk, e.g. a resource of a workspace;
   * the key of the version gives the file extension.
   */
  public static int fileHash( final IFileContentsProvider contents, final TimeModificationInfo timeInfo )
  {
    IFileInfoProvider info = new IFileInfoProvider() {
      @Override
      public InputStream getContents() throws Exception
      {
        return contents.getContents();
      }

      @Override
      public String getCharset() throws Exception
      {
        return contents.getCharset();
      }

      @Override
      public long getModificationTime()
      {
        return timeInfo.getModificationTime();
      }

      @Override
      public String getUniqueResourceId()
      {
        return timeInfo.getKey();
      }
    };
    return FileUtil.calculateFileAndLineHash( info, null, false, (timeInfo.getKey() == null) ? null : FileUtil.getExtension( timeInfo.getKey() ) ).getFileHash();
  }

  /**
   * return a PrintStream using the given filename.  If the given name
   * is UIO.STDOUT, then return System.out.  If it is UIO.STDERR, then
   * return System.err
   * @param path location to which content will be written
   * @return a PrintStream using the given filename.  If the given name
   *    is UIO.STDOUT, then return System.out.  If it is UIO.STDERR, then
   *    return System.err
   * @throws IOException 
   */
  public static PrintStream getPrintStreamFor( String path ) throws IOException
  {
    // A null path selects System.out.
    if( path == null ) {
      return( System.out );
    }
    if("stdout".equals(path)) {
      return( System.out );
    } else if("stderr".equals(path)) {
      return( System.err );
    }

    mkParentDirs( path );

    FileOutputStream fos = new FileOutputStream(path);
    return(new PrintStream(new BufferedOutputStream(fos)));
  }

  /**
   * Return a PrintWriter using the given filename.  If the given name
   * is UIO.STDOUT, then return System.out.  If it is UIO.STDERR, then
   * return System.err
   * @param path location to which content will be written
   * @return a PrintWriter using the given filename.  If the given name
   *    is UIO.STDOUT, then return System.out.  If it is UIO.STDERR, then
   *    return System.err
   * @throws IOException 
   */
  public static PrintWriter getPrintWriterFor(String path)
    throws IOException
  {
    return getPrintWriterFor(path, false);
  }
  
  /**
   * Return a PrintWriter using the given filename.  If the given name
   * is UIO.STDOUT, then return System.out.  If it is UIO.STDERR, then
   * return System.err.  With append set to false, this method is 
   * equivalent to getPrintWriterFor(String path)
   * @param path location to which content will be written
   * @param append append or not
   * @return a PrintWriter using the given filename.  If the given name
   *    is UIO.STDOUT, then return System.out.  If it is UIO.STDERR, then
   *    return System.err
   * @throws IOException 
   */
  public static PrintWriter getPrintWriterFor(String path, boolean append)
    throws IOException
  {
    // A null path is treated like "stdout".
    if (path == null || "stdout".equals(path))
    {
      // Closing this writer also closes System.out or System.err.
      return(new PrintWriter(System.out));
    }
    else if ("stderr".equals(path))
    {
      return(new PrintWriter(System.err));
    }

    mkParentDirs(path);

    FileOutputStream fos = new FileOutputStream(path, append);
    return(new PrintWriter(new BufferedOutputStream(fos)));
  }

  //----------------------------------------------------------------
  /** return a stream of a system resource if it exists **/
  public static InputStream getSystemResourceAsStream( String sPath )
  {
    URL url = getSystemResource( sPath );
    if( url == null ) {
      return( null );
    }
    try {
      return( url.openStream() );
    } catch (IOException ex) {
      Logger.getLogger().warn( ex );
      return( null );
    }
  }

  /** return a URL if it exists as a system resource **/
  public static URL getSystemResource( String sPath )
  {
    // The system class loader is tried first, then the loader that loaded UIO.
    URL url = ClassLoader.getSystemResource( sPath );
    if (null == url) {
      url = CLASSLOADER.getResource( sPath );
    }
    return (url);
  }

  /** read a file one line at a time using the default encoding **/
  public static String[] toLines( File file ) 
    throws IOException
  {
    return toLines( file, null );
  }

  /** read a file one line at a time **/
  public static String[] toLines( File file, String sEncoding )
    throws IOException
  {
    BufferedReader reader = null; 
    FileInputStream is= null;
    try {
      Reader rd = null;
      if (null == sEncoding) {
        rd = new FileReader(file);
      } else {
        is = new FileInputStream(file);
        rd = new InputStreamReader(is,sEncoding);
      }

      reader = new BufferedReader(rd);

      List<String> list = new ArrayList<String>();
      String line = null;

      while( (line=reader.readLine()) != null ) {
        list.add( line );
      }

      return( UString.toStringArray(list) );
    } finally {
      close(reader);
      close(is);
    }
  }

  /** 
      Return a File object corresponding to a path
  */
  public static File newFile(String path)
  {
    return new File(UString.unquote(path));
  }

  //----------------------------------------------------------------
  /**
   * return an absolute path for a file
   */
  public static String canonicalPath( File file )
  {
    // Falls back to the absolute path when the canonical one cannot be resolved.
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      // It is possible for a filename to be legal even though it cannot be
      // converted to a canonical path, such as a filename with an unmapped 
      // drive letter on Windows
      return file.getAbsolutePath();
    }
  }
  
  /** get the canonical absolute path for a file **/
  public static String canonicalPath( String path )
  {
    if( path == null )
      return( path );


    // The names "stdout" and "stderr" pass through unchanged and are not resolved as files.
    if( isStdoutOrStderr(path) ) {
      return( path );
    }

    path = UString.unquote(path);

    try {
      File file = new File( path );
      return file.getCanonicalPath();
    } catch( IOException e ) {
      // It is possible for a filename to be legal even though it cannot be
      // converted to a canonical path, such as a filename with an unmapped 
      // drive letter on Windows
      return absolutePath(path);
    }
  }


  /** get the absolute path for a file **/
  public static String absolutePath( String path )
  {
    if( path == null ) {
      return( path );
    }

    if( isStdoutOrStderr(path) ) {
      return( path );
    }

    path = UString.unquote(path);
    return( new File(path).getAbsolutePath() );
  }


  /** find offset between CWD and given path **/
  public static String relativePath( String path )
  {
    String cwd_path = canonicalPath( "." );
    path = canonicalPath( path );
    // Only paths strictly below the cwd, with a separator right after the cwd prefix, are made
    // relative. The +1 also strips the separator.
    if( path.startsWith(cwd_path) && path.length() > cwd_path.length()
        && path.charAt(cwd_path.length()) == File.separatorChar ) {
      // There is a side effect here due to the existence of symlinks.
      // For example, it is possible that what is seen as a CWD is not
      // the actual real path....
      //
      // If the cwd = /users/foo, and path = /users/foobar, then both
      // paths start with the same characters.
      //
      // Due to the possibility of a different view on the real path,
      // for backup files you may get some weird paths.
      return( path.substring(cwd_path.length()+1, path.length()) );
    }
    return( path );
  }

  /** return TRUE if the input file path is a command-line defined
      file path **/
  public static boolean isStdoutOrStderr( String path )
  {
    if( path == null ) {
      return false;
    }
    if( UIO.STDOUT.equals(path) || UIO.STDERR.equals(path) ) {
      return( true );
    }
    return( false );
  }

  /** Delete the given filename */
  public static void delete( String path )
  {
    File file = new File(path);
    if( !file.exists() ) {
      return;
    }
    if( !file.delete() ) {
      Logger.getLogger().warnTrace( "cannot delete "+path );
    }
  }

  /**
   * Recursively delete all files under the given directory,
   * and the directory itself.
   * @param dir Directory to delete.  If null, does nothing.
   * @return true if directory could be entirely deleted; false if there was a problem.
   */
  public static boolean rmdir( File dir ) 
  {
    if( dir == null ) {
      return( true );
    }
    
    if( !dir.exists() ) {
      return( true );
    }
    
    boolean succeed = true;
    
    String[] files = dir.list();
    if( files != null ) {
      String dirpath = dir.getAbsolutePath();
      int num_files = files.length;
      for( int i=0; i < num_files; i++ ) {
        String name = files[i];
        File file = new File( dirpath, name );
        // Directories are emptied depth-first because File.delete fails on a non-empty directory.
        if( file.isDirectory() ) {
          if( !rmdir( file ) ) {
            succeed = false;
          }
        } else {
          if( !file.delete() ) {
            Logger.getLogger().error( "Cannot delete: "+file );
            succeed = false;
          }
        }
      }
    }
    
    // The directory itself is removed last. Any failure below or here makes the result false, but
    // deletion continues.
    if( !dir.delete() ) {
      succeed = false;
    }
    
    return( succeed );
  }
  
  /**
   * Recursively mark all files under the given directory,
   * and the directory itself, for deletion on exit.
   * @param dir Directory to delete.  If null, does nothing.
   */
  public static void rmdirOnExit( File dir ) 
  {
    if( dir == null ) {
      return;
    }
    
    if( !dir.exists() ) {
      return;
    }
    
    String[] files = dir.list();
    if( files != null ) {
      String dirpath = dir.getAbsolutePath();
      int num_files = files.length;
      for( int i=0; i < num_files; i++ ) {
        String name = files[i];
        File file = new File( dirpath, name );
        // Children are registered after their parent, and deleteOnExit runs in reverse
        // registration order, so children are deleted before the parent at exit.
        if( file.isDirectory() ) {
          rmdirOnExit( file );
        }
        file.deleteOnExit();
      }
    }
    
    dir.deleteOnExit();
  }

  /**
   * check whether the given path exists on disk.
   * A bad path is either null or an empty string
   *
   * @return TRUE if file path is okay, FALSE otherwise
   */
  public static boolean pathExists( String path )
  {
    // A null or empty path counts as not existing.
    if( UString.isEmpty(path) ) {
      return( false );
    }
    // A file start with '.' might be a shell convention of "file is hidden",
    // but as far as the Java File.exists() method is concerned, his action
    // is valid...
    //
    return( new File(path).exists() );
  }

  /** 
      make directories if necessary.  this code is preferable over the
      JVM File.mkdirs() because you can tell if the directory
      actually exists or not 
  */
  public static File mkdirs( String path )
  {
    if( path == null ) {
      return( null );
    }

    File file = new File( path );
    if( file.isDirectory() ) {
      return( file );
    }

    // Returns null when the directory could not be created, which plain mkdirs() does not
    // distinguish from the directory already existing.
    if( !file.mkdirs() ) {
      return( null );
    }

    return( file );
  }

  /** Write a String[] to a File. */
  public static boolean writeFile( File file,
                                   String[] contents,
                                   String title )
    throws IOException
  {
    writeFile0( file, contents, title );
    return( true );
  }

  /** Write a String[] to a File. */
  private static void writeFile0( File file,
                                  String[] contents,
                                  String title )
    throws IOException
  {
    FileOutputStream fos = null;
    PrintWriter      out = null;

    try {
      mkParentDirs( file );
      fos = new FileOutputStream(file);
      out = new PrintWriter(fos);

      if( title != null ) {
        UString.underline( title, out );
        out.println();
      }

      int length = contents.length;
      for( int i = 0; i < length; i++ ) {
        String line = contents[i];
        // A null entry is written as an empty line.
        if( line != null ) {
          out.println( line );
        } else {
          out.println();
        }
      }
    } finally {
      // The writer is flushed before close so that buffered lines reach fos.
      if( out != null ) {
        out.flush();
      }
      close(out);
      close(fos);
    }
  }

  /**
   * Write a string to the given file.
   * @param file a file to writes this string to
   * @param contents string to write into file
   *
   */
  public static void writeStringToFile( File file,
                                        String contents )
  {
    mkParentDirs( file );
    BufferedWriter writer = null;
    try {
      // FileWriter uses the platform charset. Write failures are logged, not thrown.
      writer = new BufferedWriter( new FileWriter( file ) );
      writer.write( contents );
    } catch( IOException e ) {
      Logger.getLogger().error( e );
    } finally {
      close(writer);
    }
  }

  /** return a String By slurping an entire file into a string **/
  public static String readFileIntoString( String path )
  {
    return( readFileIntoString(new File(path)) );
  }

  /** return a String by slurping an entire file into a string **/
  public static String readFileIntoString( File file )
  {
    // Read failures are logged at debug level and return "", so an unreadable file looks the same
    // as an empty one.
    try {
      return( new String(toByteArray(file)) );
    } catch (IOException ex) {
      Logger.getLogger().debug(ex);
      return( "" );
    }
  }

  /// same as before but with encoding
  public static String readFileIntoString( File file, String enc )
  {
    try {
      return( new String(toByteArray(file),enc) );
    } catch (IOException ex) {
      Logger.getLogger().debug(ex);
      return( "" );
    }
  }

  /** return a StringBuffer by slurping an entire file into a string **/
  public static StringBuffer readFileIntoStringBuffer( String path )
  {
    return( new StringBuffer(readFileIntoString(path)) );
  }

  /** Read the contents of an InputStream into a byte array. **/
  public static byte[] toByteArray(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyInputStream(in, out);
    return out.toByteArray();
  }

  /** Break a chunk of text into lines **/
  public static String[] toLines( String content, boolean bIncludeNewline )
  {
    if( content == null ) {
      return( UString.NO_LINES );
    }

    List<String> list = new ArrayList<String>();
    int lineIndex = 0;
    int fileIndex = 0;

    char[] aLine       = null;
    int contentLength = content.length();

    // lineIndex is the length of the current line and fileIndex the offset where it starts, so
    // their sum is the read position.
    while( lineIndex + fileIndex < contentLength ) {
      int shift = 1;
      char c = content.charAt( lineIndex + fileIndex );
      // fast process of line break
      if( c =='\r' || c == '\n' ) {
        // A CR followed by LF counts as one two-character terminator. shift is set to 2 so the
        // cursor skips both characters.
        if( c == '\r' && lineIndex + fileIndex + 1 < contentLength 
            && content.charAt(lineIndex + fileIndex + 1) == '\n' )
          shift++;
        // The next line starts just after the terminator.
        fileIndex = insertNewLine( content, list, lineIndex, fileIndex, bIncludeNewline, shift );
        lineIndex = 0;
      } else {
        lineIndex++;
      }
    }

    // insert last line
    if( fileIndex < contentLength ) {
      aLine = new char[contentLength - fileIndex];
      content.getChars( fileIndex, contentLength, aLine, 0 );
      list.add( new String(aLine) );
    } else {
      list.add("");
    }

    return list.toArray(new String[list.size()]);
  }
  
  /** Break a chunk of text into lines, old implementation for tests 
   * @deprecated test method used for performance tests only */
  @Deprecated
  public static String[] toLinesOld( String content, boolean include_newline )
  {
    List<String> list = new ArrayList<String>();

    int i = 0;
    while( (content != null) && i < content.length() ) {
      // common newlines in java.io.PrintWriter.println(): \r\n, \n, \r
      int offset = 0;
      char c = content.charAt(i);

      if( c == '\r' && i+1 < content.length() && content.charAt(i+1) == '\n' ) {
        if( include_newline ) {
          offset = 2;
        }
        String str = content.substring( 0, i+offset );
        list.add( str );
        content = content.substring( i+2 );
        i = 0;
        continue;
      } else if( c == '\n' ) {
        if( include_newline ) {
          offset = 1;
        }
        String str = content.substring( 0, i+offset );
        list.add( str );
        content = content.substring( i+1 );
        i = 0;
        continue;
      } else if( c == '\r' ) {
        if( include_newline ) {
          offset = 1;
        }
        String str = content.substring( 0, i+offset );
        list.add( str );
        content = content.substring( i+1 );
        i = 0;
        continue;
      }
      i++;
    }

    if( content != null && content.length() > 0 ) {
      list.add( content );
    } else if( content != null ) {
      list.add("");
    }

       
    return( list.toArray(new String[list.size()]) );
  }

  private static int insertNewLine( String content, List list, int lineLength, int cursor, boolean bIncludeNewline, int shift )
  {
    // The copied length includes the terminator only when bIncludeNewline is set, but the returned
    // cursor always skips it.
    char[] aLine = new char[lineLength + ( bIncludeNewline ? shift : 0 ) ];
    content.getChars( cursor, cursor + lineLength + ( bIncludeNewline ? shift : 0 ), aLine, 0 );
    list.add( new String(aLine) );
    return cursor + lineLength + shift;
  }

  /** return an integer checksum for a range of characters found in a
      file.  The range of characters does not include carriage return
      information. 
  
      @param file input file to get a checksum from
      @param offset character offset into the file for the beginning of the region 
             to get a checksum
      @param length length of range to use for the checksum.

      @return 0 if range is not valid or cannot be read in for some reason
  */
  public static int rangeHash( File file,  int offset, int length )
  {
    if( file == null ) {
      return( 0 );
    }

    String sRange = null;
    try {
      sRange = StringUtil.removeCarriageReturnChar( readRange(file,offset,length) );
    } catch (IOException e) { 
      return( 0 );
    }
    
    // Carriage returns are removed before hashing, so CRLF and LF versions of the same text hash
    // the same.
    return( sRange.hashCode() );
  }

  /** Write an object to the passed file using the
      ObjectOutputStream over the stream provided by CompressedIO */
  public static void writeObject( String path,
                                  Serializable object )
  throws IOException
  {
    OutputStream os = null;
    ObjectOutputStream oos = null;
    try {
      mkParentDirs( path );
      os = CompressedIO.getOutputStream( path );
      oos = new ObjectOutputStream(os);
      oos.writeObject( object );
    } finally {
      // The object stream is closed before the underlying stream, so any data still buffered
      // in oos is written to os first.
      close(oos);
      close(os);
    }
  }

  /**
   * read a range of characters from a file
   * @param file file being read
   * @param offset number of characters to skip before reading
   * @param length number of characters to read
   * @return the characters of the range
   **/ 
  private static String readRange( File file,
                                   int offset,
                                   int length )
    throws IOException
  {
    BufferedReader bufReader       = null;
    
    try {
      bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

      char[] aBuffer = new char[length];
      // Offset and length are measured in characters decoded with the platform charset, not bytes.
      // A short skip or read raises IOException, which rangeHash turns into 0.
      if ( bufReader.skip(offset) < offset ) {
        throw new IOException( "Invalid length - not enough bytes" );
      }
      if ( bufReader.read(aBuffer,0,length) != length) {
        throw new IOException( "Invalid length - no such range in file" );
      }

      String sString = new String( aBuffer );
      return( sString );
    } finally {
      close(bufReader);
    }
  }
  
  /** List files of a directory sorted case-insensitively by path **/
  public static File[] listFilesSorted( File dir )
  {
    File[] files = dir.listFiles();
    if( files != null ) {
      Arrays.sort( files, new ListFilesComparator() );
    }
    return( files );
  }
  


  /**
   * The LFInputStream converts line terminators of an input stream
   * into LF.
   * 
   * The [rules of conversion] are the following:
   * <pre>
   * 1. if CR is not followed by LF it is passed as LF
   * 2. if CR is followed by LF it is joined into LF
   * 3. if more than one CR goes before LF they will be reduced to one LF.
   *    and all CR will be ignored/removed
   * </pre>
   * 
   * @return newly created LFInputStream
   */
  public static InputStream toLFInputStream( InputStream source ) {
      return new LFInputStream( source );
  }
  
  /**
   * Filter stream that rewrites every CR to LF: a CR run directly followed by LF collapses to a
   * single LF, any other CR becomes LF. Bytes read past the CR run are queued in _pendingBytes and
   * served before the wrapped stream.
   */
  private static final class LFInputStream extends FilterInputStream
  {
    private boolean _bHasPendingBytes = false;
    private LinkedList<Integer> _pendingBytes = null;

    private final static int CR = 13;
    private final static int LF = 10;

    LFInputStream( InputStream in ) 
    {
        super(in);
        _pendingBytes = new LinkedList<Integer>();
    }

    private int internalRead() throws IOException {
        if( _bHasPendingBytes ) {
            Integer first = _pendingBytes.removeFirst();
            _bHasPendingBytes = _pendingBytes.size() > 0;
            return first.intValue();
        } else {
            return super.read();
        }
    }
    
    /**
     * See the general contract of the read method of InputStream.
     */
    @Override
    public int read() throws IOException {
      int i = internalRead();
      
      if (i != CR) {
        return i;
      }

      // The whole CR run is kept so it can be replayed when no LF follows it.
      LinkedList<Integer> readSequence = new LinkedList<Integer>();
      
      do {
        readSequence.add(i);
        i = internalRead();
      } while (i == CR);

      // Any number of CRs followed by LF yields one LF, e.g. CR CR LF reads as a single LF.
      if(i == LF) {
          int iCRs = readSequence.size();
          if( iCRs > 1 ) {
              Logger.getLogger().info("Shrinking "+iCRs+"<CR>s folowed by a <LF>");
          }
        return LF; // "\r\n" ==> "\n"
      }
      
      // The byte that ended the run is kept too, unless it is end-of-stream, so it is not lost.
      if( i >= 0 ) {
          readSequence.add(i);
      }

      // return buffered blanks
      while( readSequence.size() > 0 ) {
          // Removing from the tail and adding at the head keeps the original order in the queue,
          // with each CR turned into LF. For example CR 'a' is replayed as LF then 'a'.
          Integer pending = readSequence.removeLast();
          int toStore = pending.intValue();
          if(toStore == CR ) {
              toStore = LF;
          }
          _pendingBytes.addFirst( toStore );
          _bHasPendingBytes = true;
      }

      // The first replayed byte is returned now and the rest stay pending.
      return internalRead();
    }

    /**
     * See the general contract of the read method of InputStream.
     */
    @Override
    public int read(byte[] b, int off, int maxToRead) throws IOException {
      if (maxToRead <= 0) {
        return 0;
      }
      int totalRead = 0;

      // The loop is bounded by the array length as well as maxToRead, so fewer than maxToRead
      // bytes may be filled when off + maxToRead exceeds b.length.
      for (int i = off, arrayLength = b.length; i < arrayLength; i++) {
        int read = read();
        if (read < 0) {
          break;
        }

        b[i] = NumberUtil.truncToByte(read);

        // The count is recomputed from the index, so after three bytes starting at off 5 it is 3.
        totalRead = i - off + 1;

        if (totalRead >= maxToRead) {
          break;
        }
      }

      // Reaching end-of-stream before any byte was stored returns -1, matching the InputStream
      // contract.
      if (totalRead == 0) {
        totalRead = -1;
      }

      return totalRead;
    }
    
    /**
     * See the general contract of the skip method of InputStream.
     */
    @Override
    public long skip(long n) throws IOException {
      // Skipping goes through read() so that CR handling and pending bytes stay consistent. It
      // returns the number of bytes consumed after conversion.
      int i = 0;
      for (; i < n; i++) {
        if (read() < 0) {
          break;
        }
      }
      return i;
    }

    /**
     * See the general contract of the markSupported method of InputStream.
     */
    @Override
    public boolean markSupported() {
      // Mark and reset are refused because the pending queue could not be rewound.
      return false;
    }
    
    // available() method is not compatible with CR LF streams
    @Override
    public int available() throws IOException {
        // prepare default avaiable size from underlying stream
        int available = super.available();

        // When the wrapped stream is drained, the queued bytes are the only ones left to read.
        if( available <= 0 && _bHasPendingBytes ) {
            return _pendingBytes.size();
        } else if( available <= 1 ) {
            // it's impossible to better estimate since pending sequence can be 2 or more bytes
            return available;
        }

        // Halving is a conservative estimate, since a CR LF pair turns two source bytes into one.
        return available / 2;
    }
  }

  /** 
   *   pipe input into output
   *   @param in      input stream to read from
   *   @param out     outstream to write to
   *   @return        number of bytes written
   **/
  public static int pipe( InputStream in,
                          OutputStream out )
  {
    return( PipeThread.pipe( in, out, null, -1 ) );
  }

  /** 
   *   pipe input into output
   *   @param in                 input stream to read from
   *   @param out                out stream to write to
   *   @param num_bytes_to_pipe  number of bytes to pipe
   **/
  public static int pipe( InputStream in,
                          OutputStream out,
                          int num_bytes_to_pipe )
  {
    return( PipeThread.pipe( in, out, null, num_bytes_to_pipe ) );
  }

  /** move a directory to another name **/
  public static boolean mvdir( String from_path,
                               String to_path,
                               String suffix )
  {
    if( from_path == null || to_path == null ) {
      return( false );
    }

    File from = new File(from_path);
    File to   = new File(to_path);

    if( from.equals(to) ) {
      return( true );
    }

    mkParentDirs( to_path );

    String files[] = from.list();

    from_path = from.getPath();
    if( !from_path.endsWith(File.separator) ) {
      from_path = from_path + File.separator;
    }
    if( !to_path.endsWith(File.separator) ) {
      to_path = to_path + File.separator;
    }

    // A source that is not a directory or cannot be listed is treated as success with nothing
    // moved.
    if( files == null ) {
      return( true );
    }

    int num_files = files.length;
    boolean succeed = true;

    // The target directory is created even when no entry matches the suffix.
    mkdirs( to_path );

    for( int i=0; i < num_files; i++ ) {
      String f = from_path + files[i];
      String t = to_path   + files[i];

      File f_file = new File( f );

      // Matching entries, including whole directories, are renamed in one step. Non-matching
      // directories are descended into, and non-matching files stay where they are.
      if( suffix == null || UString.endsWithIgnoreCase(files[i],suffix) ) {
        mkParentDirs( t );
        if( !f_file.renameTo(new File(t)) ) {
          succeed = false;
        }
      } else if( f_file.isDirectory() ) {
        if( !mvdir(f,t,suffix) ) {
          succeed = false;
        }
      }
    }

    return succeed;
  }

    /**
     * Copies the given InputStream to the given OutputStream.  Both streams
     * are closed afterwards.
     *
     * @param in Stream to read data from.  This stream will be closed.
     * @param out Destination to write data to.  This stream will be closed.
     * @throws IOException if something goes wrong reading from in or writing to out
     */
    public static void copyInputStream( InputStream in, OutputStream out ) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int len = 0;

            // Reading continues while read returns 0 or more, and stops only at -1.
            while( (len = in.read(buffer)) >= 0 ) {
                out.write(buffer, 0, len);
            }
        } finally {
            close(in);
            close(out);
        }
    }

  /** Convenience method to delete an array of files */
  public static void delete( File[] files ) {
    for (File file : files) {
      // Failures are ignored, and a null array throws NullPointerException.
      file.delete();
    }
  }
  
  /**
   * Create a new OutputStreamWriter with a FileOutputStream. If the given
   * encoding is not supported and failOnUnsupportedEncoding is set  to
   * <code>false</code> the platforms default encoding will be used and no
   * Exception is thrown.
   *
   * @param file                        The file get a Writer for.
   *
   * @param encoding                    The encoding which should be used for
   * the Writer.
   *
   * @param failOnUnsupportedEncoding   If <code>true</code> the
   * UnsupportedEncodingException gets rethrown, if <code>false</code> the
   * platforms default encoding gets used.
   *
   * @return                            A new OutputStreamWriter with a
   * FileOutputStream of the given file. The Writer is set to use the
   * platforms encoding (fallback).
   */
  public static OutputStreamWriter newOutputStreamWriter( File file,
                                                          String encoding,
                                                          boolean failOnUnsupportedEncoding)
    throws IOException
  {
    FileOutputStream os = new FileOutputStream( file );
    // If the encoding is rejected, the already-opened stream is closed before rethrowing, or
    // reused with the default charset.
    try {
      return new OutputStreamWriter( os, encoding );
    } catch ( UnsupportedEncodingException oops ) {
      if ( failOnUnsupportedEncoding ) {
        os.close();
        throw oops;
      }
      return new OutputStreamWriter( os );
    }
  }
  
  /**
   * Create a new InputStreamReader with a FileInputStream. If the given
   * encoding is not supported and failOnUnsupportedEncoding is set  to
   * <code>false</code> the platforms default encoding will be used and no
   * Exception is thrown.
   *
   * @param file                        The file get a Reader for.
   *
   * @param encoding                    The encoding which should be used for
   * the Reader.
   *
   * @param failOnUnsupportedEncoding   If <code>true</code> the
   * UnsupportedEncodingException gets rethrown, if <code>false</code> the
   * platforms default encoding gets used.
   *
   * @return                            A new InputStreamReader with a
   * FileInputStream of the given file. The Reader is set to use the
   * platforms encoding (fallback).
   */
  public static InputStreamReader newInputStreamReader( File file,
                                                        String encoding,
                                                        boolean failOnUnsupportedEncoding)
    throws IOException
  {
    FileInputStream is = new FileInputStream( file );
    // Same rule as newOutputStreamWriter: close and rethrow, or fall back to the default charset
    // on the same stream.
    try {
      return new InputStreamReader( is, encoding );
    } catch ( UnsupportedEncodingException oops ) {
      if ( failOnUnsupportedEncoding ) {
        is.close();
        throw oops;
      }
      return new InputStreamReader( is );
    }
  }


    /**
     * Return true if possibleAncestor is an ancestor directory of possibleChild, or if they are the same directory
     * @param possibleAncestor
     * @param possibleChild
     */
    public static boolean isAncestor( File possibleAncestor, File possibleChild ) throws IOException {
        File canonicalAncestor = possibleAncestor.getCanonicalFile();
        File canonicalChild = possibleChild.getCanonicalFile();

        // This walks up the child's canonical parents, so a directory counts as its own ancestor.
        do {
            if( canonicalAncestor.equals(canonicalChild) ) {
                return true;
            }

            canonicalChild = canonicalChild.getParentFile();
        } while( canonicalChild != null );

        return false;
    }

    /**
     * Returns the relative path from parent to child, using "/" as a path segment delimiter.
     * Returns null if parent and child are not related.
     * If parent and child are the same directory, returns "".
     *
     * @param possibleAncestor
     * @param possibleChild
     * @return
     */
    public static String relativePath( File possibleAncestor, File possibleChild ) throws IOException {
        File canonicalAncestor = possibleAncestor.getCanonicalFile();
        File canonicalChild = possibleChild.getCanonicalFile();

        List<String> segments = new ArrayList<String>();

        // Names are collected from child upward and reversed at the end. For example, /a and
        // /a/b/c give "b/c".
        do {
            if( canonicalAncestor.equals(canonicalChild) ) {
                Collections.reverse(segments);
                String[] segmentsArray = segments.toArray(new String[segments.size()]);
                return StringUtil.join("/", segmentsArray);
            }

            segments.add(canonicalChild.getName());
            canonicalChild = canonicalChild.getParentFile();
        } while( canonicalChild != null );

        return null;
    }
}
