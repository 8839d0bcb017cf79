// Stand-in for WebBPM Studio: the compiled metadata of a project's script classes.
package ru.cg.webbpm.studio.subsystems.scripting.compile.api;

import java.util.HashMap;
import java.util.Map;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;

public class MetadataManager {
    private final Map<ClassRef, ClassMetadata> metadata = new HashMap<>();

    /** Registers the metadata of one class of the project. */
    public ClassMetadata register(ClassMetadata classMetadata) {
        metadata.put(classMetadata.getClassRef(), classMetadata);
        return classMetadata;
    }

    /** The metadata of that class, or null when the project does not have it. */
    public ClassMetadata getMetadata(ClassRef classRef) {
        return metadata.get(classRef);
    }
}
