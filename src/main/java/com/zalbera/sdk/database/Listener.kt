/*
 * Declares the callback interface that DataBaseHelper uses to forward its database lifecycle
 * events.
 */
package com.zalbera.sdk.database

import android.database.sqlite.SQLiteDatabase

class Listener {
    interface OnOperateListener {
        fun onCreate(sqLiteDatabase: SQLiteDatabase)

        fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int)

        fun onOpen(db: SQLiteDatabase)
    }
}
