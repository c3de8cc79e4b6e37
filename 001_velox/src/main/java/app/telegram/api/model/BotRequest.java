package app.telegram.api.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents model which describes bot that will be used in corresponding
 * requests to the API
 * <p>
 * It is used for constructing different requests which differ in input model
 * and response layout
 */
public final class BotRequest {

	private final String token;

	/**
	 * Creates new request using specified parameters
	 * 
	 * @param token
	 *            used for API key purposes, {@code null} is equivalent to
	 *            {@link StringUtils#EMPTY}
	 */
	public BotRequest(String token) {
		// Null is stored as empty, so validity checks elsewhere need only test isEmpty.
		this.token = StringUtils.defaultString(token);
	}

	/**
	 * Obtains token used for API key purposes
	 * 
	 * @return a {@code non-null} instance
	 */
	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		/* The token is masked so it does not end up in logs */
		return String.format("[request], token: '%s'", token.isEmpty() ? "" : "***");
	}

}
