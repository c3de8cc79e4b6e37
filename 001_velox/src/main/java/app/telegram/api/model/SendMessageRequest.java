package app.telegram.api.model;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Allows to specify bot and message which will be sent to Telegram.
 * <p>
 * A request will be used for dispatching messages using properties from request
 */
public final class SendMessageRequest {

	private final BotRequest request;

	private final String chatId;

	private final String text;

	/**
	 * Creates new request for sending message to bot represented as
	 * {@code request}
	 * <p>
	 * It is also necessary to specify chat ID to know which chat the message
	 * is sent to
	 * 
	 * @param request
	 *            non-{@code null} instance
	 * @param chatId
	 *            ID of chat that will be target of sent message
	 * @param text
	 *            message's text
	 * 
	 * @throws NullPointerException
	 *             if {@code request} is {@code null}
	 */
	public SendMessageRequest(BotRequest request, String chatId, String text) {
		Validate.notNull(request);
		this.request = request;
		// Null chat ID and text default to empty, which sendMessageAsync then reports as a
		// configuration or empty-message error.
		this.chatId = StringUtils.defaultString(chatId);
		this.text = StringUtils.defaultString(text);
	}

	/**
	 * Obtains bot that is used in this request
	 * 
	 * @return a {@code non-null} instance
	 */
	public BotRequest getRequest() {
		return request;
	}

	/**
	 * Obtains chat ID which is target of the corresponding message
	 * 
	 * @return a {@code non-null} string
	 */
	public String getChatId() {
		return chatId;
	}

	/**
	 * Obtains text of the corresponding message
	 * 
	 * @return a {@code non-null} string
	 */
	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		// Unlike the token, the chat ID and message text are logged in plain form.
		return String.format(
				"Telegram sendMessage() %s, chatId: '%s', message: '%s'",
				request,
				chatId,
				text);
	}

}
