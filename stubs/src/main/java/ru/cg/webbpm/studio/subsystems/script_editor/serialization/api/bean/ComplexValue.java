// Stand-in for WebBPM Studio: the named properties of a script or of a complex property.
package ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean;

import java.util.LinkedHashMap;

import ru.cg.webbpm.script_metadata.models.FieldMetadata;

public class ComplexValue extends LinkedHashMap<String, PropertyValue> {

    /** Stores a plain value as a simple property of that name. */
    public PropertyValue put(String name, Object value) {
        return put(name, PropertyValue.simple(value, field(name), null));
    }

    public Object getSimple(String name) {
        PropertyValue value = get(name);
        return value == null ? null : value.getSimple();
    }

    public PropertyValue getOrEmpty(String name) {
        return computeIfAbsent(name, key -> new PropertyValue(field(key)));
    }

    public PropertyValue getOrEmpty(FieldMetadata field) {
        return computeIfAbsent(field.getName(), key -> new PropertyValue(field));
    }

    public PropertyValue getAsComplex(String name) {
        PropertyValue value = getOrEmpty(name);
        value.makeComplex();
        return value;
    }

    private static FieldMetadata field(String name) {
        FieldMetadata field = new FieldMetadata();
        field.setName(name);
        return field;
    }
}
