/*
 * Holds the string keys for payment and event details, each constant carrying its key in value.
 * Several values differ from the constant name: EventPayStatus maps to "PaymentStatus" and
 * EventPaymentInitiatedOn to "paymentInitiatedOn".
 */
package mbc.intent.mu.mbcplay.util

enum class WebViewIntentParams(val value: String) {
    PaymentLink("paymentLink"),
    PaymentAmount("paymentAmount"),
    EventName("eventName"),
    EventId("eventId"),
    EventExpiry("eventExpiry"),
    EventSubscribedOn("eventSubscribedOn"),
    EventPaymentInitiatedOn("paymentInitiatedOn"),
    EventPayStatus("PaymentStatus"),
    EventPaymentInfo("eventPaymentInfo"),
    InvoiceID("invoiceID")
}
