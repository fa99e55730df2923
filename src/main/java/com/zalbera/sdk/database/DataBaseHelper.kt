/*
 * Passes SQLiteOpenHelper's create, upgrade and open events on to an optional OnOperateListener.
 * When there is no listener, creation and upgrade do nothing to the database.
 */
package com.zalbera.sdk.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DataBaseHelper(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int, private val onOperateListener: Listener.OnOperateListener?) : SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        onOperateListener?.onCreate(sqLiteDatabase)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onOperateListener?.onUpgrade(sqLiteDatabase, oldVersion, newVersion)
    }

    override fun onOpen(db: SQLiteDatabase) {
        // The base class's open handling runs first, and the listener is called after it.
        super.onOpen(db)
        onOperateListener?.onOpen(db)

    }

}
