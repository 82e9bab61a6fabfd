/*
 * Turns a textual response holding a JSON array of code duplicates into canonical JSON text.
 * CodeDuplicateParserV1_7 parses the array into CodeDuplicate objects, which
 * CodeDuplicateSerializer writes as one canonical object whose string form is returned.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.transform;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.CodeDuplicate;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_7.staticanalysis.CodeDuplicateParserV1_7;
import com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.staticanalysis.CodeDuplicateSerializer;

import java.util.List;

public final class CodeDuplicateResponseTransformer implements IStringTransformer {
    @Override
    public String transform(String value) {
        // The input must be the text of a JSON array of duplicates.
        JSONArray array = new JSONArray(value);
        List<CodeDuplicate> duplicates = CodeDuplicateParserV1_7.parseCodeDuplicates(array);
        JSONObject canonicalObj = CodeDuplicateSerializer.serializeCodeDuplicatesToObject(duplicates);
        return canonicalObj.toString();
    }
}
