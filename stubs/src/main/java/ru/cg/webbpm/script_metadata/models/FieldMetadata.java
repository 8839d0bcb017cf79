// Stand-in for WebBPM Studio: the metadata of one field of a script class.
package ru.cg.webbpm.script_metadata.models;

public class FieldMetadata {
    private String name;
    private ClassMetadata type;
    private ClassMetadata declaringClass;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ClassMetadata getType() {
        return type;
    }

    public void setType(ClassMetadata type) {
        this.type = type;
    }

    public ClassMetadata getDeclaringClass() {
        return declaringClass;
    }

    public void setDeclaringClass(ClassMetadata declaringClass) {
        this.declaringClass = declaringClass;
    }
}
