package app.telegram;

import app.telegram.api.TelegramApi;
import app.telegram.api.model.ApiResponse;
import app.telegram.api.model.BotRequest;
import app.telegram.api.model.GetMeRequest;
import app.telegram.api.model.GetMeResult;
import app.telegram.api.model.SendMessageRequest;
import app.telegram.api.model.SendMessageResult;
import app.text.TextUtils;
import app.ui.UiComponents;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;

import velox.api.layer1.common.Log;
import velox.gui.StrategyPanel;

/**
 * Provides functionality to asynchronously send notifications to Telegram:
 * <ul>
 * <li>Builds a configuration panel ({@link StrategyPanel})
 * <li>Sends notifications using asynchronous strategy
 * <li>Sends a test message at the user's request
 * <li>Obtains the bot's username using Telegram's API
 * </ul>
 * <p>
 * Uses {@link TelegramApi} under the hood for interaction with Telegram via
 * HTTPs. The test message and the required credentials can be configured from
 * settings panel built using
 * {@link TelegramNotifier#createPanel(TelegramApi, NotifierSettings, ExecutorService, Runnable)}.
 * <p>
 * Acquiring the API token and the chat ID for the configuration panel
 * <ul>
 * <li>Use the provided link to open {@code @BotFather} bot conversation
 * <li>Create a new bot here as prompted by {@code @BotFather} bot
 * <li>Get a chat ID so the bot knows where to send messages, e.g. by using
 * the provided link to {@code @get_id_bot}
 * <li>Subscribe to your bot via the link from module's settings panel
 * </ul>
 */
public final class TelegramNotifier {

	/**
	 * The single %s takes a bot username, which is URL-encoded before formatting wherever it is a
	 * known constant.
	 */
	private static final String BOT_URL_FORMAT = "https://t.me/%s";

	/**
	 * The start parameter opens the bot conversation with a subscribe command, so the user need
	 * not type it.
	 */
	private static final String BOT_SUBSCRIBE_URL_FORMAT = "https://t.me/%s?start=subscribe";

	private static final String BOT_FATHER_USERNAME = "BotFather";

	private static final String GET_ID_BOT_USERNAME = "get_id_bot";

	/* To be replaced with actual bot username */
	private static final String BOT_USERNAME_PLACEHOLDER = "<bot-username>";

	private static final String CREDENTIALS_TITLE = "Credentials";

	private static final String ENABLED_LABEL = "Enabled";

	private static final String TOKEN_LABEL = "Token";

	private static final String CHAT_ID_LABEL = "Chat ID";

	private static final String CREATE_BOT_STEP = "create Telegram bot and obtain the token";

	private static final String OBTAIN_CHAT_ID_STEP = "obtain chat ID";

	private static final String SUBSCRIBE_STEP = "subscribe / start conversation";

	private static final String INSTRUCTIONS_FORMAT =
			"Follow further instructions to %s. Please click the button "
					+ "below to open the url in a browser.\nIf you want you "
					+ "can also click the url below to copy it to the clipboard "
					+ "and paste it into a browser by yourselves";

	private static final String TEST_BUTTON_LABEL = "Test";

	private static final String ENABLE_MODULE_WARNING = "Please ensure module is enabled";

	private static final String CONFIGURE_MODULE_WARNING = "Please ensure module is properly configured";

	private static final String EMPTY_MESSAGE_WARNING = "The text of the message is empty";

	private static final String API_ERROR_FORMAT = "Telegram API error: %s";

	private static final String SUCCESS_MESSAGE = "Success! Please check your Telegram account for new notifications.";

	private static final String TITLE = "Telegram Notifier";

	private static final String TEST_MESSAGE_FORMAT = "Test message: %s";

	/**
	 * Three worker threads let a test send, a username lookup and a notification run at once
	 * without queueing behind each other.
	 */
	private static final int DEFAULT_THREAD_COUNT = 3;

	/**
	 * Minimum priority keeps network waits from competing with the UI and the rest of the host.
	 */
	private static final int THREAD_PRIORITY = Thread.MIN_PRIORITY;

	private static final String THREAD_NAME_PATTERN = "Telegram-thread-%d";

	private static final String TASK_ERROR_MESSAGE = "Telegram: error in executing task";

	/**
	 * Creates new executor service with
	 * {@link TelegramNotifier#DEFAULT_THREAD_COUNT} threads
	 * 
	 * @return a {@code non-null} instance
	 * @see TelegramNotifier#createExecutor(int)
	 */
	public static ExecutorService createDefaultExecutor() {
		return createExecutor(DEFAULT_THREAD_COUNT);
	}

	/**
	 * Creates new executor service with provided number of threads
	 * <p>
	 * Each thread will be {@link Thread#setDaemon(boolean) daemon}, have
	 * priority {@link Thread#MIN_PRIORITY} and will be named after
	 * {@link TelegramNotifier#THREAD_NAME_PATTERN}
	 * 
	 * @param threadCount
	 *            number of threads to be contained in the executor
	 * @return a {@code non-null} instance
	 * @see TelegramNotifier#createDefaultExecutor()
	 */
	public static ExecutorService createExecutor(int threadCount) {
		// Daemon threads do not keep the JVM alive on shutdown, so pending sends may be dropped
		// then; a threadCount below one makes the pool constructor throw IllegalArgumentException.
		return Executors.newFixedThreadPool(
				threadCount,
				new BasicThreadFactory.Builder().daemon(true).priority(THREAD_PRIORITY)
						.namingPattern(THREAD_NAME_PATTERN).build());
	}

