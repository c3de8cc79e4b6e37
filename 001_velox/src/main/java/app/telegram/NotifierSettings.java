package app.telegram;

/**
 * Telegram settings: the bot token, the chat ID and the enabled flag.
 */
public class NotifierSettings {

	private String token;

	private String chatId;

	/**
	 * Java's default false means a new instance starts disabled until setEnabled(true) is called.
	 */
	private boolean enabled;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
