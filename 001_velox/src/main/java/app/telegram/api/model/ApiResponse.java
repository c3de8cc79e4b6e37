package app.telegram.api.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents general layout of response from the Telegram Bot API for any HTTP
 * request
 * <p>
 * Every response contains information about
 * <ul>
 * <li>Success of the request
 * <li>Raw body of the response
 * </ul>
 */
public final class ApiResponse {

	private final boolean success;

	private final String body;

	/**
	 * Creates new response using specified parameters
	 * 
	 * @param success
	 *            specifies whether request processed by the API was successful
	 * @param body
	 *            raw body that was received as a response from the API
	 */
	public ApiResponse(boolean success, String body) {
		this.success = success;
		// The body is never null, so callers may format or parse it directly.
		this.body = StringUtils.defaultString(body);
	}

	/**
	 * Checks whether the request was successful
	 * 
	 * @return {@code true} if request was successfully processed
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Obtains raw body that was received as a response from the API
	 * 
	 * @return a {@code non-null} string
	 */
	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		// The full body is logged, including any API error description.
		return String.format("[response], success: %s, '%s'", success, body);
	}

}
