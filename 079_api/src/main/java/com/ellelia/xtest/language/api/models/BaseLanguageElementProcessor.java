package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.IModelAtom;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of language element writers: keeps the keys of the atoms written so far and the stack of
 * referenced atoms still to be written.
 */
public abstract class BaseLanguageElementProcessor implements ILanguageElementProcessor {

  /**
   * Keys of the atoms already written (or being written).
   */
  protected final Set<String> _modelsKeys = new HashSet<String>();

  /**
   * Atoms written so far, by key.
   */
  protected final Map<String, IModelAtom> _models = new HashMap<String, IModelAtom>();

  /**
   * Last in, first out: the most recently referenced atom is written first.
   */
  private final Deque<IModelAtom> _stack = new ArrayDeque<IModelAtom>();

  @Override
  public void processModel( IModelAtom element ) {
    processModel( element, true );
  }

  @Override
  public void processModel( String sName, IModelAtom reference ) {
    if( reference == null ) {
      return;
    }
    // Only the key of the reference is written here; the atom itself is queued for processStack.
    processString( sName, reference.getUniqueKey() );
    pushModel( reference );
  }

  @Override
  public void processArrayOfModels( String sName, IModelAtom[] aReferences ) {
    if( aReferences == null ) {
      return;
    }
    String[] asKeys = new String[aReferences.length];
    for( int i = 0; i < aReferences.length; i++ ) {
      // Keys keep the order of the array; a null entry throws here.
      asKeys[i] = aReferences[i].getUniqueKey();
      pushModel( aReferences[i] );
    }
    processArrayOfStrings( sName, asKeys );
  }

  /**
   * Remembers a referenced atom to be written by {@link #processStack()}.
   */
  protected void pushModel( IModelAtom element ) {
    // Skips atoms whose key is already known; the same atom can still be pushed twice before it is
    // written.
    if( element != null && !_modelsKeys.contains( element.getUniqueKey() ) ) {
      _stack.push( element );
    }
  }

  /**
   * Writes the remembered referenced atoms (and what they reference) until none is left.
   */
  protected void processStack() {
    while( !_stack.isEmpty() ) {
      // Atoms written here may push further references; the loop runs until none is left. false
      // marks atoms taken from the stack, unlike the direct call in processModel(IModelAtom).
      processModel( _stack.pop(), false );
    }
  }
}
