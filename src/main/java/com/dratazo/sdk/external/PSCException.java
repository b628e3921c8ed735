/*
 * Carries an SDK failure as one of the listed types plus an optional cause, and builds its message
 * from both.
 */
package com.dratazo.sdk.external;

/**
 * An SDK failure: its type and, when one caused it, the underlying exception.
 */
public class PSCException extends Exception {

    public enum PSCExceptionType {
        Unknown,
        NotAllowed,
        NoFolders,
        NoLoggedUser,
        NoInternetConnection,
        UnableToCreateFiles,
        FilesCorrupted,
        CanceledByUser,
        InvalidUserOrBadPassword,
        UnableToCreateProjectData,
        ChannelIsNull,
        PublicationsIsNull,
        WebServiceFailed,
        ParsingJSON
    }

    private final PSCExceptionType type;
    private final Exception exception;

    public PSCException(PSCExceptionType type) {
        this(type, null);
    }

    public PSCException(PSCExceptionType type, Exception exception) {
        // The message is the type name, plus ": " and the cause's message when there is a cause.
        // For example, WebServiceFailed with a cause reading "timeout" gives "WebServiceFailed:
        // timeout". The cause also goes to Exception, so getCause and getException return the same
        // object.
        super(type + (exception != null ? ": " + exception.getMessage() : ""), exception);
        this.type = type;
        this.exception = exception;
    }

    public PSCExceptionType getType() {
        return type;
    }

    public Exception getException() {
        return exception;
    }
}
