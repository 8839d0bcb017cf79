// Stand-in for WebBPM Studio: the common parent of the page, page object and script converters.
package ru.cg.webbpm.studio.core.api.migrations;

public interface Converter<T> {
    void convert(T target);
}
