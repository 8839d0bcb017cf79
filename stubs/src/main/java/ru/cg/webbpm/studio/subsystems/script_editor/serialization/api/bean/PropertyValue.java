// Stand-in for WebBPM Studio: one property of a script, a simple value, a complex value or an array.
package ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;

public class PropertyValue implements PropertyContext {
    private final FieldMetadata fieldMetadata;
    private Object simple;
    private ComplexValue complex;
    private PrototypedList<ArrayItem> array;
    private ClassRef implRef;

    public PropertyValue(FieldMetadata fieldMetadata) {
        this.fieldMetadata = fieldMetadata;
    }

    public static PropertyValue simple(Object value, FieldMetadata field, PropertyValue prototype) {
        PropertyValue propertyValue = new PropertyValue(field);
        propertyValue.simple = value;
        return propertyValue;
    }

    public static PropertyValue complex(FieldMetadata field, PropertyValue prototype) {
        PropertyValue propertyValue = simple(null, field, prototype);
        propertyValue.makeComplex();
        return propertyValue;
    }

    public static PropertyValue array(FieldMetadata field, PropertyValue prototype) {
        PropertyValue propertyValue = simple(null, field, prototype);
        propertyValue.setArray(new ArrayList<>());
        return propertyValue;
    }

    public boolean isComplex() {
        return complex != null;
    }

    public boolean isArray() {
        return array != null;
    }

    public boolean isSimple() {
        return !isComplex() && !isArray();
    }

    public Object getSimple() {
        return simple;
    }

    public void setSimple(Object simple) {
        this.simple = simple;
    }

    public ComplexValue getComplex() {
        return complex;
    }

    public ComplexValue getProperties() {
        return complex;
    }

    public void setComplex(Map<String, PropertyValue> properties) {
        complex = new ComplexValue();
        complex.putAll(properties);
        simple = null;
        array = null;
    }

    /** Becomes an empty complex value unless it is one already. */
    public void makeComplex() {
        if (!isComplex()) {
            setComplex(Map.of());
        }
    }

    public PrototypedList<ArrayItem> getArray() {
        return array;
    }

    public void setArray(List<ArrayItem> items) {
        array = new PrototypedList<>(items, false);
        simple = null;
        complex = null;
    }

    public ClassRef getImplRef() {
        return implRef;
    }

    public void setImplRef(ClassRef implRef) {
        this.implRef = implRef;
    }

    public FieldMetadata getFieldMetadata() {
        return fieldMetadata;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PropertyValue)) {
            return false;
        }
        PropertyValue other = (PropertyValue) o;
        return Objects.equals(simple, other.simple) && Objects.equals(complex, other.complex)
                && Objects.equals(array, other.array) && Objects.equals(implRef, other.implRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(simple, complex, array, implRef);
    }
}
