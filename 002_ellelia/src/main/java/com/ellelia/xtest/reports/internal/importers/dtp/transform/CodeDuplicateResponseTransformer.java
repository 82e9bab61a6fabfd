package com.ellelia.xtest.reports.internal.importers.dtp.transform;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.CodeDuplicate;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_7.staticanalysis.CodeDuplicateParserV1_7;
import com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.staticanalysis.CodeDuplicateSerializer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a DTP code duplicate response into canonical JSON. Holds no state, so one instance may be
 * reused for any number of calls.
 */
public final class CodeDuplicateResponseTransformer implements IStringTransformer {

  /**
   * Converts DTP code duplicates into their canonical form.
   *
   * @param value DTP format string of Code Duplicate tags to be transformed.
   * @return Canonical format string of the code duplicates.
   */
  public String transform(String value) {

    // The input must be a JSON array at top level; a JSON object or malformed text makes the
    // org.json parser throw instead of returning an empty result.
    JSONArray array = new JSONArray(value);
    List<CodeDuplicate> duplicates = CodeDuplicateParserV1_7
      .parseCodeDuplicates(array);

    JSONObject canonicalObj = CodeDuplicateSerializer
      .serializeCodeDuplicatesToObject(duplicates);

    return canonicalObj.toString();
  }
}
