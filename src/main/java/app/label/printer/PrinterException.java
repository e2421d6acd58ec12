/*
 * A checked exception that carries a machine-readable error code, such as INVALID_PARAMS,
 * alongside its message.
 */
package app.label.printer;

public final class PrinterException extends Exception {
    private final String code;

    public PrinterException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
