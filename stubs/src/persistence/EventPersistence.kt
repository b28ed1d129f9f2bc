// Stand-in for Firebase datatransport's event database helper and its event store (outside code).
package persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import runtime.TransportContext
import runtime.TransportEvent

class EventDatabaseHelper(schemaVersion: Int, context: Context, dbName: String) :
    SQLiteOpenHelper(context, dbName, null, schemaVersion) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, payload BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS events")
        onCreate(db)
    }

    companion object {
        @JvmField
        val SCHEMA_VERSION = 5
    }
}

/** Keeps persisted events in memory; critical sections run one at a time. */
class EventStore {
    val persisted = ArrayList<Pair<TransportContext, TransportEvent>>()

    fun runCriticalSection(task: Runnable) {
        synchronized(this) { task.run() }
    }

    fun persist(context: TransportContext, event: TransportEvent) {
        persisted.add(context to event)
    }
}
