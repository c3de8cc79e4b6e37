/*
 * Runs on its own named thread and builds one Event from the order event: the order id and side
 * come from the event's order, the time, price, sizes and type from the event, and the alias from
 * the indicator. The Event is serialized with Helper and the bytes go to the subscriber's event
 * handler. When the task is started with start(), the handler runs on this thread rather than the
 * caller's.
 */
package velox.indicators.sionchart;

import velox.indicators.sionchart.broadcast.Event;
import velox.indicators.sionchart.broadcast.Helper;

class SendEventTask extends Thread {
   final SubscriptionHandlers subscriptionHandlers;
   final OrderEvent orderEvent;
   final SitIndicator indicator;

   SendEventTask(SitIndicator indicator, String name, SubscriptionHandlers subscriptionHandlers, OrderEvent orderEvent) {
      super(name);
      this.indicator = indicator;
      this.subscriptionHandlers = subscriptionHandlers;
      this.orderEvent = orderEvent;
   }

   @Override
    public void run() {
      this.subscriptionHandlers.eventHandler
              .accept(
                      Helper.serialize(
                              new Event(
                                      this.orderEvent.order.orderId,
                                      this.orderEvent.type,
                                      this.orderEvent.time,
                                      this.orderEvent.price,
                                      this.orderEvent.size,
                                      this.orderEvent.order.isBuy,
                                      this.orderEvent.tradedSize,
                                      this.indicator.alias
                              )
                      )
              );
   }
}
