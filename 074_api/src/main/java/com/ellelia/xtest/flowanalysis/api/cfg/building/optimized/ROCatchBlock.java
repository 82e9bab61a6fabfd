/*
 * Read-only catch block that stores its caught types as model identifiers plus a catch-all flag,
 * on top of the try-subordinate block state of its superclass. Values come either from a source
 * block through the storage-based constructor or from a dump through readCfg. processCfg writes
 * them under the same keys, after the superclass's fields.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICatchBlock;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.language.api.models.util.LanguageModelUtils;

/**
 * Storage for CFG elements optimized for read from dump parse.
 *
 */
public final class ROCatchBlock extends ROTrySubordinateBlock implements ICatchBlock {

  private static final long serialVersionUID = -4691595006547070635L;

  /**
   * Model identifiers, resolved to models only when getCaughtTypes is called.
   */
  private IModelId<IModelGeneralType>[] _caughtTypes = null;
  private boolean _bCatchAll = false;

  /** initialize element via reading dump - no fields can be initialized here; see readCfg() */
  public ROCatchBlock() {}

  ROCatchBlock( FAElementsStorage storage, ICatchBlock source ) {
    super( storage, source );

    _caughtTypes = ModelIdFactory.getArrayOfModelIdentifiers( source.getCaughtTypes() );
    _bCatchAll = source.isCatchAll();
  }

  //////////
  // ICatchBlock interface

  @Override
  public IModelGeneralType[] getCaughtTypes() {
    // Builds a new array on each call, the same length as the identifier array.
    return LanguageModelUtils.arrayOfIdentifiersToListOfModels( _caughtTypes ).toArray(
      new IModelGeneralType[_caughtTypes.length] );
  }

  @Override
  public boolean isCatchAll() {
    return _bCatchAll;
  }

  //////////
  // AbstractCfg methods

  @Override
  public void processCfg( ICfgProcessor processor ) {
    super.processCfg( processor );
    processor.processModelIdArray( _caughtTypes, _CAUGHT_TYPES );
    processor.processBoolean( _bCatchAll, _CATCH_ALL );
  }

  @Override
  public void readCfg( ICfgReadProcessor reader ) {
    super.readCfg( reader );
    // Reads identifiers of IModelGeneralType; the result is cast to the field's array type.
    _caughtTypes = (IModelId[])reader.readModelArray( _CAUGHT_TYPES, IModelGeneralType.class );
    _bCatchAll = reader.readBoolean( _CATCH_ALL );
  }

  // private helpers

  private final static String _CAUGHT_TYPES = "caughtTypes";
  private final static String _CATCH_ALL = "catchAll";
}
