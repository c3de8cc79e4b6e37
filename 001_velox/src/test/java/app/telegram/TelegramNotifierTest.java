/*
 * Checks TelegramNotifier's guards and error reporting against hand-made TelegramApi objects. A
 * request with empty text, a missing credential or a disabled module must be answered without any
 * API call. A failure raised inside the executor must reach the callback as a "Telegram API error"
 * text.
 */
package app.telegram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.telegram.api.TelegramApi;
import app.telegram.api.model.BotRequest;
import app.telegram.api.model.GetMeRequest;
import app.telegram.api.model.GetMeResult;
import app.telegram.api.model.SendMessageRequest;
import app.telegram.api.model.SendMessageResult;

class TelegramNotifierTest {
    final List<Object> requests = new ArrayList<>();
    /**
     * Each method records its request and then throws, so any call that gets past the guards
     * leaves an entry in requests and fails the empty-list check at the end.
     */
    final TelegramApi api = new TelegramApi() {
        public SendMessageResult sendMessage(SendMessageRequest request) {
            requests.add(request);
            throw new IllegalStateException("not to be reached");
        }

        public GetMeResult getMe(GetMeRequest request) {
            requests.add(request);
            throw new IllegalStateException("not to be reached");
        }
    };
    /**
     * Uses the notifier's own default executor, so the asynchronous sends run on the same kind of
     * threads as outside the test.
     */
    final ExecutorService executor = TelegramNotifier.createDefaultExecutor();

    @Test
    void emptyMessageMissingCredentialsAndDisabledModuleAreRefusedWithoutCallingTheApi() {
        List<String> answers = new ArrayList<>();
        MessageCallback callback = MessageCallback.create(answers::add);
        // Empty text gives "The text of the message is empty"; the null token and the null chat id
        // each give the configuration hint.
        TelegramNotifier.sendMessageAsync(api, new SendMessageRequest(new BotRequest("t"), "c", ""), executor, callback);
        TelegramNotifier.sendMessageAsync(api, new SendMessageRequest(new BotRequest(null), "c", "hi"), executor, callback);
        TelegramNotifier.sendMessageAsync(api, new SendMessageRequest(new BotRequest("t"), null, "hi"), executor, callback);
        NotifierSettings settings = new NotifierSettings();
        settings.setToken("t");
        settings.setChatId("c");
        // enabled is never set and a boolean field starts false, so the disabled module produces
        // no answer at all; this is why only three answers are expected.
        TelegramNotifier.sendNotification(api, settings, "hi", executor, callback);

        assertEquals(List.of("The text of the message is empty", "Please ensure module is properly configured",
                "Please ensure module is properly configured"), answers);
        // An empty token makes fetchBotUsername return an empty name without calling getMe.
        assertEquals("", TelegramNotifier.fetchBotUsername(api, ""));
        assertEquals(List.of(), requests);
    }

    @Test
    void aRequestThatFailsOnTheNetworkIsReportedToTheCallback() throws Exception {
        TelegramApi unreachable = new TelegramApi() {
            public SendMessageResult sendMessage(SendMessageRequest request) {
                throw new UncheckedIOException("Connection refused", new ConnectException());
            }

            public GetMeResult getMe(GetMeRequest request) {
                throw new UnsupportedOperationException();
            }
        };
        // The callback runs on an executor thread, so the answers go into a thread-safe list.
        List<String> answers = new CopyOnWriteArrayList<>();
        TelegramNotifier.sendMessageAsync(unreachable, new SendMessageRequest(new BotRequest("t"), "c", "hi"), executor,
                MessageCallback.create(answers::add));
        // Shutting down and waiting for termination ensures the queued send has finished and its
        // answer is in the list before the assertion.
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // The callback text is the exception's message after the "Telegram API error: " prefix.
        assertEquals(List.of("Telegram API error: Connection refused"), answers);
    }
}
