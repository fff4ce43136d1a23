package uk.co.albelio.experiment5.runtime;

/**
 * Unchecked failure of a test's setup or plumbing, as opposed to a broken assumption, which is
 * recorded as the invocation's error.
 */
public class TestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TestException(String message) {
		super(message);
	}

	public TestException(String message, Throwable cause) {
		super(message, cause);
	}
}
