/*
 * Unchecked exception for failures while handling a git request; its constructors only pass the
 * message, cause and the suppression and stack-trace flags on to RuntimeException.
 */
package uk.q3c.git;

/**
 * Thrown when there is a problem handling a git request
 *
 */
public class GitHandlerException extends RuntimeException {
    public GitHandlerException() {
        super();
    }

    public GitHandlerException(String message) {
        super(message);
    }

    public GitHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public GitHandlerException(Throwable cause) {
        super(cause);
    }

    public GitHandlerException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
