/*
 * Schema migration hook for the user database. onUpgrade adds columns to tables PD, DX and DD step
 * by step, while onCreate and onOpen do nothing.
 */
package com.zalbera.exercise.activities.exam

import android.database.sqlite.SQLiteDatabase
import com.zalbera.sdk.database.Listener

class UserDatabaseListener : Listener.OnOperateListener {
    /**
     * The checks are cumulative, so a version-1 database gets both blocks in order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 2 adds times and stars, both tinyint defaulting to 0, and a lastEdit text column
        // with no default to each table.
        if(oldVersion < 2){
            db.execSQL("alter table PD add times tinyint default 0;")
            db.execSQL("alter table DX add times tinyint default 0;")
            db.execSQL("alter table DD add times tinyint default 0;")
            db.execSQL("alter table PD add stars tinyint default 0;")
            db.execSQL("alter table DX add stars tinyint default 0;")
            db.execSQL("alter table DD add stars tinyint default 0;")
            db.execSQL("alter table PD add lastEdit text;")
            db.execSQL("alter table DX add lastEdit text;")
            db.execSQL("alter table DD add lastEdit text;")
        }
        // Version 3 adds a noteBook text column, so existing rows start with a null note; a
        // version-2 database runs only this block.
        if(oldVersion < 3){
            db.execSQL("alter table PD add noteBook text;")
            db.execSQL("alter table DX add noteBook text;")
            db.execSQL("alter table DD add noteBook text;")
        }
    }

    override fun onCreate(db: SQLiteDatabase) {

    }

    override fun onOpen(db: SQLiteDatabase) {

    }
}
