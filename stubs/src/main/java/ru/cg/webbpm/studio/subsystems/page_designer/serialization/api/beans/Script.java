// Stand-in for WebBPM Studio: a script of a page object and its properties.
package ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans;

import java.util.Objects;

import ru.cg.webbpm.script_metadata.models.ClassMetadata;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyContext;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.Removable;

public class Script implements PropertyContext, Removable {
    private final String id;
    private final ClassRef classRef;
    private final Script prototype;
    private final ClassMetadata metadata;
    private final ComplexValue properties;
    private boolean removed;
    private boolean enabled = true;

    public Script(String id, ClassRef classRef, Script prototype, ClassMetadata metadata, ComplexValue properties) {
        this.id = id;
        this.classRef = classRef;
        this.prototype = prototype;
        this.metadata = metadata;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public ClassRef getClassRef() {
        return classRef;
    }

    public Script getPrototype() {
        return prototype;
    }

    public ClassMetadata getMetadata() {
        return metadata;
    }

    public ComplexValue getProperties() {
        return properties;
    }

    public PropertyValue getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The same script with a copy of its properties. */
    public Script copy() {
        ComplexValue copiedProperties = new ComplexValue();
        copiedProperties.putAll(properties);
        Script copy = new Script(id, classRef, prototype, metadata, copiedProperties);
        copy.removed = removed;
        copy.enabled = enabled;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Script && Objects.equals(id, ((Script) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
