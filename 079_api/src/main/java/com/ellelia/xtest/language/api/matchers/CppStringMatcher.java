package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelType;

import java.util.regex.Pattern;

/**
 * Matches the C++ string classes (std::string, std::wstring and the other std::basic_string
 * instantiations).
 */
public final class CppStringMatcher implements ITypeMatcher<IModelType> {

  public static final CppStringMatcher INSTANCE = new CppStringMatcher();

  /**
   * matches() must cover the whole name; the optional group admits an inner namespace, e.g.
   * std::__1::string, and basic_string<.*> takes any template arguments.
   */
  private static final Pattern _STRING_TYPE = Pattern.compile( "std::(__\\w+::)?(basic_string<.*>|string|wstring|u8string|u16string|u32string)" ); //$NON-NLS-1$

  private CppStringMatcher() {
  }

  @Override
  public boolean match( IModelType type ) {
    // A null type or null name never matches.
    return type != null && type.getFullyQualifiedName() != null
           && _STRING_TYPE.matcher( type.getFullyQualifiedName() ).matches();
  }

  @Override
  public IModelType getAssociatedObject( IModelType type ) {
    return match( type ) ? type : null;
  }
}
