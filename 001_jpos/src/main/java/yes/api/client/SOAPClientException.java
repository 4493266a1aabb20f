package yes.api.client;

/**
 * Thrown when a SOAP call fails: the call could not be made, or the server answered with a fault.
 */
public class SOAPClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SOAPClientException(String message) {
		super(message);
	}

	public SOAPClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
