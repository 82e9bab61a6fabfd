package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMember;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * A member of a class as designated by a pointer to member ("int C::*", "void (C::*)()"): a
 * pointer to member is a pointer to this type. The member type is the element type; when the
 * pointer comes from taking the address of a known member ("&amp;C::f"), that member is known too.
 */
public class CppMemberPointerGeneralType extends AbstractCppGeneralType implements IMemberPointerGeneralType {

  private static final long serialVersionUID = 1L;

  private final IModelId<IModelGeneralType> _memberType;
  private final IModelId<IModelGeneralType> _classType;
  private final IModelId<IModelMember> _pointedMember;

  public CppMemberPointerGeneralType( IModelGeneralType memberType, IModelGeneralType classType, IModelMember pointedMember ) {
    // The key is "mptr:" plus class key, "::" and member key, plus "=" and the member's key when a
    // member is known. For class C, member type int and member C::f this gives "mptr:C::int=C::f".
    // A pointer to a known member and a pointer of the same type without one therefore get
    // different keys. The name reads "int C::".
    super( "mptr:" + classType.getUniqueKey() + "::" + memberType.getUniqueKey() //$NON-NLS-1$ //$NON-NLS-2$
           + ( pointedMember == null ? "" : "=" + pointedMember.getUniqueKey() ), //$NON-NLS-1$ //$NON-NLS-2$
           memberType.getName() + ' ' + classType.getName() + "::", 0 ); //$NON-NLS-1$
    _memberType = ModelIdFactory.getModelIdentifier( memberType );
    _classType = ModelIdFactory.getModelIdentifier( classType );
    // pointedMember may be null. In that case getPointedMember returns null, and processElement
    // passes null to the processor.
    _pointedMember = pointedMember == null ? null : ModelIdFactory.getModelIdentifier( pointedMember );
  }

  @Override
  public IModelMember getPointedMember() {
    return _pointedMember == null ? null : _pointedMember.getModel();
  }

  @Override
  public IModelGeneralType getElementType() {
    return _memberType.getModel();
  }

  public IModelGeneralType getClassType() {
    return _classType.getModel();
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    super.processElement( processor );
    processor.processModel( "memberType", getElementType() ); //$NON-NLS-1$
    processor.processModel( "classType", getClassType() ); //$NON-NLS-1$
    processor.processModel( "pointedMember", getPointedMember() ); //$NON-NLS-1$
  }
}
