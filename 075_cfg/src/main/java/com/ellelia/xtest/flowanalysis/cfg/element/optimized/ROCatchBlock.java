package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.FAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.language.api.models.util.LanguageModelUtils;

/**
 * Read-only catch block that stores its caught types as model identifiers together with a
 * catch-all flag, both copied from a source block. These two fields are written and read after the
 * superclass data under the keys "caughtTypes" and "catchAll".
 */
public final class ROCatchBlock extends ROTrySubordinateBlock implements ICatchBlock {

  private static final long serialVersionUID = -4691595006547070635L;

  private IModelId<IModelGeneralType>[] _caughtTypes = null;
  private boolean _bCatchAll = false;

  private static final String _CAUGHT_TYPES = "caughtTypes";
  private static final String _CATCH_ALL = "catchAll";

  public ROCatchBlock() {
    super();
  }

  public ROCatchBlock( final FAElementsStorage storage, final ICatchBlock source ) {
    super( storage, source );
    // Identifiers are stored rather than the type models; getCaughtTypes turns them back into
    // models.
    _caughtTypes = ModelIdFactory.getArrayOfModelIdentifiers( source.getCaughtTypes() );
    _bCatchAll = source.isCatchAll();
  }

  @Override
  public IModelGeneralType[] getCaughtTypes() {
    // Resolves every identifier to its model on each call and returns a new array sized to the
    // identifier count.
    return LanguageModelUtils.arrayOfIdentifiersToListOfModels( _caughtTypes )
                                                  .toArray( new IModelGeneralType[_caughtTypes.length] );
  }

  @Override
  public boolean isCatchAll() {
    return _bCatchAll;
  }

  @Override
  public void processCfg( final ICfgProcessor processor ) {
    // The superclass data comes first here, and readCfg reads in the same order.
    super.processCfg( processor );
    processor.processModelIdArray( _caughtTypes, _CAUGHT_TYPES );
    processor.processBoolean( _bCatchAll, _CATCH_ALL );
  }

  @Override
  public void readCfg( final ICfgReadProcessor reader ) {
    super.readCfg( reader );
    // Reads the identifiers back with IModelGeneralType as the expected model type.
    _caughtTypes = reader.readModelArray( _CAUGHT_TYPES, IModelGeneralType.class );
    _bCatchAll = reader.readBoolean( _CATCH_ALL );
  }
}
