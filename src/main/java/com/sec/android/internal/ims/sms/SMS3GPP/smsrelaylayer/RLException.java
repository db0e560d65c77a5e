package com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer;

/**
 * Relay Layer Exception used in exception handling of the relay layer.
 *
 */

public class RLException extends Exception {

    /** Serial version ID */
    private static final long serialVersionUID = 1L;
    private int error_cause;
    int diagnostic_info;

    /**
     * The cause also serves as the key into RPErrorCause.error_strings when the exception is
     * printed.
     */
    public RLException(int cause, int diagnostic_information) {
        this.error_cause = cause;
        this.diagnostic_info = diagnostic_information;
    }

    /**
     * @return the error_cause.
     */
    public int getError_cause() {
        return error_cause;
    }

    /**
     * @return the diagnostic information.
     */
    public int getdiagnostic_info() {
        return diagnostic_info;
    }

    @Override
    public String toString() {
        // Only the cause text is shown; the diagnostic info is not part of the string.
        return "Relay layer exception cause = "
                + RPErrorCause.error_strings.get(error_cause);
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
    }

    @Override
    public Throwable getCause() {
        return super.getCause();
    }

}
