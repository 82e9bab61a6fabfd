package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.encoding.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class provides facilities for endpoint zip file reading and writing. It
 * supports these zip formats: stored, deflate format extension of gzip
 */
public class ZipFileReaderWriter {

  /**
   * Entry contents keyed by entry name; both maps use the same key, and uncompress replaces the
   * contents of a name that repeats.
   */
  private final Map<String, StringBuffer> _files;
  /**
   * Character count of each buffered entry, stored as a decimal string and parsed back by getSize.
   */
  private final Map<String, String> _sizes;
  /**
   * Buffer chosen by setCurrentFile that readLine walks; null until then, or when the chosen name
   * has no entry.
   */
  private StringBuffer _currentStringBuffer;
  private int _currentIndex = 0;
  /**
   * Position saved by mark and restored by reset; it counts characters, not lines.
   */
  private int _aMark = 0;
  /**
   * Running total of bytes for visual reports; each uncompress, extract and compress starts it
   * from zero.
   */
  private int _totalBytes = 0;
  /** Pause in milli-seconds before each zip entry is processed, zero means never */
  private long _sleepPeriod = 0;
  /**
   * When set, backslashes in entry names and lookup keys become '/', so keys and lookups must be
   * read with the same setting.
   */
  private boolean _bLinuxStylePathConversion = false;

  private final static String WIN_FILE_SEPARATOR = "\\"; //$NON-NLS-1$
  private final static String LINUX_FILE_SEPARATOR = "/"; //$NON-NLS-1$
  private final static String DOUBLE_WIN_WILE_SEPARATOR = "\\\\"; //$NON-NLS-1$
  private final static String LINE_SEPERATOR = System.getProperty("line.separator"); //$NON-NLS-1$

  /**
   * Default constructor: just initializes everything
   */
  public ZipFileReaderWriter() {
    _bLinuxStylePathConversion = false;
    _currentStringBuffer = null;
    _files = new HashMap<String, StringBuffer>();
    _sizes = new HashMap<String, String>();
  }

  /**
   * Method forceLinuxStylePathConversion.
   * 
   * @param bForceConversion boolean
   */
  public void forceLinuxStylePathConversion(boolean bForceConversion) {
    _bLinuxStylePathConversion = bForceConversion;
  }

  /**
   * Method setSleepPeriod.
   * 
   * @param period long
   */
  public void setSleepPeriod(long period) {
    _sleepPeriod = period;
  }

  /**
   * Selects an entry by name and rewinds the read position to 0; an unknown name makes readLine
   * return null.
   */
  public void setCurrentFile(String name) {
    //
    // New focus on an entry of the uncompressed ZIP file. The reading of the entry is now positioned
    // at its beginning.
    //  
    getFileContents(name);
  }

  /**
   * Method hasEntry.
   * 
   * @param name String
   * @return boolean
   */
  public boolean hasEntry(String name) {
    return _files.containsKey(removeDoubleBackslashes(name));
  }

  /**
   * Method getSize.
   * 
   * @param name String
   * @return long
   */
  public long getSize(String name) {
    long len = 0;
    // The null check reads the raw name, but the parse below reads the normalized name, so a name
    // that only matches after normalization returns 0.
    if ((name != null) && _sizes.get(name) != null) {
      try {
        len = Long.parseLong(_sizes.get(removeDoubleBackslashes(name)));
      }
      catch (NumberFormatException exc) {
        Logger.getLogger().error(exc);
        len = 0;
      } 
    }
    return len;
  }

  /**
   * Returns a line (either of consecutive character ended with a '\n', or possibly the last line
   * with no line termination at the end of the input stream.
   */
  public String readLine() {
    if (_currentStringBuffer == null) {
      return null;
    }
    int bufLen = _currentStringBuffer.length();
    if (_currentIndex >= bufLen) {
      return null;
    }
    char c = 0;
    int oldIdx = _currentIndex;
    do {
      c = _currentStringBuffer.charAt(_currentIndex);
      _currentIndex++;
    }
    while (c != '\n' && _currentIndex < bufLen);
    // For "ab\r\n" starting at 0, the scan ends at 4 and endIndex is 3, then 2 after the '\r'
    // check, so the result is "ab".
    int endIndex = (_currentIndex - 1);
    if (endIndex > oldIdx && _currentStringBuffer.charAt(_currentIndex - 2) == '\r') {
      endIndex -= 1;
    }
    return (_currentStringBuffer.substring(oldIdx, endIndex));
  }

