// Stand-in for WebBPM Studio: an object of a page, with its scripts and child objects.
package ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PrototypedList;

public class PageObject implements PageObjectParent {
    private String id;
    private String name;
    private PageObject prototype;
    private String prototypeId;
    private String componentRootId;
    private Page page;
    private PrototypedList<Script> scripts;
    private final List<PageObject> children = new ArrayList<>();
    private PageObjectParent parent;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrototypeId() {
        return prototypeId;
    }

    /** The component object this object was made from, or null. */
    public PageObject getPrototype() {
        return prototype;
    }

    public String getComponentRootId() {
        return componentRootId;
    }

    public PrototypedList<Script> getScripts() {
        return scripts;
    }

    /** A shown script with exactly that class. */
    public Optional<Script> getScript(ClassRef classRef) {
        return scripts.stream().filter(script -> script.getClassRef().equals(classRef)).findFirst();
    }

    public boolean hasScript(ClassRef classRef) {
        return getScript(classRef).isPresent();
    }

    /** Objects are removed here by taking them out of their parent's children, so none is held as removed. */
    public boolean isRemoved() {
        return false;
    }

    @Override
    public List<PageObject> getChildren() {
        return children;
    }

    /** The page for a top-level object, else its parent object. */
    public PageObjectParent getParent() {
        return parent;
    }

    public void setParent(PageObjectParent parent) {
        this.parent = parent;
    }

    /** The parent object, or null for a top-level object. */
    public PageObject getParentPageObject() {
        return parent instanceof PageObject ? (PageObject) parent : null;
    }

    public Optional<Page> getPage() {
        if (parent instanceof PageObject) {
            return ((PageObject) parent).getPage();
        }
        return Optional.ofNullable(parent instanceof Page ? (Page) parent : page);
    }

    public static class PageObjectBuilder {
        private String id;
        private String name;
        private PageObject prototype;
        private String prototypeId;
        private String componentRootId;
        private Page page;
        private List<Script> scripts;
        private final List<PageObject> children = new ArrayList<>();
        private PageObjectParent parent;

        /** Starts from all the fields of that object. */
        public static PageObjectBuilder from(PageObject object) {
            PageObjectBuilder builder = new PageObjectBuilder()
                    .id(object.id)
                    .name(object.name)
                    .prototype(object.prototype)
                    .prototypeId(object.prototypeId)
                    .componentRootId(object.componentRootId)
                    .page(object.page)
                    .scripts(object.scripts.getAllItems());
            builder.children.addAll(object.children);
            builder.parent = object.parent;
            return builder;
        }

        public PageObjectBuilder id(String id) {
            this.id = id;
            return this;
        }

        public PageObjectBuilder name(String name) {
            this.name = name;
            return this;
        }

        public PageObjectBuilder prototype(PageObject prototype) {
            this.prototype = prototype;
            return this;
        }

        public PageObjectBuilder prototypeId(String prototypeId) {
            this.prototypeId = prototypeId;
            return this;
        }

        public PageObjectBuilder componentRootId(String componentRootId) {
            this.componentRootId = componentRootId;
            return this;
        }

        public PageObjectBuilder page(Page page) {
            this.page = page;
            return this;
        }

        public PageObjectBuilder scripts(List<Script> scripts) {
            this.scripts = scripts;
            return this;
        }

        /** An object made from a prototype with no scripts given starts with copies of the prototype's scripts. */
        public PageObject build() {
            PageObject object = new PageObject();
            object.id = id;
            object.name = name;
            object.prototype = prototype;
            object.prototypeId = prototypeId != null || prototype == null ? prototypeId : prototype.getId();
            object.componentRootId = componentRootId;
            object.page = page;
            List<Script> objectScripts = scripts != null ? scripts
                    : prototype != null ? prototype.getScripts().stream().map(Script::copy).toList()
                    : List.of();
            object.scripts = new PrototypedList<>(objectScripts, false);
            object.children.addAll(children);
            children.forEach(child -> child.setParent(object));
            object.parent = parent;
            return object;
        }
    }
}
