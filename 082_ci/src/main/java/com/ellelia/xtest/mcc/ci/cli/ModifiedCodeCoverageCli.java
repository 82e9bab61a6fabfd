/*
 * Reads baseline and target coverage report files named on the command line, asks the report
 * processor which lines changed between them, and prints a JSON array with one object per
 * resource. main fills two file lists through parseArgs, which also checks that each path exists.
 * Only when both lists are non-empty does it run the processor, sort the results with the resource
 * comparator and serialize them. Argument errors print usage to stderr. An IOException during
 * processing prints a stack trace, and nothing goes to stdout.
 */
package com.ellelia.xtest.mcc.ci.cli;

import com.ellelia.xtest.mcc.ci.core.AcceptAllResourceFilter;
import com.ellelia.xtest.mcc.ci.core.ResourceCoverageModifiedLines;
import com.ellelia.xtest.mcc.ci.core.ResourceCoverageModifiedLinesComparator;
import com.ellelia.xtest.mcc.ci.core.ResourceCoverageModifiedLinesReportProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModifiedCodeCoverageCli {

    /**
     * Option tokens that switch which list the following path arguments join. They are matched
     * exactly, so a token like "--baseline=x" starts with a dash and is rejected as an unknown
     * option.
     */
    static final String BASELINE_FILE_ARG = "--baseline";
    static final String TARGET_FILE_ARG = "--target";

    public static void main(String[] args) throws IOException {

        List<File> baselineReportFiles = new ArrayList<File>();
        List<File> targetReportFiles = new ArrayList<File>();
        // parseArgs fills these two lists in place, and they are its real output besides the
        // success flag.
        boolean parsingSucceeded = parseArgs(Arrays.asList(args), baselineReportFiles, targetReportFiles);
        if (!parsingSucceeded) {
            printUsage();
            return;
        }

        try {
            // The filter given here accepts every resource, so no resource is excluded by its
            // search path or hash.
            List<ResourceCoverageModifiedLines> results = ResourceCoverageModifiedLinesReportProcessor.findModifiedLines(baselineReportFiles, targetReportFiles, new AcceptAllResourceFilter());
            // Sorting fixes the order of the JSON output, and the comparator decides that order.
            Collections.sort(results, new ResourceCoverageModifiedLinesComparator());

            JSONArray resultsArray = serializeResults(results);
            // An indent factor of 2 pretty-prints the array, and an empty result list prints as
            // "[]".
            System.out.println(resultsArray.toString(2));
        } catch (IOException e) {
            // The failure is reported only on stderr, so stdout stays empty for this run.
            e.printStackTrace();
        }

    }

    /**
     * Walks the arguments left to right as a small state machine: --baseline or --target selects
     * the current list, and every later non-option token is a path added to it until the other
     * flag appears. Flags may repeat, so "--baseline a --target b --baseline c" gives baseline [a,
     * c] and target [b]. It returns false on an unknown dash option, on a path before any flag, or
     * on a path that does not exist, and the lists may already hold earlier files by then.
     */
    public static boolean parseArgs(List<String> args, List<File> baselineFiles, List<File> targetFiles) throws IOException {

        try {
            boolean readingBaselineFiles = false;
            boolean readingTargetFiles = false;
            for (String arg : args) {
                switch (arg) {
                    case BASELINE_FILE_ARG:
                        readingBaselineFiles = true;
                        readingTargetFiles = false;
                        break;
                    case TARGET_FILE_ARG:
                        readingBaselineFiles = false;
                        readingTargetFiles = true;
                        break;
                    default:
                        // Any dash-prefixed token other than the two flags is rejected rather than
                        // treated as a file name, including a lone "-".
                        if (arg.startsWith("-")) {
                            System.err.println("Unknown option: " + arg);
                            return false;
                        }

                        // getFile throws for a missing path after printing its message, and the
                        // catch below turns that into a false return, so later arguments are never
                        // examined.
                        File file = getFile(arg);
                        if (readingBaselineFiles) {
                            baselineFiles.add(file);
                        } else if (readingTargetFiles) {
                            targetFiles.add(file);
                        } else {
                            // A path that appears before either flag has no list to join.
                            System.err.println("Unknown option: " + arg);
                            return false;
                        }
                }
            }
        } catch (IOException e) {
            return false;
        }

        // both arguments must be supplied and must have at least one file
        return !baselineFiles.isEmpty() && !targetFiles.isEmpty();
    }

    /**
     * Only existence is checked, so a directory path is accepted as well. The absolute path in the
     * message shows how a relative argument was resolved against the working directory.
     */
    private static File getFile(String arg) throws IOException {
        File file = new File(arg);
        if (!file.exists()) {
            System.err.println("File does not exist: " + arg + " (" + file.getAbsolutePath() + ")");
            throw new FileNotFoundException(arg);
        }
        return file;
    }

    /**
     * Written to stderr so the usage text never mixes with JSON on stdout.
     */
    private static void printUsage() {
        System.err.println("Usage:\n" +
                "java -jar ModifiedCodeCoverage.jar --baseline [files] --target [files]\n" +
                "\n" +
                "Uses coverage files as input.  Multiple baseline files and multiple target\n" +
                "can be used.\n" +
                "\n" +
                "For example, use the '*' glob in bash to specify multiple files, where\n" +
                "baseline files are in the directory 'b' and target files are in 't':\n" +
                "\n" +
                "java -jar ModifiedCodeCoverage.jar --baseline b/*.xml --target t/*.xml\n" +
                "\n" +
                "The coverage files must have line hashes to calculate modified lines.\n" +
                "That is, you need this setting in your localsettings.properties for\n" +
                "Jtest or another Acme tool:\n" +
                "\n" +
                "report.coverage.line.hashes=true\n" +
                "\n" +
                "If neither target not baseline files have line hashes, then no\n" +
                "modified lines are found.\n" +
                "\n" +
                "If only baseline files have line hashes, then no modified lines\n" +
                "are found.\n" +
                "\n" +
                "If only target files have line hashes, then all coverable lines in\n" +
                "modified files will be returned as modified.  A file is considered\n" +
                "modified if the file's hash has changed (or the file is new).");
    }

    private static JSONArray serializeResults(List<ResourceCoverageModifiedLines> results)
    {
        JSONArray array = new JSONArray();
        for (ResourceCoverageModifiedLines result : results) {
            JSONObject obj = new JSONObject();
            // The object can be added before it is filled because the array keeps the reference,
            // so the later puts still appear in the output.
            array.put(obj);

            JSONObject resourceObj = new JSONObject();
            obj.put("resource", resourceObj);
            resourceObj.put("searchPath", result.coverage.resource.searchPath)
                    .put("hash", result.coverage.resource.hash);

            obj.put("modifiedLines", result.getModifiedLineNumbers());
            obj.put("coveredLines", result.getCoveredLineNumbers());
            obj.put("notCoveredLines", result.getNotCoveredLineNumbers());
        }
        return array;
    }

}