  /**
   * The argument is ignored; only the current index is saved.
   */
  public void mark(int mark) {
    _aMark = _currentIndex;
  }

  public void reset() {
    _currentIndex = _aMark;
  }

  /**
   * Uncompresses each entry of the given stream into a separate buffer.
   */
  public void uncompress(File zipFile) throws IOException {
    uncompress(zipFile, false);
  }

  /**
   * Reads every entry as text in the native encoding and buffers it in memory. Line endings become
   * the platform separator, so stored sizes count characters after that rewrite, not bytes in the
   * archive.
   */
  public void uncompress(File zipFile, boolean bVisual) throws IOException {
    if (zipFile == null) {
      return;
    }
    _totalBytes = 0;
    ZipInputStream zis = null;
    BufferedReader in = null;
    try {
      zis = new ZipInputStream(new FileInputStream(zipFile));
      in = new BufferedReader(new InputStreamReader(zis, EncodingUtil.getNativeEncoding()), 65536);
      String sName = null;
      StringBuffer sb = null;
      ZipEntry entry = null;
      String line = null;
      while ((entry = zis.getNextEntry()) != null) {
        sName = entry.getName();
        if (_bLinuxStylePathConversion) {
          sName = convertSeparator(sName);
        }
        sb = new StringBuffer();
        // Text the reader buffered past an entry boundary would be lost, but the entry stream
        // reports end of data at each boundary, so no line crosses entries.
        while ((line = in.readLine()) != null) {
          sb.append(line).append(LINE_SEPERATOR);
        }
        _files.put(sName, sb);
        _sizes.put(sName, String.valueOf(sb.length()));
        if (bVisual) {
          _totalBytes += sb.length();
          printInfo(entry, sb.length());
        }
      }
    }
    finally {
      commonFinally(zis, in);
    }
  }

  /**
   * Each close is tried on its own so that a failure closing one stream still lets the other
   * close; errors are logged, not thrown.
   */
  private static void commonFinally(ZipInputStream zis, BufferedReader in) {
    try {
      if (zis != null) {
        zis.close();
      }
    }
    catch (IOException exc) {
      Logger.getLogger().error(exc);
    }
    try {
      if (in != null) {
        in.close();
      }
    }
    catch (IOException exc) {
      Logger.getLogger().error(exc);
    }
  }

  /**
   * Method names.
   * 
   * @return Set<String>
   */
  public Set<String> names() {
    // A live view of the map's keys, so later uncompress calls change it.
    return _files.keySet();
  }

  /**
   * Method extractAllTo.
   * 
   * @param zipStream InputStream
   * @param sRootDir String
   * @throws IOException
   */
  public void extractAllTo(InputStream zipStream, String sRootDir) throws IOException {
    extract(zipStream, null, sRootDir, false);
  }

  /**
   * Method extractAllTo.
   * 
   * @param zipFile File
   * @param rootDir String
   * @throws IOException
   */
  public void extractAllTo(File zipFile, String rootDir) throws IOException {
    extract(zipFile, null, rootDir, false);
  }

  public void extractAll(File zipFile) throws IOException {
    extract(zipFile, null, false);
  }

  public void extractAll(File zipFile, boolean bVisual) throws IOException {
    extract(zipFile, null, bVisual);
  }

  public void extract(File zipFile, String[] file) throws IOException {
    extract(zipFile, file, false);
  }

  public void extract(File zipFile, String[] file, boolean bVisual) throws IOException {
    extract(zipFile, file, null, bVisual);
  }

  /**
   * Method extract.
   * 
   * @param zipFile File
   * @param aFileNames String[]
   * @param sRootDir String
   * @param bVisual boolean
   * @throws IOException
   */
  public void extract(File zipFile, String[] aFileNames, String sRootDir, boolean bVisual)
    throws IOException {
    if (zipFile == null) {
      return;
    }
    extract(new java.io.FileInputStream(zipFile), aFileNames, sRootDir, bVisual);
  }

