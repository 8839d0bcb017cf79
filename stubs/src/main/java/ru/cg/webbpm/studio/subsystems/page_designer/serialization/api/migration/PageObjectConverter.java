// Stand-in for WebBPM Studio: a migration step that the studio runs on every page object of a project.
package ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration;

import ru.cg.webbpm.studio.core.api.migrations.Converter;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;

public interface PageObjectConverter extends Converter<PageObject> {
}
