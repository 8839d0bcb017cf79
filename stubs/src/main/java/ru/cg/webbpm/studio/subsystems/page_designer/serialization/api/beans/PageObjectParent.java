// Stand-in for WebBPM Studio: a page or an object, which holds objects.
package ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans;

import java.util.List;

public interface PageObjectParent {
    List<PageObject> getChildren();
}
