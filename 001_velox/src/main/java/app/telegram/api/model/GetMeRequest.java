package app.telegram.api.model;

import org.apache.commons.lang3.Validate;

/**
 * Allows to specify bot for which the request will be used. A request will be
 * used to get additional information about the bot.
 * <p>
 * The result will be accessible through {@link GetMeResult}
 */
public final class GetMeRequest {

	/**
	 * Wrapping BotRequest keeps the token masked when this request is logged.
	 */
	private final BotRequest request;

	/**
	 * Creates new request for the specified bot
	 * 
	 * @param request
	 *            non-{@code null} instance that is used for corresponding bot
	 */
	public GetMeRequest(BotRequest request) {
		Validate.notNull(request);
		this.request = request;
	}

	/**
	 * Obtains bot that is used in this request
	 * 
	 * @return a {@code non-null} instance
	 */
	public BotRequest getRequest() {
		return request;
	}

	@Override
	public String toString() {
		return String.format("Telegram getMe() %s", request);
	}

}
