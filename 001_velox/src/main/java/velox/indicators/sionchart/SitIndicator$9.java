package velox.indicators.sionchart;

import velox.indicators.sionchart.broadcast.Event;
import velox.indicators.sionchart.broadcast.Helper;

/**
 * Thread body that serializes one order event, tagged with the indicator's alias, and passes it to
 * one subscriber's event handler.
 */
class SitIndicator$9 extends Thread {
   final SubscriptionHandlers val$subscriptionHandlers;
   final OrderEvent val$orderEvent;
   final SitIndicator this$0;

   SitIndicator$9(SitIndicator this$0, String name, SubscriptionHandlers subscriptionHandlers, OrderEvent orderEvent) {
      super(name);
      this.this$0 = this$0;
      this.val$subscriptionHandlers = subscriptionHandlers;
      this.val$orderEvent = orderEvent;
   }

   @Override
    public void run() {
      // The alias is read when the thread runs, not when it is constructed.
      this.val$subscriptionHandlers.outHandler
              .accept(
                      Helper.serialize(
                              new Event(
                                      this.val$orderEvent.order.orderId,
                                      this.val$orderEvent.type,
                                      this.val$orderEvent.time,
                                      this.val$orderEvent.price,
                                      this.val$orderEvent.size,
                                      this.val$orderEvent.order.isBuy,
                                      this.val$orderEvent.remainingSize,
                                      this.this$0.alias
                              )
                      )
              );
   }
}
