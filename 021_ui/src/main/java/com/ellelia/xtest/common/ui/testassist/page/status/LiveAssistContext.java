/*
 * Works out, once, at construction, everything the status UI needs about a selected model element.
 * This covers its name, whether it sits in a test class, the paired units and methods, and a
 * paired name built from the unit name. A method is handled through its parent unit. Any other
 * non-null element gets only its name. Pairing comes from the IDE's test class provider, and model
 * or provider failures are logged, leaving the affected fields at their defaults. After
 * construction the object is only read, through getters.
 */
package com.ellelia.xtest.common.ui.testassist.page.status;

import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.IAssistantIDEService;
import com.ellelia.xtest.common.ui.testassist.model.IModelElement;
import com.ellelia.xtest.common.ui.testassist.model.IModelMethod;
import com.ellelia.xtest.common.ui.testassist.model.IModelUnit;
import com.ellelia.xtest.common.ui.testassist.model.ModelException;
import com.ellelia.xtest.common.ui.testassist.testgen.ITestClassProvider;
import com.ellelia.xtest.common.ui.testassist.testgen.TestClassProviderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The model object representing current state of the live assist for the
 * interface components.
 *
 */
public class LiveAssistContext {

  public LiveAssistContext( IModelElement element_ ) {
    _currentElement = element_;
    // A null element leaves every field at its default: names null, paired lists null, size 0, not
    // in a test class.
    if( _currentElement == null ) {
      return;
    }

    try {
      _sCurrentElementName = _currentElement.getName();
    } catch( ModelException exc_ ) {
      // A failed name lookup does not stop construction; a placeholder name is used instead.
      Logger.getLogger().error( exc_ );
      _sCurrentElementName = "<unknown element>"; //$NON-NLS-1$
    }

    IModelUnit unit = null;
    IModelMethod method = null;
    if( _currentElement instanceof IModelMethod ) {
      method = (IModelMethod)_currentElement;
      unit = method.getParentUnit();
    } else if( _currentElement instanceof IModelUnit ) {
      unit = (IModelUnit)_currentElement;
    }

    // Elements that are neither a method nor a unit stop here with only the name set.
    if( unit == null ) {
      return;
    }

    try {
      assignPairings( unit, method );
    } catch( TestClassProviderException exc_ ) {
      Logger.getLogger().error( exc_ );
    }

    try {
      String sName = unit.getName();
      // For a test class the name is cut at the last "Test", e.g. "FooTest" gives "Foo"; if "Test"
      // is absent, the paired name stays null.
      int testIndex = sName.lastIndexOf( "Test" ); //$NON-NLS-1$
      if( _bInTestClass ) {
        if( testIndex >= 0 ) {
          _sPairedElementName = sName.substring( 0, testIndex );
        }
      } else {
        // The paired name is always formed, whether or not such a test class exists; for example,
        // "Foo" gives "FooTest".
        _sPairedElementName = sName + "Test"; //$NON-NLS-1$
      }

    } catch( ModelException exc_ ) {
      Logger.getLogger().error( exc_ );
    }

  }

  /**
   * For a test class, the paired unit is the tested class. It is replaced by the tested method's
   * parent unit when the selected method maps to one, so at most one method is paired and the size
   * is 1. For other code, every test class of the unit is paired and, for a method, the size sums
   * the test methods found in each; for example, test classes with 3 and 1 matches give 4.
   */
  private void assignPairings( IModelUnit unit_, IModelMethod method_ ) throws TestClassProviderException {
    IAssistantIDEService ide = AssistantCore.getInstance().getIDEService();
    ITestClassProvider testClassProvider = ide.getTestClassProvider();
    _bInTestClass = testClassProvider.isTestClass( unit_ );

    // The map is created before branching, so it is non-null whenever isTestClass returned without
    // throwing.
    _pairedMethods = new MultiMap<IModelUnit, IModelMethod>();
    if( _bInTestClass ) {
      IModelUnit testedClass = testClassProvider.getTestedClass( unit_ );
      if( testedClass == null ) {
        // With no tested class, _pairedUnits stays null and the map stays empty.
        return;
      }
      _pairedUnits = Arrays.asList( testedClass );
      if( method_ != null ) {
        IModelMethod testedMethod = testClassProvider.getTestedMethod( method_, testedClass );
        if( testedMethod != null ) {
          IModelUnit pairedUnit = testedMethod.getParentUnit();
          _pairedUnits = Arrays.asList( pairedUnit );
          _pairedMethods.add( pairedUnit, testedMethod );
          _pairedMethodsSize = 1;
        }
      }
    } else {
      _pairedUnits = new ArrayList<IModelUnit>( testClassProvider.getTestClasses( unit_ ) );
      if( method_ == null ) {
        // Selecting a unit instead of a method leaves the map empty and the size 0.
        return;
      }
      for( IModelUnit testUnit : _pairedUnits ) {
        List<? extends IModelMethod> testMethods = testClassProvider.getTestMethods( method_, testUnit );
        if( testMethods != null ) {
          _pairedMethods.addAll( testUnit, new ArrayList<IModelMethod>( testMethods ) );
          _pairedMethodsSize += testMethods.size();
        }
      }
    }
  }

  public IModelElement getCurrentElement() {
    return _currentElement;
  }

  public List<IModelUnit> getPairedUnits() {
    return _pairedUnits;
  }

  public MultiMap<IModelUnit, IModelMethod> getPairedMethods() {
    return _pairedMethods;
  }

  public int getPairedMethodsSize() {
    return _pairedMethodsSize;
  }

  public String getCurrentElementName() {
    return _sCurrentElementName;
  }

  public String getPairedElementName() {
    return _sPairedElementName;
  }

  /**
   * Returns the current element name if the current element is in test code
   * and the paired element name otherwise.
   */
  public String getElementUnderTestName() {
    return isInTestClass() ? getCurrentElementName() : getPairedElementName();
  }

  public boolean isInTestClass() {
    return _bInTestClass;
  }

  @Override
  public String toString() {
    return "LiveAssistContext [_sCurrentElementName=" + _sCurrentElementName + ']';
  }

  private IModelElement _currentElement = null;
  private List<IModelUnit> _pairedUnits = null;
  private MultiMap<IModelUnit, IModelMethod> _pairedMethods = null;
  /**
   * A running total over all paired units, kept separately because the map is not asked for its
   * size.
   */
  private int _pairedMethodsSize = 0;

  private String _sCurrentElementName = null;
  private String _sPairedElementName = null;
  private boolean _bInTestClass = false;
}
