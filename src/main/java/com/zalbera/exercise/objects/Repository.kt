/*
 * Supplies remote URLs: fixed APK and database directory bases, and getFILE, which appends an id
 * to a share-download path.
 */
package com.zalbera.exercise.objects

object Repository {
    const val APKS = "https://repo.example/p/Resources/d/Resources/git/raw/master/com.zalbera.exercise/APKS/"
    const val DATABASE = "https://repo.example/p/Resources/d/Resources/git/raw/master/com.zalbera.exercise/DBS/"

    fun getFILE(id: String): String{
        return "https://repo.example/api/share/download/$id"
    }
}
