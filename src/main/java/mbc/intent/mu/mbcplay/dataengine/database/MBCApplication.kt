/*
 * Initializes Realm when the process starts and installs a named, versioned default configuration.
 * The model classes' Realm.getDefaultInstance() calls then open this same database.
 */
package mbc.intent.mu.mbcplay.dataengine.database

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration

class MBCApplication: Application() {

    private val realmSchemaVersion:Long  = 1
    private val realmDBName:String = "MBC_REALM_DB"

    override fun onCreate() {
        super.onCreate()

        // Realm must be initialized before the configuration is built.
        Realm.init(this)

        // Schema version 1 needs no migration steps
        val config = RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .name(realmDBName)
                .schemaVersion(realmSchemaVersion)
                .migration { dynamicRealm, oldVersion, newVersion ->
                }.build()

        Realm.setDefaultConfiguration(config)
    }
}
