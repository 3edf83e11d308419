/*
 * Runs SpotBugs once, before all tests, over the four compiled example classes and keeps only
 * MAP_KEY_UNEXPECTED reports as strings. The shared sets are split by whether a string has a dot,
 * so local and field reports are checked by separate tests. A third test copies the sources into a
 * fresh tree, first without a key list and then with one naming an absent class, and expects the
 * analysis to fail both times.
 */
package com.custom.detector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import edu.umd.cs.findbugs.BugAnnotation;
import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.MethodAnnotation;
import edu.umd.cs.findbugs.StringAnnotation;
import edu.umd.cs.findbugs.test.SpotBugsRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in SpotBugs over the example project, whose classes are compiled with the tests.
 * Reports read "method.variable:line" for locals and "field:line" for field stores.
 */
class MyDetectorTest {

    private static final Path EXAMPLE_SOURCES = Path.of("example/src/main/java");
    /**
     * Paths without extension: analyse appends .class and the copy test appends .java.
     */
    private static final List<String> EXAMPLE_FILES = List.of("com/example/BaseKey", "com/example/SpecialKey", "com/example/Maps",
            "com/example/Names");
    private static Set<String> localReports;
    private static Set<String> fieldReports;

    @BeforeAll
    static void analyseExample() {
        localReports = new TreeSet<>();
        fieldReports = new TreeSet<>();
        // Field reports carry no method prefix, so the dot picks the set: locals.special:29 goes
        // to localReports and byBase:18 to fieldReports.
        for (String report : analyse(EXAMPLE_SOURCES)) {
            (report.contains(".") ? localReports : fieldReports).add(report);
        }
    }

    @Test
    void reportsMapLocalsKeyedByListedClassOrItsSuperclass() {
        // Not names (other key), list (not a Map) nor rawLocal (raw Map).
        assertEquals(Set.of("locals.special:29", "locals.base:30"), localReports);
    }

    @Test
    void reportsStoresToMapFieldsKeyedByListedClassOrItsSuperclass() {
        // The static store in <clinit> and the instance store in the constructor; not byName, keys, raw nor the
        // String-keyed bySpecial of Names.
        assertEquals(Set.of("byBase:18", "bySpecial:22"), fieldReports);
    }

    @Test
    void failsAnalysisWhenKeyListIsMissingOrNamesUnknownClass(@TempDir Path root) throws IOException {
        Path sources = root.resolve("java");
        // Builds a java folder but no resources folder, so no className.txt sits beside the
        // sources.
        for (String file : EXAMPLE_FILES) {
            Files.createDirectories(sources.resolve(file).getParent());
            Files.copy(EXAMPLE_SOURCES.resolve(file + ".java"), sources.resolve(file + ".java"));
        }
        // First failure: the key list is absent.
        assertThrows(AssertionError.class, () -> analyse(sources));

        Files.createDirectories(root.resolve("resources"));
        // Second failure: the list exists beside the java folder but names a class that is not
        // among the analysed ones.
        Files.writeString(root.resolve("resources/className.txt"), "com.example.Missing\n");
        assertThrows(AssertionError.class, () -> analyse(sources));
    }

    private static Set<String> analyse(Path sourceDir) {
        // The bytecode is always the compiled copy under target/test-classes; only the source
        // directory handed to the engine changes between calls.
        Path[] classes = EXAMPLE_FILES.stream().map(file -> Path.of("target/test-classes", file + ".class")).toArray(Path[]::new);
        Set<String> reports = new TreeSet<>();
        for (BugInstance bug : new SpotBugsRunner().performAnalysis(
                engine -> engine.getProject().addSourceDirs(List.of(sourceDir.toAbsolutePath().toString())), classes)) {
            // Other bug types from the engine are ignored.
            if (!bug.getType().equals("MAP_KEY_UNEXPECTED")) {
                continue;
            }
            // When this is null, the string gets no method prefix.
            MethodAnnotation method = bug.getPrimaryMethod();
            for (BugAnnotation annotation : bug.getAnnotations()) {
                if (annotation instanceof StringAnnotation) {
                    // One string per StringAnnotation; the TreeSet drops duplicates.
                    reports.add((method == null ? "" : method.getMethodName() + ".") + ((StringAnnotation) annotation).getValue()
                            + ":" + bug.getPrimarySourceLineAnnotation().getStartLine());
                }
            }
        }
        return reports;
    }
}
