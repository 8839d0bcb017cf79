/*
 * Marks as removed the script on a page whose class is, or inherits from, the component
 * SelectableBaseGrid. The constructor asks MetadataUtils once about that class reference through
 * the metadata manager and keeps the answer in a flag. On each page, convert reads that flag first
 * and returns before any lookup when it is set. Otherwise it searches the page and flags the
 * script it finds.
 */
package ru.cg.webbpm.packages.base.converters.v3_21;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * Конвертер для страниц, на которых найден скрипт "SelectableBaseGrid",
 * удаляет его.
 */
public class SelectableGridRemoveConverter implements PageObjectConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectableGridRemoveConverter.class);
    private static final ClassRef SELECTABLE_CLASS_REF = ClassRef.ts("component", "SelectableBaseGrid");
    private final MetadataManager metadataManager;
    /**
     * This is fixed at construction, so when it is true every convert call leaves pages untouched
     * for the whole life of this converter.
     */
    private final boolean outdatedClassRef;

    public SelectableGridRemoveConverter(final MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
        ClassRef[] classRefs = new ClassRef[]{SELECTABLE_CLASS_REF};
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
    }

    @Override
    public void convert(PageObject pageObject) {
        if (outdatedClassRef) {
            return;
        }
        // The search goes through the metadata manager so that a script whose class inherits from
        // SelectableBaseGrid is matched as well as the base class itself.
        Optional<Script> selectableScriptOptional = PageObjectUtils.getScriptWithInheritedClassRef(
                pageObject, SELECTABLE_CLASS_REF, metadataManager);
        if (!selectableScriptOptional.isPresent()) {
            return; // если не существует скриптов "SelectableBaseGrid", то выходим
        }
        
        Script selectableScript = selectableScriptOptional.get();
        // Only the removed mark is set, and the script stays in the page object's script list.
        // Only the single script returned by the lookup is affected.
        selectableScript.setRemoved(true); // иначе помечаем на удаление

        LOGGER.info("Page object {} was successfully converted. Selectable scripts were deleted.", pageObject.getId());
    }

    /**
     * Возвращает ли classRef != null и отсутствует ли метадата, относящаяся к заданному classRef.
     */
    private boolean isOutdated(ClassRef classRef) {
        return classRef != null && metadataManager.getMetadata(classRef) == null;
    }

}
