package app.telegram.api.model;

import com.google.gson.JsonElement;

import app.json.JsonPaths;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Represents result of the
 * {@link TelegramApi#getMe(GetMeRequest) getMe() request} to the API
 * <p>
 * Having successful request means that bot token provided in request is correct
 * <p>
 * Provides details which can be obtained from the response
 */
public final class GetMeResult {

	/**
	 * Dotted path into the JSON body, reaching the username field inside the result object.
	 */
	private static final String USERNAME_PATH = "result.username";

	/**
	 * Parses the result of the API call to extract necessary details from the
	 * response
	 * <p>
	 * Will extract only successful responses, otherwise response remains
	 * unparsed
	 * 
	 * @param response
	 *            instance to be parsed
	 * @return a {@code non-null} result where response is mapped and username
	 *         is parsed if the response is successful
	 */
	public static GetMeResult parse(ApiResponse response) {
		Validate.notNull(response);

		/* Unsuccessful responses are left unparsed */
		if (!response.isSuccess()) {
			return new GetMeResult(response, StringUtils.EMPTY);
		}

		JsonElement usernameElement = JsonPaths.getElement(response.getBody(), USERNAME_PATH);
		// A missing field gives an empty username rather than null, keeping getUsername non-null.
		String username = usernameElement == null
				? StringUtils.EMPTY
				: usernameElement.getAsString();
		return new GetMeResult(response, username);
	}

	private final ApiResponse response;

	private final String username;

	/**
	 * Creates new result of
	 * {@link TelegramApi#getMe(GetMeRequest) getMe() request} with provided
	 * arguments
	 * 
	 * @param response
	 *            result of the HTTP request
	 * @param username
	 *            bot's username which was extracted from the response
	 */
	private GetMeResult(ApiResponse response, String username) {
		Validate.notNull(response);
		this.response = response;
		// Null usernames become empty so callers can test isEmpty without null checks.
		this.username = StringUtils.defaultString(username);
	}

	/**
	 * Obtains result of HTTP request
	 * 
	 * @return a {@code non-null} result
	 */
	public ApiResponse getResponse() {
		return response;
	}

	/**
	 * Obtains bot's username which was extracted from the response
	 * 
	 * @return a {@code non-null} string
	 */
	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		return String.format("Telegram getMe() %s, username: '%s'", response, username);
	}

}
