/*
 * Declares a session marker that chooses urgent violations, gives each violation an urgency level,
 * exposes task statistics and builds an Element in a given document for a timestamp. The constants
 * box 1 as urgent and 0 as not urgent.
 */
package com.ellelia.xtest.results.goals;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.results.api.IViolation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marker of violations within a session.
 *
 */
public interface ISessionGoalMarker {

   Integer URGENT_INT = UInteger.get( 1 );
   Integer NOT_URGENT_INT = UInteger.get( 0 );

   void chooseUrgent( IViolation[] violations );

   GoalMarkerStatistics getStatistics();

   int getUrgentLevel( IViolation res );

   Element store( Document doc, long lTimeStamp );
}
