// Stand-in for Realm (io.realm:realm-android), an embedded database whose native library can't load on a JVM:
// one in-memory store per process, started by Realm.init, with the calls this app makes. Writes happen inside
// transactions; asynchronous transactions and their callbacks run on the main thread, after the caller returns.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable

class Realm private constructor() : Closeable {
    fun <T : RealmObject> where(clazz: Class<T>) = RealmQuery(clazz)

    fun <T : RealmObject> createObject(clazz: Class<T>): T {
        checkInTransaction()
        return clazz.getDeclaredConstructor().newInstance().also { synchronized(store) { store.add(it) } }
    }

    fun beginTransaction() {
        check(!inTransaction) { "The Realm is already in a write transaction" }
        inTransaction = true
    }

    fun commitTransaction() {
        checkInTransaction()
        inTransaction = false
    }

    fun deleteAll() {
        checkInTransaction()
        synchronized(store) { store.clear() }
    }

    fun executeTransactionAsync(transaction: Transaction) = executeTransactionAsync(transaction, null, null)

    /**
     * This stub runs the transaction on the main thread, unlike Realm, which runs it on a
     * background thread and posts the callbacks to the caller's looper.
     */
    fun executeTransactionAsync(transaction: Transaction, onSuccess: Transaction.OnSuccess?, onError: Transaction.OnError?) {
        Handler(Looper.getMainLooper()).post {
            val before = synchronized(store) { store.toList() }
            beginTransaction()
            try {
                transaction.execute(this)
            } catch (e: Exception) {
                synchronized(store) { store.clear(); store.addAll(before) }
                onError?.onError(e)
                return@post
            } finally {
                inTransaction = false
            }
            onSuccess?.onSuccess()
        }
    }

    /**
     * Does nothing in this stub, unlike Realm, whose close releases the instance.
     */
    override fun close() {}

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    companion object {
        internal var store = ArrayList<RealmObject>()
        private var defaultConfiguration: RealmConfiguration? = null
        private var inTransaction = false

        @JvmStatic
        fun init(context: Context) {
            store = ArrayList()
            inTransaction = false
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            checkNotNull(defaultConfiguration) { "Call Realm.init() and Realm.setDefaultConfiguration() first" }
            return Realm()
        }

        internal fun checkInTransaction() = check(inTransaction) { "Cannot modify managed objects outside of a write transaction" }
    }
}

class RealmConfiguration private constructor() {
    /**
     * Every setting is ignored and build returns an empty configuration, unlike Realm, which
     * applies the name, schema version and migration.
     */
    class Builder {
        fun allowWritesOnUiThread(allow: Boolean) = this

        fun name(name: String) = this

        fun schemaVersion(version: Long) = this

        fun migration(migration: RealmMigration) = this

        fun build() = RealmConfiguration()
    }
}

fun interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm

open class RealmObject {
    fun deleteFromRealm() {
        Realm.checkInTransaction()
        synchronized(Realm.store) { Realm.store.remove(this) }
    }
}

class RealmQuery<T : RealmObject> internal constructor(private val clazz: Class<T>) {
    private val conditions = ArrayList<Pair<String, Any?>>()

    fun equalTo(fieldName: String, value: String?) = apply { conditions.add(fieldName to value) }

    fun findFirst(): T? = synchronized(Realm.store) {
        Realm.store.filterIsInstance(clazz).firstOrNull { item ->
            conditions.all { (name, value) -> clazz.getDeclaredField(name).apply { isAccessible = true }.get(item) == value }
        }
    }
}
