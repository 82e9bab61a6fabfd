package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.language.api.IModelUnit;

/**
 * Dummy implementation of ICfgRepositoryListener which ignores invocations of listener methods.
 * <p>
 * It is a singleton, use {@link #INSTANCE}.
 */
public class DummyCfgRepositoryListener implements ICfgRepositoryListener2 {

  /**
   * This constructor is protected to enforce using {@link #INSTANCE} in case of inheritance. It
   * should never be invoked otherwise.
   */
  protected DummyCfgRepositoryListener() {
  }

  @Override
  public void onFailure( IModelUnit unit, String sParseError ) {
  }

  @Override
  public void onGeneralFailure( IModelUnit unit, String header, String[] errors, String checkerId ) {
  }

  @Override
  public void onStart( IModelUnit unit ) {
  }

  @Override
  public void onSuccess( IModelUnit unit ) {
  }

  @Override
  public void onSkip( IModelUnit unit ) {
  }

  /**
   * Created through the protected constructor; the composite recognises this instance by
   * reference, so other instances are added like normal listeners.
   */
  public static final ICfgRepositoryListener INSTANCE = new DummyCfgRepositoryListener();
}
