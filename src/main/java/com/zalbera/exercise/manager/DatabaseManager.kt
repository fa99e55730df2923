package com.zalbera.exercise.manager

import android.content.Context
import com.zalbera.exercise.objects.Preferences
import com.zalbera.sdk.database.DataBase

/**
 * Answers whether a table exists, in a given database or in the current workspace bank.
 */
object DatabaseManager {
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun isTableExist(name: String, db: DataBase): Boolean {
        val cursor = db.rawQuery("select name from sqlite_master where type = 'table' and name = ?", arrayOf(name))
        return cursor.use { it.count > 0 }
    }

    /**
     * Opens the bank named by USER_WORKSPACE_DATABASE on its own connection for the check.
     */
    fun isTableExist(name: String): Boolean {
        val db = DataBase("${context!!.getExternalFilesDir("Database")}/${SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, "")}")
        return try { isTableExist(name, db) } finally { db.close() }
    }
}
