/*
 * Builds the test page and its class metadata and runs migrations over it. meta and classes
 * register ClassMetadata with the Studio's metadata manager. The static helpers script, complex,
 * array and properties assemble scripts and property values from alternating name and value
 * arguments, and object and attach hang page objects on a parent. migrate loads ConvertersConfig
 * into the Studio and migrates the single page registered in the constructor.
 */
package ru.cg.webbpm.packages.base.converters;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.Studio;
import ru.cg.webbpm.studio.core.api.migrations.Version;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Page;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObjectParent;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ArrayItem;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;

/**
 * A project for the tests: its metadata and one page, migrated by {@link Studio} with the package loaded.
 */
final class TestProject {
    final Studio studio = new Studio(Path.of("test-project"));
    final Page page = new Page("page", "Test page");

    TestProject() {
        studio.getPageManager().register(page);
    }

    /**
     * Registers the metadata with the Studio and returns what register returns; the tests use that
     * result as the class's metadata, and the parents given become its ancestors.
     */
    ClassMetadata meta(ClassRef classRef, ClassMetadata... parents) {
        return studio.getMetadataManager().register(new ClassMetadata(classRef, parents));
    }

    void classes(ClassRef... classRefs) {
        for (ClassRef classRef : classRefs) {
            meta(classRef);
        }
    }

    /** A script of that class; each name is followed by its value, a property value or a plain one. */
    static Script script(String id, ClassMetadata metadata, Object... namesAndValues) {
        return new Script(id, metadata.getClassRef(), null, metadata, properties(namesAndValues));
    }

    static PropertyValue complex(Object... namesAndValues) {
        // The complex value is created empty and then filled from the name and value pairs.
        PropertyValue complex = PropertyValue.complex(null, null);
        complex.setComplex(properties(namesAndValues));
        return complex;
    }

    static PropertyValue array(PropertyValue... items) {
        PropertyValue array = PropertyValue.array(null, null);
        array.setArray(Arrays.stream(items).map(ArrayItem::new).toList());
        return array;
    }

    static ComplexValue properties(Object... namesAndValues) {
        ComplexValue properties = new ComplexValue();
        // Reads the arguments in pairs: ("mapping", "fields", "template", "invoice") gives two
        // properties. An odd count throws ArrayIndexOutOfBoundsException at the last name, and a
        // name that is not a String throws ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            // The cast selects the put overload for property values at compile time; any other
            // value goes to the overload that takes a plain value.
            if (namesAndValues[i + 1] instanceof PropertyValue) {
                properties.put(name, (PropertyValue) namesAndValues[i + 1]);
            } else {
                properties.put(name, namesAndValues[i + 1]);
            }
        }
        return properties;
    }

    static PageObject object(PageObjectParent parent, String id, Script... scripts) {
        // The object's id is also used as its name.
        return attach(parent, new PageObject.PageObjectBuilder().id(id).name(id).scripts(List.of(scripts)).build());
    }

    static PageObject attach(PageObjectParent parent, PageObject object) {
        // Links both ways: the child records its parent, and the parent lists the child.
        object.setParent(parent);
        parent.getChildren().add(object);
        return object;
    }

    /** Loads the package and migrates the page to that SNAPSHOT version from the minor version below it. */
    void migrate(int major, int minor, int patch) {
        // For example, migrate(3, 89, 0) runs from 3.88.0 to 3.89.0-SNAPSHOT; the patch number
        // appears only in the target version.
        migrate(new Version(major, minor - 1, 0), new Version(major, minor, patch, "SNAPSHOT"));
    }

    void migrate(Version from, Version to) {
        // The converters package is loaded on every call, right before migrating.
        studio.loadPackage(ConvertersConfig.class);
        studio.migrate(page, from, to);
    }


}