	/**
	 * Creates new panel for configuration of Telegram module using provided
	 * tools
	 * <p>
	 * Any change of the inputs is stored in {@code settings} and reported to
	 * {@code panelListener}
	 * 
	 * @param api
	 *            Telegram Bot API
	 * @param settings
	 *            instance to be used for persistent storage of settings
	 * @param executor
	 *            executor to be used for dispatching API requests
	 * @param panelListener
	 *            callback that will be executed as soon as content of the panel
	 *            is changed
	 * @return a {@code non-null} instance
	 * @throws NullPointerException
	 *             if any argument is {@code null}
	 */
	public static StrategyPanel createPanel(
			TelegramApi api,
			NotifierSettings settings,
			ExecutorService executor,
			Runnable panelListener) {
		// Arguments are checked eagerly because the listeners below would otherwise fail only
		// later, on a UI event.
		Validate.notNull(api);
		Validate.notNull(settings);
		Validate.notNull(executor);
		Validate.notNull(panelListener);

		StrategyPanel panel = new StrategyPanel(CREDENTIALS_TITLE);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		/* Token label and text field */
		UiComponents.addPasswordField(
				panel,
				TOKEN_LABEL,
				settings.getToken(),
				value -> {
					// Each edit is stored before the listener runs, so the listener always sees
					// the new value in settings.
					settings.setToken(value);
					panelListener.run();
				});

		/* Chat ID label and text field */
		UiComponents.addPasswordField(
				panel,
				CHAT_ID_LABEL,
				settings.getChatId(),
				value -> {
					settings.setChatId(value);
					panelListener.run();
				});

		/* Link for creating a bot and obtaining the token */
		UiComponents.addCopyableLink(
				panel,
				String.format(INSTRUCTIONS_FORMAT, CREATE_BOT_STEP),
				String.format(
						BOT_URL_FORMAT,
						TextUtils.urlEncode(BOT_FATHER_USERNAME)));

		/* Link for obtaining chat ID using other bot */
		UiComponents.addCopyableLink(
				panel,
				String.format(INSTRUCTIONS_FORMAT, OBTAIN_CHAT_ID_STEP),
				String.format(
						BOT_URL_FORMAT,
						TextUtils.urlEncode(GET_ID_BOT_USERNAME)));

		/* Link for subscribing to the bot */
		UiComponents.addCopyableLink(
				panel,
				String.format(INSTRUCTIONS_FORMAT, SUBSCRIBE_STEP),
				String.format(BOT_URL_FORMAT, BOT_USERNAME_PLACEHOLDER),
				() -> CompletableFuture
						.supplyAsync(
								() -> {
									// The token is read when the link is requested, not when the
									// panel is built, so later edits to the token field are
									// honoured.
									String botUsername = fetchBotUsername(api, settings.getToken());
									// An empty string signals that the username could not be
									// fetched, e.g. a missing or rejected token.
									return botUsername.isEmpty() ? "" : String.format(
											BOT_SUBSCRIBE_URL_FORMAT,
											botUsername);
								},
								executor));

		// Success and error texts both end up in the same dialog, since the callback forwards both
		// to one consumer.
		MessageCallback callback =
				MessageCallback.create(text -> UiComponents.showMessage(panel, TITLE, text));

		/* Test button for sending test request */
		JButton testButton = new JButton(TEST_BUTTON_LABEL);
		testButton.addActionListener(event -> {
			// The current date makes every test message different, so repeated tests are easy to
			// tell apart in the chat.
			String message = String.format(TEST_MESSAGE_FORMAT, new Date());
			BotRequest botRequest = new BotRequest(settings.getToken());
			SendMessageRequest request = new SendMessageRequest(
					botRequest,
					settings.getChatId(),
					message);
			// The test button bypasses the enabled flag, so credentials can be checked before the
			// module is switched on.
			sendMessageAsync(api, request, executor, callback);
		});

		/* Enabled label and checkbox */
		JCheckBox enabledCheckBox = new JCheckBox(ENABLED_LABEL);
		enabledCheckBox.setSelected(settings.isEnabled());
		enabledCheckBox.addActionListener(event -> {
			settings.setEnabled(enabledCheckBox.isSelected());
			panelListener.run();
		});

		/* Adds test button and checkbox */
		UiComponents.addRow(panel, Arrays.asList(testButton, enabledCheckBox), UiComponents.Alignment.CENTER);

		return panel;
	}

