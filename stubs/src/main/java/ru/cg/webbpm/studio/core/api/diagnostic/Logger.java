// Stand-in for WebBPM Studio: the studio's logger, handing on to slf4j.
package ru.cg.webbpm.studio.core.api.diagnostic;

import org.slf4j.LoggerFactory;

public final class Logger {
    private final org.slf4j.Logger delegate;

    private Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public static Logger getInstance(Class<?> type) {
        return new Logger(LoggerFactory.getLogger(type));
    }

    public void info(String message, Object... arguments) {
        delegate.info(message, arguments);
    }

    public void error(String message, Object... arguments) {
        delegate.error(message, arguments);
    }
}
