// Stand-in for WebBPM Studio: a reference to a TypeScript or Java class of a project.
package ru.cg.webbpm.script_metadata.models;

import java.util.Objects;

public final class ClassRef {
    private final boolean java;
    private final String packageName;
    private final String className;

    ClassRef(boolean java, String packageName, String className) {
        this.java = java;
        this.packageName = packageName;
        this.className = className;
    }

    public static ClassRef ts(String packageName, String className) {
        return new ClassRef(false, packageName, className);
    }

    public static ClassRef java(String packageName, String className) {
        return new ClassRef(true, packageName, className);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public boolean isJava() {
        return java;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClassRef)) {
            return false;
        }
        ClassRef other = (ClassRef) o;
        return java == other.java && Objects.equals(packageName, other.packageName)
                && Objects.equals(className, other.className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(java, packageName, className);
    }

    @Override
    public String toString() {
        return (java ? "java:" : "ts:") + (packageName.isEmpty() ? "" : packageName + ".") + className;
    }
}
