/*
 * SAX handler that collects goals for one analyzer id into a GlobalGoalsInfo. A Goals start tag
 * sets the global-use flag and active ids and starts a fresh list, each Goal start tag is turned
 * into a Goal and appended, and the Goals end tag bundles them. Callers read the result through
 * getReadGoals once parsing ends.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.results.goals.Goal;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoalsXmlReader extends DefaultHandler {

  private boolean _bUseGlobalGoals = false;
  private List _readGoals = null;
  private String[] _asActiveGoalIds = null;
  private GlobalGoalsInfo _goalsInfo = null;
  private final String _sAnalyzerId;

  public GoalsXmlReader(String sAnalyzerId) {
    _sAnalyzerId = sAnalyzerId;
  }

  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
   *      java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(String sUri, String sLocalName, String sQName, Attributes attributes)
    throws SAXException {

    if ("Goals".equals(sQName)) {
      // Goals node.

      final String sUseGlobalGoals = attributes.getValue("useGlobal");
      // Boolean.valueOf yields true only for "true" in any letter case, so a missing attribute or
      // "yes" both give false.
      _bUseGlobalGoals = Boolean.valueOf(sUseGlobalGoals).booleanValue();

      final String sActiveIds = attributes.getValue("active");
      _asActiveGoalIds = GoalsXmlUtil.getActiveIds(sActiveIds);

      _readGoals = new ArrayList();

    } else if ("Goal".equals(sQName)) {
      // Goal node.

      final GoalXmlReader goalReader = new GoalXmlReader(_sAnalyzerId);
      // A new reader is made per Goal and given only this start tag, so it sees the tag's
      // attributes but none of its child elements.
      goalReader.startElement(sUri, sLocalName, sQName, attributes);

      final Goal goal = goalReader.getReadGoal();
      // Goals the reader could not build are dropped from the list.
      if (goal != null) {
        _readGoals.add(goal);
      }
    }

  }

  /*
   * (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
   *      java.lang.String)
   */
  public void endElement(String sUri, String sLocalName, String sQName) throws SAXException {
    // Only the closing Goals tag finishes the result; every other end tag is ignored.
    if (!"Goals".equals(sQName)) {
      return;
    }

    // Both fields are set only by a Goals start tag, so their absence means the document lacked
    // it, and _goalsInfo stays null.
    if (_readGoals == null || _asActiveGoalIds == null) {
      Logger.getLogger().error("Failed to read global goals info due to wrong xml document format.");
      return;
    }

    final Goal[] aGoals = (Goal[])_readGoals.toArray(new Goal[_readGoals.size()]);
    _goalsInfo = new GlobalGoalsInfo(_bUseGlobalGoals, aGoals, _asActiveGoalIds);

  }

  /**
   * Returns information about goals. Proper and valid content should be read previously using this
   * reader instance.
   * 
   * @return information about goals or <code>null</code> if failed to read goals data.
   */
  public GlobalGoalsInfo getReadGoals() {
    // Stays null until a Goals element has closed successfully.
    return _goalsInfo;
  }
}
