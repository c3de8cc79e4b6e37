/*
 * Adapts lambdas and method references to the platform's listener interfaces and to AWT's
 * MouseListener, and each returned object forwards every callback to the matching function. The
 * nested functional interfaces name functions, consumers, operators, suppliers and callbacks of
 * one to five arguments. RunOnceRunnable wraps a task so that it runs at most once.
 * DepthListeners.guard builds its wrapper through createDepthListener and Callback2.
 */
package velox.indicators.sionchart.support;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.simplified.IntervalListener;
import velox.api.layer1.simplified.MarketByOrderDepthDataListener;

public class ListenerFactory {
	/**
	 * Creates IntervalListener from method references/lambdas
	 */
	public static IntervalListener createIntervalListener(Supplier2<Long> getInterval, Action onInterval) {
		// getInterval is called again on every request rather than read once, and its Long result
		// is unboxed, so a null value throws NullPointerException.
		return new IntervalListener() {
			@Override
			public void onInterval() {
				onInterval.run();
			}

			@Override
			public long getInterval() {
				return getInterval.get();
			}
		};
	}

	/**
	 * Creates AliasFilter from method reference/lambda
	 */
	public static AliasFilter createAliasFilter(Function1<String, Boolean> isDisplayedForAlias) {
		// The Boolean result is unboxed, so a null answer throws NullPointerException.
		return new AliasFilter() {
			@Override
			public boolean isDisplayedForAlias(String alias) {
				return isDisplayedForAlias.apply(alias);
			}
		};
	}

	/**
	 * Creates MarketByOrderDepthDataListener from method references/lambdas
	 */
	public static MarketByOrderDepthDataListener createDepthListener(
			Callback4<String, Boolean, Integer, Integer> send,
			Callback3<String, Integer, Integer> replace,
			Callback1<String> cancel
	) {
		return new MarketByOrderDepthDataListener() {
			@Override
			public void send(String orderId, boolean isBuy, int price, int size) {
				send.accept(orderId, isBuy, price, size);
			}

			@Override
			public void replace(String orderId, int price, int size) {
				replace.accept(orderId, price, size);
			}

			@Override
			public void cancel(String orderId) {
				cancel.accept(orderId);
			}
		};
	}

	/**
	 * Creates MouseListener from callbacks for released, pressed, exited, entered and clicked;
	 * missing callbacks do nothing
	 */
	@SafeVarargs
	public static MouseListener createMouseListener(
			Callback1<MouseEvent>... callbacks
	) {
		Callback1<MouseEvent> noOp = e -> {};
		// Arrays.copyOf pads the callbacks to five with nulls or drops any past the fifth, and
		// every null becomes a no-op. Example: createMouseListener(null, onPress) reacts only to
		// presses, and calling it with no arguments gives a listener that ignores every event.
		List<Callback1<MouseEvent>> handlers = Stream.of(Arrays.copyOf(callbacks, 5))
				.map(handler -> handler != null ? handler : noOp)
				.collect(Collectors.toList());
		return new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent event) {
				handlers.get(0).accept(event);
			}

			@Override
			public void mousePressed(MouseEvent event) {
				handlers.get(1).accept(event);
			}

			@Override
			public void mouseExited(MouseEvent event) {
				handlers.get(2).accept(event);
			}

			@Override
			public void mouseEntered(MouseEvent event) {
				handlers.get(3).accept(event);
			}

			@Override
			public void mouseClicked(MouseEvent event) {
				handlers.get(4).accept(event);
			}
		};
	}

	/**
	 * A task with no arguments and no result, used here for the interval callback.
	 */
	@FunctionalInterface
	public interface Action {
		void run();
	}

	@FunctionalInterface
	public interface Function1<T1, R> {
		R apply(T1 t1);
	}

	@FunctionalInterface
	public interface Function2<T1, T2, R> {
		R apply(T1 t1, T2 t2);
	}

	@FunctionalInterface
	public interface Function3<T1, T2, T3, R> {
		R apply(T1 t1, T2 t2, T3 t3);
	}

	@FunctionalInterface
	public interface Function4<T1, T2, T3, T4, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4);
	}

	@FunctionalInterface
	public interface Function5<T1, T2, T3, T4, T5, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
	}

	/**
	 * Unlike the Callback interfaces, the Consumer ones take all their arguments as a single type
	 * T.
	 */
	@FunctionalInterface
	public interface Consumer1<T> {
		void accept(T t1);
	}

	@FunctionalInterface
	public interface Consumer2<T> {
		void accept(T t1, T t2);
	}

	@FunctionalInterface
	public interface Consumer3<T> {
		void accept(T t1, T t2, T t3);
	}

	@FunctionalInterface
	public interface Consumer4<T> {
		void accept(T t1, T t2, T t3, T t4);
	}

	@FunctionalInterface
	public interface Consumer5<T> {
		void accept(T t1, T t2, T t3, T t4, T t5);
	}

	@FunctionalInterface
	public interface UnaryOperator2<T> {
		T apply(T t1);
	}

	@FunctionalInterface
	public interface BinaryOperator<T> {
		T apply(T t1, T t2);
	}

	@FunctionalInterface
	public interface TernaryOperator<T> {
		T apply(T t1, T t2, T t3);
	}

	@FunctionalInterface
	public interface Quaternary<T> {
		T apply(T t1, T t2, T t3, T t4);
	}

	@FunctionalInterface
	public interface Quinary<T> {
		T apply(T t1, T t2, T t3, T t4, T t5);
	}

	/**
	 * Supplies a value without arguments, used here for the interval length.
	 */
	@FunctionalInterface
	public interface Supplier2<R> {
		R get();
	}

	/**
	 * Callbacks take arguments of independent types and return nothing; createDepthListener uses
	 * Callback4 for send, Callback3 for replace and Callback1 for cancel.
	 */
	@FunctionalInterface
	public interface Callback1<T1> {
		void accept(T1 t1);
	}

	@FunctionalInterface
	public interface Callback2<T1, T2> {
		void accept(T1 t1, T2 t2);
	}

	@FunctionalInterface
	public interface Callback3<T1, T2, T3> {
		void accept(T1 t1, T2 t2, T3 t3);
	}

	@FunctionalInterface
	public interface Callback4<T1, T2, T3, T4> {
		void accept(T1 t1, T2 t2, T3 t3, T4 t4);
	}

	@FunctionalInterface
	public interface Callback5<T1, T2, T3, T4, T5> {
		void accept(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
	}

	/**
	 * The first run executes the wrapped task and then replaces it with a no-op, so later runs do
	 * nothing. If the task throws, the swap is skipped and the next run tries it again.
	 */
	public static class RunOnceRunnable implements Runnable {
		private final Runnable noOp = () -> {};
		private Runnable logic;

		public RunOnceRunnable(Runnable runnable) {
			logic = runnable;
		}

		@Override
		public void run() {
			logic.run();
			logic = noOp;
		}
	}
}
