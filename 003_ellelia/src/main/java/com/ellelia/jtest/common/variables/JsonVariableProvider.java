package com.ellelia.jtest.common.variables;

import com.ellelia.jtest.common.util.FileUtil;
import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * The implementation of the dynamic variables provider used to resolve the ${JSON_DIR} variable used in
 * json.data.model.
 */
public class JsonVariableProvider implements IDynamicVariableProvider
{
  static final String _JSON_DATA_DIR = "JSON_DIR"; //$NON-NLS-1$

  /** Component name of the provider. */
  public static final String COMPONENT_NAME = "com.ellelia.jtest.common.variables.JsonVariableProvider";
  
  /**
   * One resolver per provider; it reads _sDataLocation at resolve time, so setDataLocation after
   * getResolver still takes effect.
   */
  private final IDynamicVariableResolver    _varaiableResolver;
  private String _sDataLocation = null;
  /**
   * Constructor.
   */
  public JsonVariableProvider()
  {
    _varaiableResolver = new JsonVariableResolver();
  }


  @Override
  public String getDescription()
  {
    return "Resolves variables used in json.data.model";
  }


  @Override
  public String getExampleUsage()
  {
    return "${JSON_DIR}/src/ <-sourcepath given as non-absolute path" ;
  }


  @Override
  public IDynamicVariableResolver getResolver()
  {
    return _varaiableResolver;
  }


  @Override
  public String getVariableName()
  {
    return _JSON_DATA_DIR;
  }
  
  /**
   * A trailing "/" is removed and only then is the path canonicalized; a path without one is
   * stored exactly as given. A null path throws NullPointerException.
   */
  public void setDataLocation(String sPath) {
    if (sPath.endsWith( "/" )) {
      sPath = sPath.substring( 0, sPath.length()-1 );
      sPath = FileUtil.toCanonicalPath(sPath);
    }
    
    _sDataLocation = sPath;
  }
 
  /**
   * The resolver for the location of the json data.
   */
  private final class JsonVariableResolver implements IDynamicVariableResolver
  {
    /**
     * Constructor.
     */
    public JsonVariableResolver()
    {
      // Do nothing as no additional data required.
    }


    @Override
    public String resolveValue( String sVariableName, String sArgument, IParasoftServiceContext context )
    {
      // Unlike the other providers, matches the name without the ${} wrapper, "JSON_DIR"; anything
      // else resolves to null.
      if(_JSON_DATA_DIR.equals( sVariableName )){
        return _sDataLocation;
      }
      
      return null;
    }

  }
}
