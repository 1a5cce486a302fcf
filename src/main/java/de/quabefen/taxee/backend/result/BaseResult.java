package de.quabefen.taxee.backend.result;

/**
 * What every backend answer carries: whether the call succeeded and, if not, the server's error
 * text.
 */
public class BaseResult {

	private boolean success;
	private String error;

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}
}
