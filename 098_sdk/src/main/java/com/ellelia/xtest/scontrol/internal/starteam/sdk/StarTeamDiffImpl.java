/*
 * Adapts the StarTeam SDK diff engine to IStarTeamDiff. Each public diff overload turns both
 * inputs into ParsedCharSequence objects and hands them to the shared private diff. Stream inputs
 * are read back from their bytes, and files are given to ParsedCharSequence directly. The private
 * diff picks a comparator from the whitespace flag, runs the wrapped StarTeamDiff, wraps the
 * EditList it returns, and rethrows the SDK's DiffException as StarTeamDiffException.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.STOutputStream;
import com.ellelia.xtest.scontrol.internal.starteam.api.IEditList;
import com.ellelia.xtest.scontrol.internal.starteam.api.IStarTeamDiff;
import com.ellelia.xtest.scontrol.internal.starteam.api.StarTeamDiffException;
import com.starbase.diff.BasicCompare;
import com.starbase.diff.DiffException;
import com.starbase.diff.EditList;
import com.starbase.diff.ParsedCharSequence;
import com.starbase.diff.StarTeamDiff;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class StarTeamDiffImpl
  implements IStarTeamDiff
{

  //////////////////////////////////////////////////////////////////////////
  // Private members.
  //////////////////////////////////////////////////////////////////////////

  private final StarTeamDiff _starTeamDiff;

  //////////////////////////////////////////////////////////////////////////
  // Constructors.
  //////////////////////////////////////////////////////////////////////////

  public StarTeamDiffImpl( StarTeamDiff stdiff )
  {
    _starTeamDiff = stdiff;
  }

  //////////////////////////////////////////////////////////////////////////
  // Diff methods.
  //////////////////////////////////////////////////////////////////////////

  private IEditList diff( ParsedCharSequence cs1, ParsedCharSequence cs2, boolean bIgnoreWhiteSpaces ) throws StarTeamDiffException
  {
    try {
      // 17: whitespace-insensitive comparison flags
      final BasicCompare comparator = (bIgnoreWhiteSpaces)
        ? new BasicCompare( 17, null )
        : new BasicCompare();

      EditList diff = _starTeamDiff.diff( cs1, cs2, comparator );
      // A null EditList from the SDK is passed on as null, not wrapped, so callers must check for
      // it.
      return (diff != null) ? new EditListImpl( diff ) : null;
    }
    catch( DiffException dex ) {
      // Callers see only the API exception type, never the SDK's DiffException.
      throw new StarTeamDiffException( dex );
    }
  }

  public IEditList diff( STOutputStream st, STOutputStream st2, boolean bIgnoreWhiteSpaces ) throws StarTeamDiffException, IOException
  {
    // Both streams go through createParsedCharSequence, so both sides are read the same way from
    // their bytes.
    return diff( createParsedCharSequence( st ), createParsedCharSequence( st2 ), bIgnoreWhiteSpaces );
  }

  public IEditList diff( STOutputStream st, File file, boolean bIgnoreWhiteSpaces ) throws StarTeamDiffException, IOException
  {
    // Only the stream side is decoded through createParsedCharSequence; the file side is parsed by
    // ParsedCharSequence from the File itself.
    return diff( createParsedCharSequence( st ), new ParsedCharSequence( file ), bIgnoreWhiteSpaces );
  }

  //////////////////////////////////////////////////////////////////////////
  // Private methods.
  //////////////////////////////////////////////////////////////////////////

  private static ParsedCharSequence createParsedCharSequence( STOutputStream stos ) throws IOException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream( stos.toByteArray() );
    // No charset is given, so InputStreamReader decodes the bytes with the platform default
    // charset.
    Reader reader = new BufferedReader( new InputStreamReader( bais ) );

    return new ParsedCharSequence( reader );
  }
}
