package com.ellelia.xtest.preference.api.localsettings;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.io.InputStream;
import java.util.Properties;

/**
 * The LocalSettings reader service provides a way to read LocalSettings files based on
 * extensions-related path
 *
 */
public interface ILocalSettingsReader {

  /**
   * Loads settings from file into the given Properties
   * 
   * @param sFile absolute filepath with level depth delimiter (e.g. &quot;my/filepath.ext&quot;)
   * @param props Properties to fill
   */
  void loadSettings(String sFile, Properties props) throws LocalSettingsReaderException;

  /**
   * Loads settings from file into the given Properties
   * 
   * @param sFile absolute filepath with level depth delimiter (e.g. &quot;my/filepath.ext&quot;)
   * @param props Properties to fill
   * @param monitor IProgressMonitor
   */
  void loadSettings(String sFile, Properties props, IProgressMonitor monitor) throws LocalSettingsReaderException;

  /**
   * Returns InputStream for a given filepath
   * 
   * @param sFile absolute filepath with level depth delimiter (e.g. &quot;my/filepath.ext&quot;)
   * @return InputStream with the file content
   */
  InputStream getContent(String sFile) throws LocalSettingsReaderException;
}
