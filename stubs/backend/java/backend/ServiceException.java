/* Part of the stand-in for the school backend, which can't be had (see Backend.java): ServiceException. */
package backend;

/** An error reply of the stand-in: errorCode and errorMessage. */
public class ServiceException extends Exception {

    private final String code;

    public ServiceException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
