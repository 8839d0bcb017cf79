// Stand-in for WebBPM Studio: the project's pages.
package ru.cg.webbpm.studio.subsystems.page_designer.serialization.api;

import java.util.HashMap;
import java.util.Map;

import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Page;

public class PageManager {
    private final Map<String, Page> pages = new HashMap<>();

    public void register(Page page) {
        pages.put(page.getId(), page);
    }

    public String getPageName(String pageId) {
        return pages.get(pageId).getName();
    }
}
