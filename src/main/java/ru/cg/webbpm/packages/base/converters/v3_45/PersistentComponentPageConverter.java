/*
 * Migrates a page by replacing every page object whose prototype id is a key of a fixed table with
 * a new object built on the mapped prototype, keeping the old object's id, name, component root
 * and page. convert(Page) first walks the whole object tree and collects all matches, and only
 * then converts them, so no children list is changed while it is being walked. Each replacement is
 * inserted right after its original in the parent's children list, receives copies of the
 * original's scripts, and then the original is removed. The two static tables share the same keys
 * and are filled once when the class loads.
 */
package ru.cg.webbpm.packages.base.converters.v3_45;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.ComponentManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.PageManager;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Page;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObjectParent;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageConverter;

public class PersistentComponentPageConverter implements PageConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersistentComponentPageConverter.class);

    /**
     * Old prototype id to replacement prototype id; being a key here is the only test that decides
     * whether an object is converted.
     */
    private static final Map<String, String> componentIds = new HashMap<>();
    /**
     * Keyed by the same old prototype ids; names the script on the new prototype that is disabled
     * unless the original already had one with that class ref. Two keys map to the same
     * NumberField ref.
     */
    private static final Map<String, ClassRef> persistenceScriptRefs = new HashMap<>();

    private final ComponentManager componentManager;
    private final PageManager pageManager;

    static {
        // Each component needs an entry in both maps; without a persistence entry the lookup
        // yields null, no clone script equals it, and nothing gets disabled.
        componentIds.put("f9d1332f-646c-4095-a3e8-dbc56a22cb55", "f9a38417-9ad0-412a-9b5f-bbeb450dddd6");
        persistenceScriptRefs.put("f9d1332f-646c-4095-a3e8-dbc56a22cb55", ClassRef.java("component.field.persist", "Autocomplete"));
        componentIds.put("ed8e266c-6874-4c81-8590-65319a3fa576", "8b755f7b-e52b-4800-830a-f01467cd5cbb");
        persistenceScriptRefs.put("ed8e266c-6874-4c81-8590-65319a3fa576", ClassRef.java("component.field.persist", "CheckBox"));
        componentIds.put("1ad1b535-c6f7-45fe-bc0d-f91e94b94b75", "b310f98a-69c6-4e7b-8cdb-f1ab9f9c0d94");
        persistenceScriptRefs.put("1ad1b535-c6f7-45fe-bc0d-f91e94b94b75", ClassRef.java("component.field.persist", "ComboBox"));
        componentIds.put("5b1dbf34-b34d-4f58-88e1-5c3c3c24c9e8", "c6a4e38d-d0b3-46dd-960b-36c7e8beba36");
        persistenceScriptRefs.put("5b1dbf34-b34d-4f58-88e1-5c3c3c24c9e8", ClassRef.java("component.field.persist", "DateTimePicker"));
        componentIds.put("7ce6dcac-4d22-4d1d-8791-de2db199d9d4", "5ec3c3cc-fb4e-4f57-8324-7c1ae0f3ab9f");
        persistenceScriptRefs.put("7ce6dcac-4d22-4d1d-8791-de2db199d9d4", ClassRef.java("component.field.persist", "FiasAddress"));
        componentIds.put("acc7a021-d939-43ca-89bc-0f34df0f58d5", "0a5042ff-406a-482d-9401-a333694f949a");
        persistenceScriptRefs.put("acc7a021-d939-43ca-89bc-0f34df0f58d5", ClassRef.java("component.field.persist", "NumberField"));
        componentIds.put("c388eabc-eb89-4e60-9ea4-681fc0f224af", "312c9663-86b4-4672-97bd-67d313585c00");
        persistenceScriptRefs.put("c388eabc-eb89-4e60-9ea4-681fc0f224af", ClassRef.java("component.field.persist", "NumberField"));
        componentIds.put("8e420ff6-c2c5-48fc-90b0-47ab5d4f1fa0", "2b21a04c-0c12-4b01-8cd9-ae28eea2a0d4");
        persistenceScriptRefs.put("8e420ff6-c2c5-48fc-90b0-47ab5d4f1fa0", ClassRef.java("component.field.persist", "RadioButton"));
        componentIds.put("7c0179e8-8495-4846-a153-2bf5b4e0f45b", "bce312bd-0c82-45e5-89dc-a1af90431c18");
        persistenceScriptRefs.put("7c0179e8-8495-4846-a153-2bf5b4e0f45b", ClassRef.java("component.field.persist", "StaticComboBox"));
        componentIds.put("bfdbd837-ed43-490c-94dc-bfe6335699fe", "abfdde4b-b67e-4e2d-9888-df89896b699c");
        persistenceScriptRefs.put("bfdbd837-ed43-490c-94dc-bfe6335699fe", ClassRef.java("component.field.persist", "StaticRadioButton"));
        componentIds.put("ad0fc490-908d-4b04-b13e-bc0512de26d1", "ba24d307-0b91-4299-ba82-9d0b52384ff2");
        persistenceScriptRefs.put("ad0fc490-908d-4b04-b13e-bc0512de26d1", ClassRef.java("component", "Text"));
        componentIds.put("cf4526a1-96ab-4820-8aa9-62fb54c2b64c", "69af9ec9-d640-499a-bf05-cda6ce64a81f");
        persistenceScriptRefs.put("cf4526a1-96ab-4820-8aa9-62fb54c2b64c", ClassRef.java("component.field.persist", "TextArea"));
        // b3f946b3-4aff-4025-bdc8-66ad1006f498 -> 133ca212-09a6-413a-ac66-e2f6ce188f1f
        componentIds.put("b3f946b3-4aff-4025-bdc8-66ad1006f498", "133ca212-09a6-413a-ac66-e2f6ce188f1f");
        persistenceScriptRefs.put("b3f946b3-4aff-4025-bdc8-66ad1006f498", ClassRef.java("component.field.persist", "TextField"));
        componentIds.put("a0e45f86-f65c-41eb-b448-dd10d9f589ff", "411a9d74-f186-4302-8e54-3dcd8d91722c");
        persistenceScriptRefs.put("a0e45f86-f65c-41eb-b448-dd10d9f589ff", ClassRef.java("component.field.persist", "TimePicker"));
    }

    public PersistentComponentPageConverter(ComponentManager componentManager, PageManager pageManager) {
        this.componentManager = componentManager;
        this.pageManager = pageManager;
    }

    @Override
    public void convert(Page page) {
        LOGGER.info("searching for objects to convert on page {}", pageManager.getPageName(page.getId()));
        Map<PageObject, String> objectsToConvert = searchChildrenForObjects(page);
        LOGGER.info("found {} objects suitable for conversion", objectsToConvert.size());
        // Conversion order follows the HashMap, so it is unspecified; each conversion only edits
        // its own parent's children list.
        objectsToConvert.forEach(this::convert);
        LOGGER.info("\n");
    }

    /**
     * Depth-first search that also descends into objects that matched, so matches nested inside
     * other matches are collected too; objects with a null prototype id are skipped.
     */
    private Map<PageObject, String> searchChildrenForObjects(PageObjectParent pageObject) {
        Map<PageObject, String> objectsToConvert = new HashMap<>();
        pageObject.getChildren().forEach(p -> {
            String prototypeId = p.getPrototypeId();
            String newPrototypeId = componentIds.get(prototypeId);
            if (prototypeId != null && newPrototypeId != null) {
                objectsToConvert.put(p, newPrototypeId);
            }
            objectsToConvert.putAll(searchChildrenForObjects(p));
        });
        return objectsToConvert;
    }

    private PageObject convert(PageObject original, String newPrototypeId) {
        LOGGER.info("converting object:\n> {}", logObject(original));
        PageObject cloned = cloneObjectWithPrototypeId(original, newPrototypeId);
        // Inserting at index + 1 and removing the original afterwards keeps the position: children
        // [A, B, C] with B matched become [A, B, B', C] and then [A, B', C].
        int index = original.getParent().getChildren().indexOf(original);
        original.getParent().getChildren().add(index + 1, cloned);
        // The builder sets no parent, so the link back is set here.
        cloned.setParent(original.getParent());
        LOGGER.info("created persisting version of object:\n> {}", logObject(cloned));
        // Scripts are moved while the original is still attached and readable, before it leaves
        // the list.
        moveScriptsFromOriginalToCloned(original, cloned);
        LOGGER.info("moved scripts from original object");
        LOGGER.info("object converted to persisting version:\n> {}", logObject(cloned));
        original.getParent().getChildren().remove(original);
        LOGGER.info("original object was removed");
        return cloned;
    }

    /**
     * Only identity fields and the page are taken from the original; its children are not copied,
     * and scripts are handled afterwards by moveScriptsFromOriginalToCloned.
     */
    private PageObject cloneObjectWithPrototypeId(PageObject original, String newPrototypeId) {
        PageObject newPrototype = componentManager.getComponentObject(newPrototypeId);
        return new PageObject.PageObjectBuilder()
                .id(original.getId())
                .name(original.getName())
                .prototype(newPrototype)
                .componentRootId(original.getComponentRootId())
                .page(original.getPage().orElse(null))
                .build();
    }

    /**
     * Three passes over the clone's scripts: the original's scripts overwrite same-class ones,
     * scripts flagged removed on the original are dropped, and the prototype's persistence script
     * is switched off if the original lacked it.
     */
    private void moveScriptsFromOriginalToCloned(PageObject original, PageObject cloned) {
        original.getScripts().forEach(script -> {
            // Any clone script with the same class ref is dropped first so the copy replaces it
            // instead of sitting next to it.
            cloned.getScripts().removeIf(s -> s.getClassRef().equals(script.getClassRef()));
            cloned.getScripts().add(script.copy());
        });
        List<Script> removedScripts = original.getScripts().getAllItems().stream()
                .filter(Script::isRemoved)
                .collect(Collectors.toList());
        // Matches by equality against the original's removed scripts, undoing copies made in the
        // first pass for scripts the original had marked removed.
        cloned.getScripts().removeIf(removedScripts::contains);
        ClassRef persistenceScriptRef = persistenceScriptRefs.get(original.getPrototypeId());
        // A persistence script that came from the new prototype stays disabled; one the original
        // already had keeps the enabled state that was copied.
        cloned.getScripts().stream()
                .filter(s -> s.getClassRef().equals(persistenceScriptRef) && !original.hasScript(s.getClassRef()))
                .forEach(s -> s.setEnabled(false));
    }

    /**
     * Resolves the prototype's component name on every call, for both originals and clones.
     */
    private String logObject(PageObject pageObject) {
        return String.format("object %s // %s inheriting from %s",
                pageObject.getName(),
                pageObject.getPrototypeId(),
                componentManager.getComponent(pageObject.getPrototypeId()).getName());
    }
}
