/*
 * Wraps one private SharedPreferences file named after the package and opened by init(). getValue
 * and setValue pick the typed accessor from the runtime type of the default or the value. Any
 * other type is treated as Set<String>. init must run first: getValue throws on the null
 * preferences, while setValue silently returns.
 */
package com.zalbera.exercise.manager

import android.content.Context
import android.content.SharedPreferences

object SettingManager {
    private var sharedPreferences:SharedPreferences? = null
    fun init(context: Context){
        // Later init calls keep the first instance.
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(context.packageName+"_preferences", Context.MODE_PRIVATE)
        }
    }

    /**
     * Example: getValue("k", 5) reads through getInt, and getValue("k", "") reads through
     * getString.
     */
    fun <T> getValue(key: String, defaultValue: T): T {
        @Suppress("UNCHECKED_CAST")
        return when (defaultValue){
            is Boolean -> sharedPreferences!!.getBoolean(key, defaultValue)
            is String -> sharedPreferences!!.getString(key, defaultValue)
            is Int -> sharedPreferences!!.getInt(key, defaultValue)
            is Float -> sharedPreferences!!.getFloat(key, defaultValue)
            is Long -> sharedPreferences!!.getLong(key, defaultValue)
            else -> sharedPreferences!!.getStringSet(key, defaultValue as Set<String>)
        } as T
    }

    fun <T> setValue(key: String, value: T){
        val editor = sharedPreferences?.edit()?: return
        when (value) {
            is Boolean -> editor.putBoolean(key, value).apply()
            is String -> editor.putString(key, value).apply()
            is Int -> editor.putInt(key, value).apply()
            is Float -> editor.putFloat(key, value).apply()
            is Long -> editor.putLong(key, value).apply()
            else -> editor.putStringSet(key, value as Set<String>).apply()
        }
    }
}
