// Stand-in for WebBPM Studio: the compiled description of one script class.
package ru.cg.webbpm.script_metadata.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClassMetadata {
    private final ClassRef classRef;
    private final List<ClassMetadata> parents;
    private final Map<String, FieldMetadata> fields = new LinkedHashMap<>();
    private ClassMetadata componentType;

    public ClassMetadata(ClassRef classRef, ClassMetadata... parents) {
        this.classRef = classRef;
        this.parents = Arrays.asList(parents);
    }

    /** The array type whose elements are of the given type. */
    public static ClassMetadata arrayOf(ClassMetadata componentType) {
        ClassRef ref = componentType.getClassRef();
        ClassMetadata array = new ClassMetadata(new ClassRef(ref.isJava(), ref.getPackageName(), ref.getClassName() + "[]"));
        array.componentType = componentType;
        return array;
    }

    /** Declares a field of this class and returns its metadata. */
    public FieldMetadata addField(String name, ClassMetadata type) {
        FieldMetadata field = new FieldMetadata();
        field.setName(name);
        field.setType(type);
        field.setDeclaringClass(this);
        fields.put(name, field);
        return field;
    }

    public ClassRef getClassRef() {
        return classRef;
    }

    public FieldMetadata getField(String name) {
        FieldMetadata field = fields.get(name);
        for (int i = 0; field == null && i < parents.size(); i++) {
            field = parents.get(i).getField(name);
        }
        return field;
    }

    public List<FieldMetadata> getFields() {
        return new ArrayList<>(fields.values());
    }

    public ClassMetadata getComponentType() {
        return componentType;
    }

    public boolean isMeOrParent(ClassRef ref) {
        return classRef.equals(ref) || parents.stream().anyMatch(parent -> parent.isMeOrParent(ref));
    }

    public boolean isAssignableFrom(ClassMetadata other) {
        return other != null && other.isMeOrParent(classRef);
    }
}
