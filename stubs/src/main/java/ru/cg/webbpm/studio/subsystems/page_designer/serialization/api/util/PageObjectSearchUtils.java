// Stand-in for WebBPM Studio: searches for objects of a page.
package ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.util;

import java.util.Optional;

import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObjectParent;

public final class PageObjectSearchUtils {
    private PageObjectSearchUtils() {
    }

    /** The object with that id on the same page as the given one. */
    public static Optional<PageObject> findRelativeObject(PageObject from, String objectId) {
        return from.getPage().flatMap(page -> find(page, objectId));
    }

    private static Optional<PageObject> find(PageObjectParent parent, String objectId) {
        for (PageObject child : parent.getChildren()) {
            Optional<PageObject> found = child.getId().equals(objectId) ? Optional.of(child) : find(child, objectId);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }
}