  /**
   * Extracts files contents from stream into the corresponding files on disk.
   * 
   * @param stream Zip input stream.
   * @param aFileNames Name of the files inside the zip stream to extract. Pass null to extract
   *        all entries in the stream.
   * @param sRootDir Directory where the files will be extracted.
   * @param bVisual Print report information about the extracted files in the console.
   * @throws IOException Unable to read the stream or write the files.
   */
  public void extract(InputStream stream, String[] aFileNames, String sRootDir, boolean bVisual)
    throws IOException {
    if (stream == null) {
      return;
    }
    String aFileName;
    _totalBytes = 0;
    boolean extractAll = false;
    List<String> fileNamesList = null;
    if (aFileNames != null) {
      fileNamesList = new ArrayList<String>();
      for (String fileNames : aFileNames) {
        aFileName = fileNames;
        fileNamesList.add(aFileName);
      }
    }
    else {
      extractAll = true;
    }
    ZipInputStream zis = null;
    BufferedReader in = null;
    FileOutputStream out = null;
    try {
      zis = new ZipInputStream(stream);
      in = new BufferedReader(new InputStreamReader(zis, EncodingUtil.getNativeEncoding()), 65536);
      String sName = null;
      int count = 0;
      ZipEntry entry = null;
      File tmp = null;

      while ((entry = zis.getNextEntry()) != null) {
        doSleep();
        sName = entry.getName();
        if (_bLinuxStylePathConversion) {
          sName = convertSeparator(sName);
        }
        // fileNamesList is non-null whenever extractAll is false, so contains cannot throw here.
        if ((sName != null) && (extractAll || fileNamesList.contains(sName))) {
          tmp = new File((sRootDir != null) ? (sRootDir + File.separator + sName) : sName);
          // With no root, the base is "", which resolves to the working directory; entries must
          // stay under it.
          File baseDir = new File((sRootDir != null) ? (sRootDir + File.separator) : ""); //$NON-NLS-1$
          // Rejects names such as "../x" whose canonical path leaves the base directory, before
          // any file is created.
          if (!isWithin(baseDir, tmp)) {
            throw new IOException("Zip entry is outside of the target directory: " + sName); //$NON-NLS-1$
          }
          if (entry.isDirectory()) {
            tmp.mkdirs();
            continue;
          }
          if (!tmp.exists()) {
            // mkdirs followed by delete creates the parent directories and then removes the leaf,
            // which was just made as a directory, so it can be opened as a file.
            tmp.mkdirs();
            tmp.delete();
          }
          out = new FileOutputStream(tmp);
          count = 0;
          byte[] buff = new byte[128];
          int len = 0;
          // The read returns -1 at the end of this entry only, and 0 bytes can only come from a
          // zero-length request, so the loop ends once per entry.
          while ((len = zis.read(buff, 0, buff.length)) > -1) {
            out.write(buff, 0, len);
            count += len;
          }
          out.close();
          tmp.setLastModified(entry.getTime());
          if (bVisual) {
            _totalBytes += count;
            printInfo(entry, count);
          }
        }
      }
    }
    finally {
      commonFinally(zis, in);
      try {
        if (out != null) {
          out.close();
        }
      }
      catch (IOException exc) {
        Logger.getLogger().error(exc);
      }
    }
  }

