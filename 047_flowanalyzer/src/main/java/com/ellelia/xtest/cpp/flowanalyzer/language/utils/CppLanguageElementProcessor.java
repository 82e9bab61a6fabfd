package com.ellelia.xtest.cpp.flowanalyzer.language.utils;

import com.ellelia.xtest.cpp.flowanalyzer.language.AtomicModelGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.ConstModelGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppArrayGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppByRefModelGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppFunctionGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppMemberPointerGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelField;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelMethod;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelPackage;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppPointerGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppPrimitiveGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppSimpleGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.TypedefGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.VolatileModelGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFile;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelProject;
import com.ellelia.xtest.flowanalysis.cfg.processor.json.LanguageElementProcessor;
import com.ellelia.xtest.flowanalysis.common.json.ILangConstants;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessorFactory;

import java.io.Writer;

/**
 * Writes C/C++ model elements as JSON, each under the kind name {@link CppJsonLangReader} reads
 * it back by.
 */
public class CppLanguageElementProcessor extends LanguageElementProcessor {

  public CppLanguageElementProcessor( Writer writer ) {
    super( writer );
  }

  /**
   * Returns the kind name of a C/C++ element, "unknown" for other elements.
   */
  public static String getKind( IModelAtom element ) {
    // The first matching check wins and nothing after it is tried, so an element that is an
    // instance of several of these classes gets the kind of the earliest one. Moving a check
    // changes the kind written for such elements.
    if( element instanceof CppPrimitiveGeneralType ) {
      CppPrimitiveGeneralType primitive = (CppPrimitiveGeneralType)element;
      // void is checked before nullptr, so a primitive reporting both is written as void; every
      // other fundamental type shares KIND_PRIMITIVE.
      return primitive.isVoid() ? ILangConstants.CppVoidPrimitiveGeneralType
                                : primitive.isNullptr() ? ILangConstants.CppNullptrPrimitiveGeneralType : KIND_PRIMITIVE;
    }
    if( element instanceof CppPointerGeneralType ) {
      return ILangConstants.CppPointerGeneralType;
    }
    if( element instanceof CppByRefModelGeneralType ) {
      return ILangConstants.CppByRefModelGeneralType;
    }
    if( element instanceof CppArrayGeneralType ) {
      return ILangConstants.CppArrayGeneralType;
    }
    // A function type is written under the function pointer kind name, not under one of its own.
    if( element instanceof CppFunctionGeneralType ) {
      return ILangConstants.CppFunctionPointerModelType;
    }
    if( element instanceof CppMemberPointerGeneralType ) {
      return ILangConstants.CppMemberPointerGeneralType;
    }
    if( element instanceof CppSimpleGeneralType ) {
      return ILangConstants.CppSimpleGeneralType;
    }
    if( element instanceof ConstModelGeneralType ) {
      return ILangConstants.ConstModelGeneralType;
    }
    if( element instanceof VolatileModelGeneralType ) {
      return ILangConstants.VolatileModelGeneralType;
    }
    if( element instanceof AtomicModelGeneralType ) {
      return ILangConstants.AtomicModelGeneralType;
    }
    if( element instanceof TypedefGeneralType ) {
      return ILangConstants.TypedefGeneralType;
    }
    if( element instanceof CppModelType ) {
      return ILangConstants.CppType;
    }
    if( element instanceof CppModelField ) {
      return ILangConstants.CppModelField;
    }
    if( element instanceof CppModelMethod ) {
      return ILangConstants.CppDeclaredMethod;
    }
    if( element instanceof CppModelPackage ) {
      return ILangConstants.CppModelPackage;
    }
    if( element instanceof CppModelFile ) {
      return ILangConstants.CppModelFile;
    }
    if( element instanceof CppModelProject ) {
      return ILangConstants.CppModelProject;
    }
    // Also reached for null, since instanceof is false for null.
    return ILangConstants.UNKNOWN;
  }

  /** Kind name of the fundamental types other than void and the type of nullptr. */
  public static final String KIND_PRIMITIVE = "CppPrimitiveGeneralType"; //$NON-NLS-1$

  /**
   * The class id written for each element is its kind name, so adding or renaming a kind here
   * changes what the JSON carries for it.
   */
  @Override
  protected String getClassId( IModelAtom element ) {
    return getKind( element );
  }

  /**
   * Holds no state; each call gives a new processor bound to the writer passed in.
   */
  private static class Factory implements ILanguageElementProcessorFactory {

    @Override
    public ILanguageElementProcessor getLanguageElementProcessor( Writer writer ) {
      return new CppLanguageElementProcessor( writer );
    }
  }

  public static final ILanguageElementProcessorFactory FACTORY = new Factory();
}
