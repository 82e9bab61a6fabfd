/*
 * Describes an external engine by id, display name and an array of options; each option has a key,
 * name, input type, optional description and default, and a validate method that subclasses
 * supply.
 */
package com.ellelia.xtest.analyzers.api.runner;

/**
 * Engine descriptor.
 *
 */
public final class EngineDescription
{
  private final String        _sEngineId;
  private final String        _sDisplayName;
  /**
   * The array is stored and returned as given, not copied, so changes made through one holder show
   * up in getOptions.
   */
  private final EngineOption[]       _aOptions;
  
  /**
   * Kind of input an option expects: free text, a flag, a file path or a directory path.
   */
  public enum OptionType
  {
    Text,
    Boolean,
    FilePath,
    DirPath
  }
  
  public EngineDescription(String id, String name, EngineOption[] options)
  {
    _sEngineId = id;
    _sDisplayName = name;
    _aOptions = options;
  }
  
  public String getEngineId() { return _sEngineId; }

  public String getDisplayName() { return _sDisplayName; }

  public EngineOption[] getOptions() { return _aOptions; }
  
  
  /**
   * Subclasses define only validate; every field is set once in the constructor.
   */
  public static abstract class EngineOption
  {
    private final String _sKey;
    private final String _sName;
    private final String _sDescription;
    private final String _sDefaultValue;
    private final OptionType _type;
    
    public EngineOption(String key, String name, OptionType type) {
      // This short form leaves the description and default value null.
      this(key, name, type, null, null);
    }
    
    public EngineOption(String key, String name, OptionType type, String description, String defaultValue) {
      _sKey = key;
      _sName = name;
      _type = type;
      _sDescription = description;
      _sDefaultValue = defaultValue;
    }
    
    /**
     * Validate value for this option.
     * @param sValue input value
     * @return error message or null if value is valid
     */
    public abstract String validate(String sValue);
    
    public String getKey() { return _sKey; }
    public String getName() { return _sName; }
    public OptionType getType() { return _type; }
    
    public String getDescription() { return _sDescription; }
    public String getDefaultValue() { return _sDefaultValue; }
  }

}
