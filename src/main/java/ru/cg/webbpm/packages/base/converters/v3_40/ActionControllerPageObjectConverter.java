/*
 * Marks an empty ActionController script on a page as removed, but only when the page has other
 * active scripts. The constructor computes a flag once from MetadataUtils for the ActionController
 * class reference, and convert returns at once when it is set. Otherwise convert finds the script
 * through the metadata manager, which also matches inheriting classes. It then counts the page's
 * scripts not yet marked removed and asks ScriptUtils whether the script has content. The removed
 * mark is set only after all of these checks pass.
 */
package ru.cg.webbpm.packages.base.converters.v3_40;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

/**
 * Конвертер удаляет пустой скрипт "ActionController" со страницы;
 * если на странице только один активный скрипт, конвертер не производит никаких изменений.
 */
public class ActionControllerPageObjectConverter implements PageObjectConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionControllerPageObjectConverter.class);
    private static final ClassRef ACV1_SCRIPT_REF = ClassRef.ts("webbpm.ui_scripting", "ActionController");
    private final MetadataManager metadataManager;
    /**
     * This is set once in the constructor, and when it is true every convert call leaves the page
     * unchanged.
     */
    private final boolean outdatedClassRef;

    public ActionControllerPageObjectConverter(MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
        ClassRef[] classRefs = new ClassRef[] {ACV1_SCRIPT_REF};
        this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
    }

    @Override
    public void convert(PageObject pageObject) {
        if (outdatedClassRef) {
            return;
        }
        Optional<Script> scriptOptional = PageObjectUtils.getScriptWithInheritedClassRef(pageObject, ACV1_SCRIPT_REF, metadataManager);
        // The count includes the ActionController itself. If it is the only active script, the
        // size is 1 and the page is kept as is. If one other active script is present, the size is
        // 2 and the checks go on.
        if (!scriptOptional.isPresent() || (getEnableScripts(pageObject).size() == 1)) {
            return; // если скрипта "ActionController" нет или на странице один активный скрипт, то конвертер выходит
        }

        Script script = scriptOptional.get();
        // A non-empty controller is kept, and the log line still reports the page as converted
        // even though nothing was changed.
        if (ScriptUtils.isNotEmpty(script)) {
            LOGGER.info("Page object {} was successfully converted. ActionController is not empty, so is not removed", pageObject.getId());
            return; // если скрипт не пустой, то выходим
        }
        script.setRemoved(true); // иначе помечаем на удаление
        LOGGER.info("Page object {} was successfully converted. ActionController script was removed successfully", pageObject.getId());
    }

    /**
     * Scripts whose removed mark is already set are filtered out, so only scripts that will remain
     * on the page count as active.
     */
    private List<Script> getEnableScripts(PageObject pageObject) {
        return pageObject.getScripts().stream()
                .filter(script -> !script.isRemoved())
                .collect(Collectors.toList());
    }
}
