package app.label.printer;

import d3.d_2;
import d3.h_2;

/**
 * Printer entry points. The throwing variants report failures as PrinterException with a code.
 */
interface PrinterService {
    h_2 connectPrinter(String name);

    h_2 connectPrinterOrThrow(String name) throws PrinterException;

    h_2 printJob(d_2 elements, h_2 options) throws PrinterException;

    boolean isReady();

    void release();
}
