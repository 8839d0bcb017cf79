// Stand-in for WebBPM Studio: the project's components, the objects that others are made from.
package ru.cg.webbpm.studio.subsystems.page_designer.serialization.api;

import java.util.HashMap;
import java.util.Map;

import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;

public class ComponentManager {
    private final Map<String, PageObject> components = new HashMap<>();

    /** Registers a component by the id of its root object. */
    public void register(PageObject componentObject) {
        components.put(componentObject.getId(), componentObject);
    }

    public PageObject getComponentObject(String id) {
        return components.get(id);
    }

    /** The component of that id; here a component is its root object, which carries its name. */
    public PageObject getComponent(String id) {
        return components.get(id);
    }
}
