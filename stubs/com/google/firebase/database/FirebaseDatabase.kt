// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), a server that is not here.
// One JSON tree held in memory for the process, seeded from stubs/firebase-data.json (the data the server holds),
// with the calls this app makes. Listeners are called on the main thread, as Firebase calls them.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONArray
import org.json.JSONObject

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any>()
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

    init {
        val seed = FirebaseDatabase::class.java.getResourceAsStream("/firebase-data.json")!!.reader().readText()
        write(emptyList(), JSONObject(seed))
    }

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    internal fun write(path: List<String>, value: Any?): Task<Void> {
        val changed = synchronized(this) {
            var node = root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node.getOrPut(key) { HashMap<String, Any>() } as? HashMap<String, Any>
                    ?: HashMap<String, Any>().also { node[key] = it }
            }
            val stored = store(value)
            if (path.isEmpty()) { root.clear(); (stored as? Map<String, Any>)?.let(root::putAll) }
            else if (stored == null) node.remove(path.last()) else node[path.last()] = stored
            prune(root)
            listeners.filter { (at, _) -> at.take(path.size) == path || path.take(at.size) == at }
        }
        changed.forEach { (at, listener) -> read(at, listener) }
        // The returned task is already complete when handed back; in Firebase a write's task
        // completes once the server has confirmed it.
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    internal fun read(path: List<String>, listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post {
            val value = synchronized(this) { path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }.let(::load) }
            listener.onDataChange(DataSnapshot(value))
        }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        synchronized(this) { listeners.add(path to listener) }
        read(path, listener)
    }

    internal fun unlisten(listener: ValueEventListener) {
        // Drops every registration of this listener at any path, while Firebase's
        // removeEventListener removes it only from the reference it is called on.
        synchronized(this) { listeners.removeAll { it.second === listener } }
    }

    // Values as the server keeps them: objects as maps, lists as maps keyed 0..n, no nulls or empty objects.
    private fun store(value: Any?): Any? = when (value) {
        // Unmatched types throw here, while Firebase's setValue also converts plain objects
        // through their getters and fields; a whole-number Double stays a Double, where Firebase
        // reads it back as a Long.
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { value.get(it) }.let(::store)
        is JSONArray -> (0 until value.length()).map { value.get(it) }.let(::store)
        is Map<*, *> -> HashMap<String, Any>().apply {
            value.forEach { (k, v) -> store(v)?.let { put(k.toString(), it) } }
        }.takeIf { it.isNotEmpty() }
        is List<*> -> store(value.withIndex().associate { (i, v) -> i.toString() to v })
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is String, is Boolean -> value
        else -> throw DatabaseException("Can't store a value of ${value.javaClass}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun prune(node: HashMap<String, Any>): Boolean {
        node.entries.removeAll { (_, v) -> v is HashMap<*, *> && prune(v as HashMap<String, Any>) }
        return node.isEmpty()
    }

    // Values as the client reads them: objects as HashMap, objects keyed 0..n as ArrayList (gaps as null).
    private fun load(node: Any?): Any? {
        if (node !is Map<*, *>) return node
        val indexes = node.keys.map { (it as String).toIntOrNull() ?: -1 }
        if (indexes.isNotEmpty() && indexes.all { it >= 0 } && indexes.max() < 2 * indexes.size) {
            return ArrayList<Any?>((0..indexes.max()).map { load(node[it.toString()]) })
        }
        return HashMap<String, Any?>().apply { node.forEach { (k, v) -> put(k as String, load(v)) } }
    }

    companion object {
        private val database by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = database

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun setValue(value: Any?): Task<Void> = database.write(path, value)

    fun removeValue(): Task<Void> = database.write(path, null)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.read(path, listener)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(listener)
}

class DataSnapshot internal constructor(val value: Any?) {
    @JvmName("readValue")
    fun getValue(): Any? = value
}

class DatabaseError(val message: String) {
    fun toException() = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
