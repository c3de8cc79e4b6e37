/*
 * Run states that OrderTracker passes to its state callback.
 */
package app.orders;

public enum OrderEvent {
    START, END, CANCEL,
}
