/*
 * Builds a studio over the working directory, registers class metadata and a page with three
 * scripted objects, then loads the converters package, migrates the page across a version range
 * and prints the resulting object tree. The helpers split the work: script turns alternating name
 * and value arguments into a property map, add links a new object to the page from both sides, and
 * print walks the tree recursively, rendering each property through text. All registration is done
 * before loadPackage and migrate are called.
 */
package ru.cg.webbpm.packages.base.example;

import java.nio.file.Path;
import java.util.List;

import ru.cg.webbpm.packages.base.converters.ConvertersConfig;
import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.Studio;
import ru.cg.webbpm.studio.core.api.migrations.Version;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Page;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObjectParent;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * Does the studio's part for the package: opens a project in the current folder, loads
 * {@link ConvertersConfig} and migrates a small page from version 3.0.0 to 5.4.0.
 */
public class MigrationExample {

    public static void main(String[] args) {
        Studio studio = new Studio(Path.of("").toAbsolutePath());
        MetadataManager metadata = studio.getMetadataManager();
        // the classes of the page's scripts, and those that converters of the whole range check every script against
        ClassMetadata baseGrid = metadata.register(new ClassMetadata(ClassRef.ts("component", "BaseGrid")));
        // The registered BaseGrid metadata is passed as the second constructor argument, which is
        // why BaseGrid is registered on the line above.
        ClassMetadata editableGrid = metadata.register(new ClassMetadata(ClassRef.ts("component.editablegrid", "EditableGrid"), baseGrid));
        ClassMetadata moneyField = metadata.register(new ClassMetadata(ClassRef.ts("component.field", "MoneyField")));
        ClassMetadata dateTimePicker = metadata.register(new ClassMetadata(ClassRef.ts("component.field", "DateTimePicker")));
        // The returned metadata is discarded here, because no script built below refers to these
        // classes.
        for (ClassRef ref : List.of(ClassRef.ts("", "boolean"), ClassRef.ts("component", "SelectableBaseGrid"),
                ClassRef.ts("component.container", "FilterGroup"), ClassRef.java("rpc.field", "ComboBoxRpcService"),
                ClassRef.java("rpc.field", "RadioButtonRpcService"), ClassRef.java("service.field", "SearchRpcService"),
                ClassRef.ts("component", "ComboBoxBase"), ClassRef.ts("component", "Text"),
                ClassRef.ts("component.field", "CheckBox"), ClassRef.ts("component.field", "NumberField"),
                ClassRef.ts("component.field", "TextBase"), ClassRef.ts("component.field", "TimePicker"),
                ClassRef.ts("component.field", "StaticRadioButtonGroup"))) {
            metadata.register(new ClassMetadata(ref));
        }

        Page page = new Page("example-page", "Example page");
        studio.getPageManager().register(page);
        // No name and value pairs are passed, so the grid script starts with an empty property
        // map.
        add(page, "grid", script("grid", editableGrid));
        add(page, "date", script("date", dateTimePicker, "value", "2026-12-11", "minDate", "2026-01-01"));
        // Three pairs make six variable arguments, and the two separator values are a space and a
        // comma.
        add(page, "money", script("money", moneyField, "prefix", "₽", "thousandsSeparator", " ", "centsSeparator", ","));

        studio.loadPackage(ConvertersConfig.class);
        // The printout below reads this same page object, so what it shows is the state left by
        // this call.
        studio.migrate(page, new Version(3, 0, 0), new Version(5, 4, 0));

        System.out.println("Page " + page.getName() + " after the migration:");
        print(page, "  ");
    }

    /**
     * namesAndValues must have even length, with names at even indexes and values at odd ones; an
     * odd length makes the last read run past the end and throw ArrayIndexOutOfBoundsException.
     */
    private static Script script(String objectId, ClassMetadata metadata, String... namesAndValues) {
        ComplexValue properties = new ComplexValue();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.put(namesAndValues[i], (Object) namesAndValues[i + 1]);
        }
        // The script id is the object id plus a suffix, so "date" gives "date-script", and the
        // class reference is taken from the metadata itself.
        return new Script(objectId + "-script", metadata.getClassRef(), null, metadata, properties);
    }

    private static void add(Page page, String id, Script script) {
        PageObject object = new PageObject.PageObjectBuilder().id(id).name(id).scripts(List.of(script)).build();
        // The parent link is set on the object and the object is added to the page's children, so
        // both directions of the tree agree.
        object.setParent(page);
        page.getChildren().add(object);
    }

    /**
     * Depth first: each object's children are printed two spaces deeper than the object, so
     * top-level objects get "  " and their children get "    ".
     */
    private static void print(PageObjectParent parent, String indent) {
        for (PageObject object : parent.getChildren()) {
            System.out.println(indent + "object " + object.getId() + " (prototype " + object.getPrototypeId() + ")");
            for (Script script : object.getScripts()) {
                System.out.println(indent + "  script " + script.getClassRef() + (script.isEnabled() ? "" : " (disabled)"));
                script.getProperties().forEach((name, value) -> System.out.println(indent + "    " + name + " = " + text(value)));
            }
            print(object, indent + "  ");
        }
    }

    /**
     * A complex value renders as braces with name and value entries, an array renders as a
     * bracketed list, and anything else goes through String.valueOf, so a null simple value prints
     * as "null".
     */
    private static String text(PropertyValue value) {
        if (value.isComplex()) {
            StringBuilder text = new StringBuilder("{");
            // length() is greater than 1 once anything follows the opening brace, so a separator
            // precedes every entry but the first; entries a=1 and b=2 give {a: 1, b: 2}.
            value.getComplex().forEach((name, child) -> text.append(text.length() > 1 ? ", " : "").append(name).append(": ").append(text(child)));
            return text.append("}").toString();
        }
        if (value.isArray()) {
            // Each item's value is rendered recursively, and List.toString joins the results as
            // [x, y].
            return value.getArray().stream().map(item -> text(item.getValue())).toList().toString();
        }
        return String.valueOf(value.getSimple());
    }
}
