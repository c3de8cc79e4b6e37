package app.telegram;

import java.util.function.Consumer;

import org.apache.commons.lang3.Validate;

/**
 * Used as an asynchronous callback where computation results are provided in
 * form of corresponding messages.
 * <p>
 * The {@link MessageCallback#onSuccess(String) onSuccess} and
 * {@link MessageCallback#onError(String) onError} calls should correspond
 * successful and error flow and reflect it with the provided messages
 */
public interface MessageCallback {

	/**
	 * Creates new instance of interface, which redirects on Success and on
	 * Error messages to specified consumer
	 *
	 * @param consumer
	 *            the consumer which will be used to pass all messages to
	 * @return non-{@code null} generated instance of default
	 *         {@link MessageCallback}
	 */
	public static MessageCallback create(Consumer<String> consumer) {
		// Both outcomes share one consumer, so a receiver cannot tell success from error except by
		// the text.
		Validate.notNull(consumer);
		return new MessageCallback() {

			@Override
			public void onSuccess(String message) {
				consumer.accept(message);
			}

			@Override
			public void onError(String message) {
				consumer.accept(message);
			}

		};
	}

	/**
	 * Invoked when some computation in some context succeeded
	 *
	 * @param message
	 *            explains the success and details
	 */
	public void onSuccess(String message);

	/**
	 * Invoked when some computation in some context failed
	 *
	 * @param message
	 *            explains the error why some process failed or error details
	 */
	public void onError(String message);

}
