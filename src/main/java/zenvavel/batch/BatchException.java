package zenvavel.batch;

/**
 * An error that stops a batch file.
 */
class BatchException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    BatchException(String message) {
        super(message);
    }
}
