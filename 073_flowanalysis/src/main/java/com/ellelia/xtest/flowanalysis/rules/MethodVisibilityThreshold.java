/*
 * Defines five fixed visibility thresholds that act like an enum. Each is an anonymous subclass
 * built through the private constructor, carries an identifier string, and decides through
 * isAllowedThresholdExceeded whether a method's visibility flags exceed it. read turns an
 * identifier back into one of these instances by scanning values().
 * getMemberMethodVisibilityThreshold adds an enable switch and a fallback on top of read. The
 * instances, DEFAULT and the _VALUES array are all set up during static initialisation.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

public abstract class MethodVisibilityThreshold implements IMethodVisibilityThreshold
{
  /**
   * Set once by the constructor. read matches incoming text against it, so it holds one of the
   * identifier constants below.
   */
  private final String _identifier;
  
  
  /**
   * <b>Identifier</b>: NONE<br>
   */
  public static final String METHOD_VISIBILITY_THRESHOLD_NONE_IDENTIFIER = "NONE";
  /**
   * <b>Identifier</b>: PRIVATE<br>
   */
  public static final String METHOD_VISIBILITY_THRESHOLD_PRIVATE_IDENTIFIER = "PRIVATE";
  /**
   * <b>Identifier</b>: PACKAGE_PRIVATE<br>
   */
  public static final String METHOD_VISIBILITY_THRESHOLD_PACKAGE_PRIVATE_IDENTIFIER = "PACKAGE_PRIVATE";
  /**
   * <b>Identifier</b>: PROTECTED<br>
   */
  public static final String METHOD_VISIBILITY_THRESHOLD_PROTECTED_IDENTIFIER = "PROTECTED";
  /**
   * <b>Identifier</b>: ALL<br>
   */
  public static final String METHOD_VISIBILITY_THRESHOLD_ALL_IDENTIFIER = "ALL";

  
  /**
   * Private, so only code inside this class, such as the anonymous instances below, can create
   * thresholds.
   */
  private MethodVisibilityThreshold( String identifier ) {
    _identifier = identifier;
  }
  
  
  @Override
  public final String getIdentifier() {
    return _identifier;
  }
  
  /**
   * Compares each identifier with case-sensitive String.equals, in values() order, and returns the
   * first match. A null or unknown argument matches nothing, so a warning is logged and DEFAULT,
   * which is NONE, is returned. For example "private" also falls back, because only "PRIVATE"
   * matches and the lowercase text from toString does not round-trip.
   */
  public static MethodVisibilityThreshold read( String methodVisibilityThreshold ) {
    for( MethodVisibilityThreshold value:values() ) {
      if( value.getIdentifier().equals( methodVisibilityThreshold ) ) {
        return value;
      }
    }
    
    Logger.INSTANCE.warn( "Wrong visibility threshold: " + methodVisibilityThreshold );
    
    return DEFAULT;
  }
  
  /**
   * An explicit false for parameterEnabled overrides everything else and yields ALL, while null or
   * true fall through. A non-null identifier then goes to read, including its fallback, and only a
   * null identifier returns defaultThreshold. For example (false, "PRIVATE", d) gives ALL, (null,
   * "bogus", d) gives NONE and (true, null, d) gives d.
   */
  public static IMethodVisibilityThreshold getMemberMethodVisibilityThreshold( Boolean parameterEnabled, 
                                                                               String identifier, 
                                                                               IMethodVisibilityThreshold defaultThreshold) {
    if( parameterEnabled != null && !parameterEnabled ) {
      return METHOD_VISIBILITY_THRESHOLD_ALL;
    }
    if( identifier != null ) {
      return read( identifier );
    }
    return defaultThreshold;
  }
  
  /**
   * @return Returns array of enum elements in order of appearance.
   */
  public static MethodVisibilityThreshold[] values() {
    // Returns the shared static array itself, not a copy, so it holds the very instances that read
    // scans.
    return _VALUES;
  }
  
  public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_NONE = new MethodVisibilityThreshold( MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_NONE_IDENTIFIER )
  {
    // Every method exceeds this threshold, whatever its flags.
    public boolean isAllowedThresholdExceeded( IModelMethod modelMethod )
    {
      return true;
    }
    
    public String toString()
    {
      return "none";
    }
  };
  public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_PRIVATE = new MethodVisibilityThreshold( MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PRIVATE_IDENTIFIER )
  {
    public boolean isAllowedThresholdExceeded( IModelMethod modelMethod )
    {
      return !UFlags.isPrivate( modelMethod.getFlags() );
    }
    
    public String toString()
    {
      return "private";
    }
  };
  public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_PACKAGE_PRIVATE = new MethodVisibilityThreshold( MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PACKAGE_PRIVATE_IDENTIFIER )
  {
    public boolean isAllowedThresholdExceeded( IModelMethod modelMethod )
    {
      // True when the flags share at least one bit with _PROTECTED_PUBLIC_INTERNAL_OR_PROTECTED.
      return ( modelMethod.getFlags() & _PROTECTED_PUBLIC_INTERNAL_OR_PROTECTED ) != 0L;
    }
    
    public String toString()
    {
      return "package private";
    }
  };
  public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_PROTECTED = new MethodVisibilityThreshold( MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PROTECTED_IDENTIFIER )
  {
    public boolean isAllowedThresholdExceeded( IModelMethod modelMethod )
    {
      long flags = modelMethod.getFlags();
      // Only flags that UFlags reports as public exceed this threshold.
      return UFlags.isPublic( flags );
    }
    
    public String toString()
    {
      return "protected";
    }
  };
  public static final MethodVisibilityThreshold METHOD_VISIBILITY_THRESHOLD_ALL = new MethodVisibilityThreshold( MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_ALL_IDENTIFIER )
  {
    public boolean isAllowedThresholdExceeded( IModelMethod modelMethod )
    {
      // No method ever exceeds this threshold. getMemberMethodVisibilityThreshold returns this
      // instance when the parameter is switched off.
      return false;
    }
    
    public String toString()
    {
      return "all";
    }
  };
  
  /**
   * A compile-time constant, so the instance above uses its value inline and does not depend on
   * this line running first.
   */
  private static final long _PROTECTED_PUBLIC_INTERNAL_OR_PROTECTED = 8197L;
  
  public static final MethodVisibilityThreshold DEFAULT = METHOD_VISIBILITY_THRESHOLD_NONE;
  
  private static final MethodVisibilityThreshold[] _VALUES;
  static
  {
    // The order here sets both the scan order in read and the order that values() reports.
    _VALUES = new MethodVisibilityThreshold[] {
      METHOD_VISIBILITY_THRESHOLD_NONE,
      METHOD_VISIBILITY_THRESHOLD_PRIVATE,
      METHOD_VISIBILITY_THRESHOLD_PACKAGE_PRIVATE,
      METHOD_VISIBILITY_THRESHOLD_PROTECTED,
      METHOD_VISIBILITY_THRESHOLD_ALL
    };
  }
}
