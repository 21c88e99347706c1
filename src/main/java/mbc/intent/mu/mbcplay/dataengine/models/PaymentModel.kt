/*
 * Carries one payment's invoice, event and status details as an immutable value with generated
 * equality and copy.
 */
package mbc.intent.mu.mbcplay.dataengine.models

/**
 * Every field is a nullable String, so amount and dates stay unparsed and callers must handle
 * null.
 */
data class PaymentModel (val invoiceID: String?,
                         val eventId: String?,
                         val eventAmount: String?,
                         val eventExpiry: String?,
                         val eventName: String?,
                         val payInitiatedOn: String?,
                         val payStatus: String?)
