// Stand-in for WebBPM Studio: an item that a prototyped list can hold as removed.
package ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean;

public interface Removable {
    boolean isRemoved();
}
