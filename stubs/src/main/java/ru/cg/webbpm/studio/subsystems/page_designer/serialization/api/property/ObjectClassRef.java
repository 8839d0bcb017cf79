// Stand-in for WebBPM Studio: a reference to the script of one page object.
package ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.property;

import java.util.Objects;

import ru.cg.webbpm.script_metadata.models.ClassRef;

public class ObjectClassRef {
    private final String objectId;
    private final ClassRef classRef;

    public ObjectClassRef(String objectId, ClassRef classRef) {
        this.objectId = objectId;
        this.classRef = classRef;
    }

    public String getObjectId() {
        return objectId;
    }

    public ClassRef getClassRef() {
        return classRef;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectClassRef)) {
            return false;
        }
        ObjectClassRef other = (ObjectClassRef) o;
        return Objects.equals(objectId, other.objectId) && Objects.equals(classRef, other.classRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectId, classRef);
    }
}
