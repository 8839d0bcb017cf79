// Stand-in for WebBPM Studio: a page of a project and its top-level objects.
package ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans;

import java.util.ArrayList;
import java.util.List;

public class Page implements PageObjectParent {
    private final String id;
    private final String name;
    private final List<PageObject> children = new ArrayList<>();

    public Page(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public List<PageObject> getChildren() {
        return children;
    }
}
