package com.ellelia.xtest.results.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Inside this class the name Throwable means the nested subclass of AbstractThrowable below, not
 * java.lang.Throwable.
 */
public class AbstractThrowableTest {

  @Test
  public void framesSharedWithTheCauseAreCountedFromTheEnd() {
    IPathElement main = frame( "Main.main" );
    IPathElement run = frame( "Runner.run" );
    Throwable cause = new Throwable( null, "java.io.IOException", new IPathElement[] { frame( "File.read" ), run, main }, "disk" );
    Throwable thrown = new Throwable( cause, "java.lang.IllegalStateException",
      new IPathElement[] { frame( "Loader.load" ), frame( "Loader.init" ), run, main }, "failed" );
    // Frames are compared from the last one backwards. Runner.run and Main.main match, then
    // Loader.init meets File.read and differs, so the count is 2.
    assertEquals( 2, thrown.framesInCommonWithCause() );
    // A throwable without a cause shares no frames.
    assertEquals( 0, cause.framesInCommonWithCause() );
  }

  @Test
  public void throwablesAreEqualByTypeMessageCauseAndFrames() {
    IPathElement[] frames = { frame( "A.a" ) };
    // The cloned array holds the same frames, so frames must be compared element by element, not
    // by array identity.
    assertTrue( new Throwable( null, "E", frames, "m" ).equals( new Throwable( null, "E", frames.clone(), "m" ) ) );
    assertFalse( new Throwable( null, "E", frames, "m" ).equals( new Throwable( null, "E", frames, null ) ) );
    assertFalse( new Throwable( null, "E", frames, "m" ).equals( new Throwable( null, "F", frames, "m" ) ) );
  }

  private static IPathElement frame( final String sDescription ) {
    return new DesktopFrame( sDescription );
  }

  private static final class Throwable extends AbstractThrowable {
    Throwable( IThrowable cause, String sType, IPathElement[] elements, String sMessage ) {
      super( cause, sType, elements, sMessage );
    }
  }

  private static final class DesktopFrame implements IPathElement {
    private final String _sDescription;

    DesktopFrame( String sDescription ) {
      _sDescription = sDescription;
    }

    public String getDescription() {
      return _sDescription;
    }

    public IResultLocation getLocation() {
      return null;
    }

    public IPathElement[] getChildren() {
      return EMPTY;
    }

    public void addAttribute( String name, String value ) {
    }

    public java.util.Map<String, String> getAttributes() {
      return java.util.Collections.emptyMap();
    }

    public java.util.Set<String> getAttributeNames() {
      return java.util.Collections.emptySet();
    }

    public String getAttribute( String name ) {
      return null;
    }

    @Override
    public boolean equals( Object obj ) {
      // Frames are equal by description alone, in step with hashCode below.
      return obj instanceof DesktopFrame && ((DesktopFrame)obj)._sDescription.equals( _sDescription );
    }

    @Override
    public int hashCode() {
      return _sDescription.hashCode();
    }
  }
}
