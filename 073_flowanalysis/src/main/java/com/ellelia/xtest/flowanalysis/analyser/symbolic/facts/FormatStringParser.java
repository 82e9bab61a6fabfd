package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a printf-style format string into its conversion specifications
 * (<code>%[flags][width][.precision][length]type</code>) and its literal text.
 */
public final class FormatStringParser {

  private final List<ParameterDescriptor> _descriptors = new ArrayList<ParameterDescriptor>();
  private int _literalLength = 0;

  public FormatStringParser( String sFormat ) {
    // A null format is parsed as one with no text and no conversions: no descriptors, literal
    // length 0.
    parse( sFormat == null ? "" : sFormat ); //$NON-NLS-1$
  }

  /**
   * Returns the conversions that take an argument, in order ("%%" is literal text).
   */
  public ParameterDescriptor[] getParameterDescriptors() {
    return _descriptors.toArray( new ParameterDescriptor[_descriptors.size()] );
  }

  /**
   * Returns the number of characters of the format that are printed as they are.
   */
  public int getLiteralLength() {
    return _literalLength;
  }

  private void parse( String s ) {
    int i = 0;
    while( i < s.length() ) {
      char c = s.charAt( i++ );
      if( c != '%' ) {
        _literalLength++;
        continue;
      }
      // "%%" prints one character and takes no argument, so "a%%b" has literal length 3 and no
      // descriptor.
      if( i < s.length() && s.charAt( i ) == '%' ) {
        _literalLength++;
        i++;
        continue;
      }
      ParameterDescriptor desc = new ParameterDescriptor();
      // Flags are skipped and not recorded.
      while( i < s.length() && "-+ #0".indexOf( s.charAt( i ) ) >= 0 ) { //$NON-NLS-1$
        i++;
      }
      if( i < s.length() && s.charAt( i ) == '*' ) {
        // A width given by an argument leaves _width at -1.
        desc._bIsWitdthSpecifyByArg = true;
        i++;
      } else {
        int start = i;
        while( i < s.length() && Character.isDigit( s.charAt( i ) ) ) {
          i++;
        }
        if( i > start ) {
          // A width beyond the int range makes parseInt throw a NumberFormatException out of the
          // constructor.
          desc._width = Integer.parseInt( s.substring( start, i ) );
        }
      }
      if( i < s.length() && s.charAt( i ) == '.' ) {
        i++;
        if( i < s.length() && s.charAt( i ) == '*' ) {
          desc._bIsPrecisionSpecifyByArg = true;
          i++;
        } else {
          int start = i;
          while( i < s.length() && Character.isDigit( s.charAt( i ) ) ) {
            i++;
          }
          // A dot without digits means precision 0, as in "%.s".
          desc._precision = i > start ? Integer.parseInt( s.substring( start, i ) ) : 0;
        }
      }
      // Length modifiers are skipped, so "%lld" gives type 'd'.
      while( i < s.length() && "hlLqjzt".indexOf( s.charAt( i ) ) >= 0 ) { //$NON-NLS-1$
        i++;
      }
      // A '%' at the end of the format, even after flags or width, is dropped: it is counted
      // neither as literal text nor as a conversion, so "ab%" gives length 2 and no descriptor.
      if( i < s.length() ) {
        desc._type = s.charAt( i++ );
        _descriptors.add( desc );
      }
    }
  }

  /**
   * One conversion specification.
   */
  public static final class ParameterDescriptor {
    /** Conversion character, for example 's' or 'd'. */
    public char _type = 0;
    /** Minimal field width, -1 when not given or given by an argument. */
    public int _width = -1;
    /** Precision, -1 when not given or given by an argument. */
    public int _precision = -1;
    public boolean _bIsWitdthSpecifyByArg = false;
    public boolean _bIsPrecisionSpecifyByArg = false;
  }
}
