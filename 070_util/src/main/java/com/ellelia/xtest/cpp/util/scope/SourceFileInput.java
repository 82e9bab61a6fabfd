/*
 * Presents one source file on disk, paired with its build data, as a source file scope. The name
 * and location come from the wrapped File, and the encoding comes from one global setting, so it
 * is the same for every instance. Free-form string attributes live in a Properties table owned by
 * each instance, and no header files are ever reported.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.FileEncodingUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

public class SourceFileInput implements ISourceFileScope {

  private final File _file;
  private final IBuildData _buildData;
  private final Properties _attributes = new Properties();
  
  public SourceFileInput(File file, IBuildData buildData) {
    _file = file;
    _buildData = buildData;
  }
  
  public File getFileLocation() {
    return _file;
  }

  public String getName() {
    return getFileLocation().getName();
  }

  public IBuildData getBuildData() {
    return _buildData;
  }

  public Collection<IHeaderFileScope> getHeaderFiles() {
    return Collections.emptyList();
  }

  public void setHeaderFiles(Collection<IHeaderFileScope> headers) {}
  
  public void addAttribute(String sKey, String sValue)
  {
    // Properties rejects null values with a NullPointerException, so a null value is taken as a
    // request to drop the key.
    if(sValue == null) {
      _attributes.remove(sKey);
    }
    else {
      _attributes.setProperty(sKey, sValue);
    }
  }
  
  public String getAttribute(String sKey)
  {
    return _attributes.getProperty(sKey);
  }
  
  public Set<String> getAttributeNames()
  {
    // The returned set is a snapshot of the keys, so attributes added or removed later do not show
    // up in it.
    return _attributes.stringPropertyNames();
  }
  
  public String getEncoding()
  {
    return FileEncodingUtil.getFileEncoding();
  }
}