	/**
	 * Sends specified message to Telegram if the module is enabled
	 * <p>
	 * Successfully sent message will be displayed in
	 * <ul>
	 * <li>User's Telegram account
	 * <li>Bot's conversation a user has subscribed to
	 * </ul>
	 * 
	 * @param api
	 *            Telegram Bot API
	 * @param settings
	 *            instance to be used to get API token and chat ID
	 * @param message
	 *            the text to be send
	 * @param executor
	 *            executor to be used for asynchronous dispatching of API
	 *            requests
	 * @param callback
	 *            callback that will be notified about result of the request on
	 *            asynchronous manner
	 * @throws NullPointerException
	 *             if any argument except {@code message} is {@code null}
	 * @see TelegramNotifier#createDefaultExecutor()
	 * @see TelegramNotifier#createExecutor(int)
	 */
	public static void sendNotification(
			TelegramApi api,
			NotifierSettings settings,
			String message,
			ExecutorService executor,
			MessageCallback callback) {
		Validate.notNull(api);
		Validate.notNull(settings);
		Validate.notNull(executor);
		Validate.notNull(callback);

		// A disabled module drops the message silently apart from the log; the callback is not
		// invoked.
		if (!settings.isEnabled()) {
			Log.warnFree(ENABLE_MODULE_WARNING, settings, message);
			return;
		}

		BotRequest botRequest = new BotRequest(settings.getToken());
		SendMessageRequest request = new SendMessageRequest(
				botRequest,
				settings.getChatId(),
				message);
		sendMessageAsync(api, request, executor, callback);
	}

	/**
	 * Sends specified message to Telegram
	 * <p>
	 * Successfully sent message will be displayed in
	 * <ul>
	 * <li>User's Telegram account
	 * <li>Bot's conversation a user has subscribed to
	 * </ul>
	 * 
	 * @param api
	 *            Telegram Bot API
	 * @param request
	 *            describes the message, bot and the chat
	 * @param executor
	 *            executor to be used for asynchronous dispatching of API
	 *            requests
	 * @param callback
	 *            callback that will be notified about result of the request on
	 *            asynchronous manner
	 * @throws NullPointerException
	 *             if any argument is {@code null}
	 * @see TelegramNotifier#createDefaultExecutor()
	 * @see TelegramNotifier#createExecutor(int)
	 */
	public static void sendMessageAsync(
			TelegramApi api,
			SendMessageRequest request,
			ExecutorService executor,
			MessageCallback callback) {
		Validate.notNull(api);
		Validate.notNull(request);
		Validate.notNull(executor);
		Validate.notNull(callback);

		/* An empty message is reported as an error and not sent */
		if (request.getText().isEmpty()) {
			Log.warnFree(EMPTY_MESSAGE_WARNING, request);
			callback.onError(EMPTY_MESSAGE_WARNING);
			return;
		}

		/* Token and chat ID are both required */
		if (request.getRequest().getToken().isEmpty() || request.getChatId().isEmpty()) {
			Log.warnFree(CONFIGURE_MODULE_WARNING, request);
			callback.onError(CONFIGURE_MODULE_WARNING);
			return;
		}

		// From here on the callback is invoked on a pool thread, so UI callbacks must themselves
		// handle thread handoff.
		executor.execute(() -> {
			try {
				Log.infoFree(request);
				SendMessageResult result = api.sendMessage(request);
				Validate.notNull(result);
				Log.infoFree(result);

				ApiResponse response = result.getResponse();
				if (response.isSuccess()) {
					callback.onSuccess(SUCCESS_MESSAGE);
				} else {
					callback.onError(String.format(API_ERROR_FORMAT, response.getBody()));
				}
			} catch (Exception ex) {
				Log.warn(TASK_ERROR_MESSAGE, ex);
				callback.onError(String.format(API_ERROR_FORMAT, ex.getMessage()));
			}
		});
	}

	/**
	 * Obtains username of the bot using provided token
	 * 
	 * @param api
	 *            Telegram Bot API
	 * @param token
	 *            authentication token for API
	 * @return username of the bot if the operation succeeded, otherwise an
	 *         empty string
	 * @throws NullPointerException
	 *             if {@code api} is {@code null}
	 */
	public static String fetchBotUsername(TelegramApi api, String token) {
		Validate.notNull(api);

		// A null token throws NullPointerException here, unlike the other entry points that
		// default null to empty.
		if (token.isEmpty()) {
			Log.warnFree(CONFIGURE_MODULE_WARNING, token);
			return StringUtils.EMPTY;
		}

		// This call blocks on the network, so callers should run it on an executor rather than the
		// UI thread.
		try {
			BotRequest botRequest = new BotRequest(token);
			GetMeRequest request = new GetMeRequest(botRequest);
			Log.infoFree(request);
			GetMeResult result = api.getMe(request);
			Validate.notNull(result);
			Log.infoFree(result);

			// A failed response yields an empty username, the same result as an unreachable API.
			return result.getResponse().isSuccess() ? result.getUsername() : StringUtils.EMPTY;
		} catch (Exception ex) {
			Log.warn(TASK_ERROR_MESSAGE, ex);
		}

		return StringUtils.EMPTY;
	}

	/**
	 * Class is not intended to be instantiated
	 * 
	 * @throws InstantiationError
	 *             if being created via reflection
	 */
	private TelegramNotifier() {
		throw new InstantiationError();
	}

}
