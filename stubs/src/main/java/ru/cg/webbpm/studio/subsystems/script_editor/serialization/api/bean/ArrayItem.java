// Stand-in for WebBPM Studio: one item of an array property.
package ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean;

import java.util.Objects;

public class ArrayItem implements Removable {
    private final PropertyValue value;

    public ArrayItem(PropertyValue value) {
        this.value = value;
    }

    public PropertyValue getValue() {
        return value;
    }

    /** Items taken out of an array are dropped from it here, so none is held as removed. */
    @Override
    public boolean isRemoved() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayItem && Objects.equals(value, ((ArrayItem) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
