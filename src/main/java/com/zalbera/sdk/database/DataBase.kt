/*
 * Wraps a single SQLiteDatabase that is opened in one of two ways. The first is writable through
 * DataBaseHelper, which passes create, upgrade and open events to an optional listener. The second
 * is read-only from a file path. Statements run through execSQL report failure as a returned
 * message instead of throwing, and every statement is logged. Every method dereferences the
 * database with !!.
 */
package com.zalbera.sdk.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log

class DataBase {

    private var sqLiteDatabase: SQLiteDatabase? = null

    constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int,onOperateListener: Listener.OnOperateListener?) {
        val dataBaseHelper = DataBaseHelper(context, name, factory, version,onOperateListener)
        // The helper's onCreate, onUpgrade and onOpen callbacks run inside this call, before the
        // constructor returns.
        sqLiteDatabase = dataBaseHelper.writableDatabase
    }

    /**
     * Opens an existing file read-only. A file that is missing or can't be opened throws the
     * SQLiteException, after printing it.
     */
    constructor(file: String) {
        try {
            sqLiteDatabase = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    fun version(): Int = sqLiteDatabase!!.version

    /**
     * Returns "Successful" or the SQLiteException's message. Exceptions of any other type
     * propagate to the caller.
     */
    fun execSQL(sql: String): String {
        try {
            Log.v("SQL", sql)
            sqLiteDatabase!!.execSQL(sql)
        } catch (e: SQLiteException) {
            e.printStackTrace()
            return e.localizedMessage
        }
        return "Successful"
    }

    /**
     * After a failure it runs onError, ignores that statement's outcome, and then retries sql once
     * through the one-argument overload, returning that overload's result.
     */
    fun execSQL(sql: String, onError: String): String {
        try {
            Log.v("SQL", sql)
            sqLiteDatabase!!.execSQL(sql)
        } catch (e: SQLiteException) {
            e.printStackTrace()
            execSQL(onError)
            return execSQL(sql)
        }
        return "Successful"
    }


    /**
     * The caller owns the returned Cursor and must close it. The entries in args fill the "?"
     * placeholders in order.
     */
    fun rawQuery(sql: String, args: Array<String>? = null): Cursor {
        Log.v("SQL", sql)
        return sqLiteDatabase!!.rawQuery(sql, args)
    }

    fun close() {
        sqLiteDatabase!!.close()
    }

}
