/*
 * Sends Telegram Bot API calls as plain HTTP GET requests. Each public method reads the token and
 * any parameters from its request model, builds the URL with buildUrl and runs it through
 * executeRequest. The resulting ApiResponse is then wrapped in the matching result type. Only HTTP
 * status 200 counts as success.
 */
package app.telegram.api;

import app.telegram.api.model.ApiResponse;
import app.telegram.api.model.GetMeRequest;
import app.telegram.api.model.GetMeResult;
import app.telegram.api.model.SendMessageRequest;
import app.telegram.api.model.SendMessageResult;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

import app.text.TextUtils;

final class TelegramApiImpl implements TelegramApi {

	// The base URL is read on every call from this system property, e.g. to reach a local stand-in.
	private static final String API_URL_PROPERTY = "telegram.api.url";

	/**
	 * The base URL, encoded token and encoded method fill the slots, and the trailing "?" stays
	 * even with no parameters, e.g. "base/botTOKEN/getMe?".
	 */
	private static final String API_URL_FORMAT = "%s/bot%s/%s?";

	private static final String PARAM_SEPARATOR = "&";

	private static final String KEY_VALUE_SEPARATOR = "=";

	private static final String SEND_MESSAGE_METHOD = "sendMessage";

	private static final String CHAT_ID_PARAM = "chat_id";

	private static final String TEXT_PARAM = "text";

	private static final String GET_ME_METHOD = "getMe";

	private static final int CONNECT_TIMEOUT_MS = 5000;

	private static final int HTTP_OK = 200;

	private static String buildUrl(String token, String method, Map<String, String> params) {
		String result = String.format(API_URL_FORMAT,
				System.getProperty(API_URL_PROPERTY, "https://api.telegram.org"), TextUtils.urlEncode(token),
				TextUtils.urlEncode(method));
		// The formatted URL is the joining prefix, so each pair follows "?" and pairs are
		// separated by "&"; an empty map returns just the prefix, and HashMap order decides
		// whether chat_id or text comes first.
		return params.entrySet().stream()
				.map(entry -> String.join(KEY_VALUE_SEPARATOR, TextUtils.urlEncode(entry.getKey()),
						TextUtils.urlEncode(entry.getValue())))
				.collect(Collectors.joining(PARAM_SEPARATOR, result, ""));
	}

	/**
	 * IO and URL exceptions escape unchecked here; TelegramNotifier catches them as Exception and
	 * reports them.
	 */
	@SneakyThrows
	private static ApiResponse executeRequest(String url) {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);

		// Any other status, including other 2xx codes, is a failure, and the error stream is read
		// as the body instead.
		boolean success = connection.getResponseCode() == HTTP_OK;
		InputStream inputStream = success
				? connection.getInputStream()
				: connection.getErrorStream();
		String responseBody = TextUtils.readString(inputStream);

		return new ApiResponse(success, responseBody);
	}

	@Override
	public SendMessageResult sendMessage(SendMessageRequest request) {
		Validate.notNull(request);

		String token = request.getRequest().getToken();
		String chatId = request.getChatId();
		String text = request.getText();
		Map<String, String> params = new HashMap<>();
		params.put(CHAT_ID_PARAM, chatId);
		params.put(TEXT_PARAM, text);

		String url = buildUrl(token, SEND_MESSAGE_METHOD, params);
		return SendMessageResult.of(executeRequest(url));
	}

	@Override
	public GetMeResult getMe(GetMeRequest request) {
		Validate.notNull(request);

		String token = request.getRequest().getToken();
		String url = buildUrl(token, GET_ME_METHOD, Collections.emptyMap());
		// Parsing extracts result.username only when the response succeeded.
		return GetMeResult.parse(executeRequest(url));
	}

}
