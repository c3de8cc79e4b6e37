package app.telegram.api.model;

import org.apache.commons.lang3.Validate;

/**
 * Represents result of the sendMessage request to the API
 */
public final class SendMessageResult {

	/**
	 * Wraps the response of the API call
	 * 
	 * @param response
	 *            instance to be wrapped
	 * @return a {@code non-null} result
	 */
	public static SendMessageResult of(ApiResponse response) {
		// The check comes before construction so a null response fails here with a clear origin.
		Validate.notNull(response);
		return new SendMessageResult(response);
	}

	private final ApiResponse response;

	/**
	 * Creates new result of sendMessage with provided response
	 * 
	 * @param response
	 *            result of the HTTP request
	 */
	private SendMessageResult(ApiResponse response) {
		Validate.notNull(response);
		this.response = response;
	}

	/**
	 * Obtains result of HTTP request
	 * 
	 * @return a {@code non-null} result
	 */
	public ApiResponse getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return String.format("Telegram sendMessage() %s", response);
	}

}
