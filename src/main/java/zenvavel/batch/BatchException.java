package zenvavel.batch;

/**
 * An error that stops a batch, such as a batch file that cannot be read.
 */
public class BatchException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what stopped the batch
     * @param cause the underlying error
     */
    public BatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
