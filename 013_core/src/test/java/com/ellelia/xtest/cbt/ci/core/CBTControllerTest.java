package com.ellelia.xtest.cbt.ci.core;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.cbt.ci.core.io.FileHash;
import com.ellelia.xtest.cbt.ci.core.test.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public class CBTControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Test ids have four '#'-separated parts; the third, e.g. demo.CalcTest, is the name the
	 * assertions compare.
	 */
	private static final String CALC_TEST = "demo#CalcTest#demo.CalcTest#testAdd()";
	private static final String GREETER_TEST = "demo#GreeterTest#demo.GreeterTest#testHello()";
	private static final String PARSER_TEST = "demo#ParserTest#demo.ParserTest#testParse()";

	/**
	 * A project whose reference run saw Calc, Greeter and Parser with a test each; Calc is then
	 * changed. Only CalcTest covers Calc; ParserTest failed in the reference run.
	 */
	@org.junit.Test
	public void selectsTestsCoveringModifiedSources() throws Exception {
		File root = tmp.newFolder("project");
		File calc = write(root, "src/main/java/demo/Calc.java", "class Calc { int add(int a, int b) { return a + b; } }");
		File greeter = write(root, "src/main/java/demo/Greeter.java", "class Greeter { }");
		File parser = write(root, "src/main/java/demo/Parser.java", "class Parser { }");
		File calcTest = write(root, "src/test/java/demo/CalcTest.java", "class CalcTest { }");
		File greeterTest = write(root, "src/test/java/demo/GreeterTest.java", "class GreeterTest { }");
		File parserTest = write(root, "src/test/java/demo/ParserTest.java", "class ParserTest { }");

		File coverage = new File(root, "coverage.xml");
		// Calc also has a NO_TEST context, which must not appear among the selected tests.
		Files.write(coverage.toPath(), ("<Coverage><Locations>"
				+ loc("1", "src/main/java/demo/Calc.java", calc)
				+ loc("2", "src/main/java/demo/Greeter.java", greeter)
				+ loc("3", "src/main/java/demo/Parser.java", parser)
				+ "</Locations><CoverageData>"
				+ "<CvgData locRef=\"1\"><DynCvg><CtxCvg test=\"" + CALC_TEST + "\"/><CtxCvg test=\"NO_TEST\"/></DynCvg></CvgData>"
				+ "<CvgData locRef=\"2\"><DynCvg><CtxCvg test=\"" + GREETER_TEST + "\"/></DynCvg></CvgData>"
				+ "<CvgData locRef=\"3\"><DynCvg><CtxCvg test=\"" + PARSER_TEST + "\"/></DynCvg></CvgData>"
				+ "</CoverageData></Coverage>").getBytes(StandardCharsets.UTF_8));
		File report = new File(root, "report.xml");
		// ParserTest is marked failed here, so it is selected although Parser never changes.
		Files.write(report.toPath(), ("<ResultsSession><Tests>"
				+ "<Test locRef=\"11\" id=\"" + CALC_TEST + "\" name=\"testAdd()\" pass=\"1\"/>"
				+ "<Test locRef=\"12\" id=\"" + GREETER_TEST + "\" name=\"testHello()\" pass=\"1\"/>"
				+ "<Test locRef=\"13\" id=\"" + PARSER_TEST + "\" name=\"testParse()\" fail=\"1\"/>"
				+ "</Tests><Locations>"
				+ loc("11", "src/test/java/demo/CalcTest.java", calcTest)
				+ loc("12", "src/test/java/demo/GreeterTest.java", greeterTest)
				+ loc("13", "src/test/java/demo/ParserTest.java", parserTest)
				+ "</Locations></ResultsSession>").getBytes(StandardCharsets.UTF_8));

		// the change after the reference run
		Files.write(calc.toPath(), "class Calc { int add(int a, int b) { return b + a; } }".getBytes(StandardCharsets.UTF_8));

		// paths relative to the project root, as the build plug-ins may pass them
		CBTContext context = new CBTContext("coverage.xml", root.getPath(), "report.xml", true, true);
		// Only Calc's hash differs from the reports, so GreeterTest alone is excluded.
		new CBTController(context).runAnalysis();
		assertEquals(names("demo.CalcTest", "demo.ParserTest"), names(context.getTestsToInclude()));
		assertEquals(names("demo.GreeterTest"), names(context.getTestsToExclude()));

		// a second run on the same context starts from the new state: Greeter changed as well
		Files.write(greeter.toPath(), "class Greeter { String hello() { return \"hi\"; } }".getBytes(StandardCharsets.UTF_8));
		// The reports still carry the old hashes, so Calc and Greeter both count as changed and
		// nothing is excluded.
		new CBTController(context).runAnalysis();
		assertEquals(names("demo.CalcTest", "demo.GreeterTest", "demo.ParserTest"), names(context.getTestsToInclude()));
		assertEquals(names(), names(context.getTestsToExclude()));
	}

	private static File write(File root, String path, String content) throws IOException {
		Path file = root.toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		return file.toFile();
	}

	private static String loc(String locRef, String path, File file) {
		// The hash is taken when the report is built, so later writes to the file count as
		// changes; the uri's /ws/demo/ prefix differs from the temporary root.
		return "<Loc locRef=\"" + locRef + "\" uri=\"file:///ws/demo/" + path + "\" hash=\"" + FileHash.hashFile(file) + "\"/>";
	}

	/**
	 * TreeSet makes the comparisons independent of order and drops duplicate names.
	 */
	private static Set<String> names(String... names) {
		Set<String> result = new TreeSet<>();
		for (String name : names) {
			result.add(name);
		}
		return result;
	}

	private static Set<String> names(Collection<Test> tests) {
		Set<String> result = new TreeSet<>();
		for (Test test : tests) {
			result.add(test.getFullyQualifiedName());
		}
		return result;
	}
}
