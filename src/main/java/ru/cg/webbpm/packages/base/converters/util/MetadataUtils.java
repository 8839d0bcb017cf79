/*
 * Reports whether any reference in an array of class references has no compiled script metadata.
 */
package ru.cg.webbpm.packages.base.converters.util;

import org.slf4j.Logger;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public final class MetadataUtils {

    private MetadataUtils() {
        // Pure utility class
    }

    /**
     * Returns true when at least one non-null ref gets null from getMetadata. Null entries are
     * skipped and an empty array gives false. Every ref is looked up, because the loop does not
     * stop at the first miss. Example: [known, null, unknown] returns true.
     */
    public static boolean checkAbsenceOfScriptFromMetadata(ClassRef[] classRefs, MetadataManager metadataManager, Logger logger) {
        boolean oneOfClassRefsIsIncorrect = false;
        for (ClassRef classRef : classRefs) {
            if (classRef == null) continue;
            ClassMetadata scriptMetadata = metadataManager.getMetadata(classRef);
            if (scriptMetadata == null) oneOfClassRefsIsIncorrect = true;
        }
        return oneOfClassRefsIsIncorrect;
    }
}