  /**
   * A trailing separator is added so that "/a/bc" is not treated as inside "/a/b". A target equal
   * to the base directory also counts as within it.
   */
  private static boolean isWithin(File baseDir, File target) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
  }

  private static String convertSeparator(String sPath) {
    if (sPath == null) {
      return sPath;
    }
    int idx = -1;
    // Rescans from the start after each replacement; every backslash is replaced.
    while ((idx = sPath.indexOf(WIN_FILE_SEPARATOR)) >= 0) {
      sPath = sPath.substring(0, idx) + LINUX_FILE_SEPARATOR + sPath.substring(idx + 1);
    }
    return sPath;
  }

  /**
   * Method compress.
   * 
   * @param zipFile File
   * @param aFile File[]
   * @param asName String[]
   * @return boolean
   * @throws IOException
   */
  public boolean compress(File zipFile, File[] aFile, String[] asName) throws IOException {
    return compress(zipFile, aFile, asName, false);
  }

  /**
   * Method compress.
   * 
   * @param zipFile File
   * @param aFile File[]
   * @param asName String[]
   * @param bVisual boolean
   * @return boolean
   * @throws IOException
   */
  public boolean compress(File zipFile, File[] aFile, String[] asName, boolean bVisual)
    throws IOException {
    return compress(new FileOutputStream(zipFile), aFile, asName, bVisual);
  }

  /**
   * Method compress.
   * 
   * @param outStream OutputStream
   * @param aFile File[]
   * @param asName String[]
   * @return boolean
   * @throws IOException
   */
  public boolean compress(OutputStream outStream, File[] aFile, String[] asName) throws IOException {
    return compress(outStream, aFile, asName, false);
  }

  /**
   * Method compress.
   * 
   * @param zipFile File
   * @param aFile File[]
   * @param aaExcludes File[][]
   * @param asName String[]
   * @param bVisual boolean
   * @return boolean
   * @throws IOException
   */
  public boolean compress(File zipFile, File[] aFile, File[][] aaExcludes, String[] asName,
    boolean bVisual) throws IOException {
    return compress(new FileOutputStream(zipFile), aFile, aaExcludes, asName, bVisual);
  }

  /**
   * Method compress.
   * 
   * @param outStream OutputStream
   * @param aFile File[]
   * @param asName String[]
   * @param bVisual boolean
   * @return boolean
   * @throws IOException
   */
  public boolean compress(OutputStream outStream, File[] aFile, String[] asName, boolean bVisual)
    throws IOException {
    return compress(outStream, aFile, null, asName, bVisual);
  }

  /**
   * Method compress.
   * 
   * @param outStream OutputStream
   * @param aFile File[]
   * @param aaExcludes File[][]
   * @param asName String[]
   * @param bVisual boolean
   * @return boolean
   * @throws IOException
   */
  public boolean compress(OutputStream outStream, File[] aFile, File[][] aaExcludes,
    String[] asName, boolean bVisual) throws IOException {
    boolean bRes = true;
    _totalBytes = 0;
    ZipOutputStream out = null;
    try {
      out = new ZipOutputStream(outStream);
      out.setMethod(ZipOutputStream.DEFLATED);

      List<File> filesList = null;
      List<String> fileNamesList = null;
      File file = null;
      int i = 0;
      // i is compared to both array lengths, so the arrays may differ in size without an index
      // error.
      for (; i < aFile.length && i < asName.length; i++) {
        if (aFile[i] != null) {
          file = aFile[i].getCanonicalFile();
          if (file.isDirectory()) {
            filesList = new ArrayList<File>();
            fileNamesList = new ArrayList<String>();
            List<File> excludes = new ArrayList<File>();
            if (aaExcludes != null && aaExcludes.length > i && aaExcludes[i] != null) {
              for (File exclude : aaExcludes[i]) {
                excludes.add(exclude.getCanonicalFile());
              }
            }
            createFileStructure(fileNamesList, filesList, file, excludes, asName[i]);
            int size = filesList.size();
            for (int j = 0; j < size; j++) {
              storeEntry(out, filesList.get(j), fileNamesList.get(j), bVisual);
            }
          }
          else {
            storeEntry(out, file, asName[i], bVisual);
          }
        }
      }
    }
    catch (ZipException exc) {
      Logger.getLogger().error(exc);
      if (bVisual) {
        Logger.getLogger().debug("WARNING: " + exc.getMessage()); //$NON-NLS-1$
      }
      bRes = false;
    }
    finally {
      if (out != null) {
        try {
          // Flushes before closing, and the close still runs if the flush throws.
          out.flush();
        }
        finally {
          IOUtils.close(out);
        }
      }
    }
    return bRes;
  }

  private StringBuffer getFileContents(String name) {
    _currentStringBuffer = _files.get(removeDoubleBackslashes(name));
    _currentIndex = 0;
    return _currentStringBuffer;
  }

  /**
   * Method createFileStructure.
   * 
   * @param fileNamesList List<String>
   * @param filesList List<File>
   * @param dir File
   * @param excludes List<File>
   * @param entryPrefix String
   * @throws IOException
   */
  private void createFileStructure(List<String> fileNamesList, List<File> filesList, File dir,
    List<File> excludes, String entryPrefix) throws IOException {
    String[] fileList = dir.list();
    File file = null;
    if (fileList == null) {
      return;
    }
    String fn = null;
    for (String element : fileList) {
      // Entry names use the platform separator; storeEntry builds each name through
      // removeDoubleBackslashes, which changes them to '/' only when conversion is forced.
      file = new File(dir + File.separator + element); //$NON-NLS-1$
      fn = entryPrefix + File.separator + file.getName();
      // test excludes list
      if (!(UCollection.isNonEmpty(excludes) && excludes.contains(file.getCanonicalFile()))) {
        if (file.isDirectory()) {
          createFileStructure(fileNamesList, filesList, file, excludes, fn);
        }
        else {
          fileNamesList.add(fn);
          filesList.add(file);
        }
      }
    }
  }

  /**
   * Method storeEntry.
   * 
   * @param out ZipOutputStream
   * @param f File
   * @param fn String
   * @param bVisual boolean
   * @throws IOException
   */
  private void storeEntry(ZipOutputStream out, File f, String fn, boolean bVisual)
    throws IOException {
    doSleep();
    ZipEntry entry = new ZipEntry(removeDoubleBackslashes(fn));
    // Size is taken from the file before copying, so the reported total can differ if the file
    // changes during the copy.
    entry.setSize(f.length());
    entry.setTime(f.lastModified());
    if (bVisual) {
      _totalBytes += entry.getSize();
      printInfo(entry, entry.getSize());
    }
    out.putNextEntry(entry);
    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(f));
      byte[] buf = new byte[16384];
      int nRead = 0;
      do {
        nRead = is.read(buf);
        if (nRead > 0) {
          out.write(buf, 0, nRead);
        }
      }
      while (nRead > 0);
    }
    catch (IOException exc) {
      Logger.getLogger().error(exc);
      throw exc;
    }
    finally {
      if (is != null) {
        try {
          is.close();
          is = null;
        }
        catch (IOException exc) {
          Logger.getLogger().error(exc);
        }
      }
    }
  }

  /**
   * Method date.
   * 
   * @param timeArg long
   * @return String
   */
  private static String date(long timeArg) {
    SimpleDateFormat formatter = new SimpleDateFormat(" MMM dd HH:mm "); //$NON-NLS-1$
    return formatter.format(new Date(timeArg));
  }

  /**
   * Method removeDoubleBackslashes.
   * 
   * @param sName String
   * @return String
   */
  private String removeDoubleBackslashes(String sName) {
    if (sName != null) {
      int idx = -1;
      while ((idx = sName.indexOf(DOUBLE_WIN_WILE_SEPARATOR)) != -1) {
        // Collapses each "\\" to a single backslash, for example "a\\\\b" becomes "a\\b"; then it
        // converts separators when forced. Null maps to "".
        sName = sName.substring(0, idx) + sName.substring(idx + 1);
      }
      if (_bLinuxStylePathConversion) {
        sName = convertSeparator(sName);
      }
    }
    else {
      sName = ""; //$NON-NLS-1$ 
    }
    return sName;
  }

  private static void printInfo(ZipEntry entry, long size) {
    String len = String.valueOf(size);
    // Right-aligns the size in a column of 10 characters; longer numbers get no padding.
    int space = len.length() > 10 ? 0 : 10 - len.length();
    for (int j = 0; j < space; j++) {
      len = ' ' + len;
    }
    Logger.getLogger().debug(len + date(entry.getTime()) + entry.getName());
  }

  private void doSleep() {
    // A period of zero or less never pauses. An interrupt is logged and the interrupt status is
    // not restored.
    if (_sleepPeriod > 0) {
      try {
        Thread.sleep(_sleepPeriod);
      }
      catch (InterruptedException exc) {
        Logger.getLogger().error(exc);
      }
    }
  }

}
