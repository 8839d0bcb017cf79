// Stand-in for WebBPM Studio: what holds a property, a script or another property.
package ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean;

public interface PropertyContext {
}
