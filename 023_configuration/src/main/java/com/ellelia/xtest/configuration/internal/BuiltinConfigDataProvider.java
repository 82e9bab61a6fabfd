/*
 * Read-only configuration provider identified by the "builtin" protocol. It reports itself as not
 * editable, and its create, save and delete operations do nothing: create returns null and save
 * and delete return false. All other behaviour is inherited from the directory-based superclass.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.configuration.AbstractDirBasedConfigDataProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.util.Properties;

public class BuiltinConfigDataProvider extends AbstractDirBasedConfigDataProvider {

  public BuiltinConfigDataProvider( IParasoftServiceContext context ) {
    // Passes the service context and this provider's fixed directory key to the superclass
    // constructor.
    super( context, "configuration.dir.builtin" );
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public String getProviderProtocol() {
    return "builtin";
  }

  @Override
  public Properties createConfiguration( String sConfigurationUrl, Properties initialProps )
    throws IOException {
    // Callers get null here and must handle it, since this provider never creates configurations.
    return null;
  }

  @Override
  public boolean saveConfiguration( String sConfigurationUrl )
    throws IOException {
    return false;
  }

  @Override
  public boolean deleteConfiguration( String sConfigurationUrl ) {
    return false;
  }

}
