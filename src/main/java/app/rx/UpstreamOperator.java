package app.rx;

import events.EventSource;

import flow.Source;

/**
 * Base for operators that wrap a single upstream, kept in source.
 */
public abstract class UpstreamOperator<T, U> extends Source {
    public final Source source;

    public UpstreamOperator(EventSource eventSource) {
        this.source = eventSource;
    }
}
