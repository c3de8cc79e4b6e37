package app.telegram.api;

import app.telegram.api.model.GetMeRequest;
import app.telegram.api.model.GetMeResult;
import app.telegram.api.model.SendMessageRequest;
import app.telegram.api.model.SendMessageResult;

/**
 * Represents our view of HTTP-based Telegram Bot API
 * <p>
 * Requests are dispatched over HTTPs, the URL consists of the bot token, the
 * method and the key-value pairs of the request
 * <p>
 * User that is willing to work as a bot should obtain token by talking to
 * {@code @BotFather}
 */
public interface TelegramApi {

	/**
	 * Implementation dispatching requests over HTTPs
	 */
	public static final TelegramApi DEFAULT_API = new TelegramApiImpl();

	/**
	 * Dispatches {@link SendMessageRequest} to the API
	 * 
	 * @param request
	 *            model that represents bot, route and message
	 * @return execution details that represent whether message was successfully
	 *         dispatched and error message if something went wrong
	 * @see TelegramApi#getMe(GetMeRequest)
	 */
	public SendMessageResult sendMessage(SendMessageRequest request);

	/**
	 * Dispatches {@link GetMeRequest} to the API
	 * <p>
	 * Used for bot identification purposes
	 * 
	 * @param request
	 *            model that represents bot and request
	 * @return execution details that represent whether the request was
	 *         successful and already extracted username
	 * @see TelegramApi#sendMessage(SendMessageRequest)
	 */
	public GetMeResult getMe(GetMeRequest request);
}
