/*
 * Checks that migrating from 3.0.2 to 3.0.3 runs a converter that prints the project name and then
 * one line for each page object. Objects are visited parent first, then its children, then the
 * next sibling. Standard output is swapped for a buffer during the run and restored in finally.
 */
package ru.cg.webbpm.packages.base.converters;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.cg.webbpm.studio.core.api.migrations.Version;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.cg.webbpm.packages.base.converters.TestProject.object;

class PackageLoadingTest {

    @Test
    void dummyConverterPrintsTheProjectThenEveryObjectOfThePage() {
        TestProject project = new TestProject();
        PageObject form = object(project.page, "form");
        object(form, "field");
        object(project.page, "footer");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            project.migrate(new Version(3, 0, 2), new Version(3, 0, 3));
        } finally {
            // Restores the original stream even if the run throws, so later tests print normally.
            System.setOut(out);
        }
        // form, then its child field, then footer: depth-first page order.
        assertEquals(List.of("Open project is test-project", "Converting form", "Converting field", "Converting footer"),
                printed.toString().lines().toList());
    }
}
