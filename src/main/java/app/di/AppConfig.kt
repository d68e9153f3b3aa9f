package app.di

import android.content.SharedPreferences
import app.catalog.DatabaseHelper

/**
 * The app's settings store: plain settings are rows of the app_settings table, passwords live in the
 * private "caldeno_passwords" preferences. The application sets both fields right after building it.
 */
class AppConfig {
    lateinit var databaseHelper: DatabaseHelper
    lateinit var preferences: SharedPreferences

    val database: DatabaseHelper get() = databaseHelper
    val settings: DatabaseHelper get() = databaseHelper
    val securePreferences: SharedPreferences get() = preferences

    /** The catalog address (setting "QBooksUrl"), "" while unset. */
    fun getQBooksUrl(): String = databaseHelper.getSetting("QBooksUrl") ?: ""

    fun getServerAddress(): String = getQBooksUrl()

    fun getUrl(): String = getQBooksUrl()

    /** The update server's address (setting "UpdateServerUrl"), https://updates.example while unset. */
    fun getUpdateServerUrl(): String = databaseHelper.getSetting("UpdateServerUrl") ?: "https://updates.example"

    /** The TTS device-enrolment service (setting "TtsEnrollUrl"), https://tts-server.example/tts/ while unset. */
    fun getTtsEnrollUrl(): String = databaseHelper.getSetting("TtsEnrollUrl") ?: "https://tts-server.example/tts/"

    /** The audiobook API (setting "AudioServiceUrl"), https://audio.example/caldeno-tts/ while unset. */
    fun getAudioServiceUrl(): String = databaseHelper.getSetting("AudioServiceUrl") ?: "https://audio.example/caldeno-tts/"

    fun getSetting(key: String): String? = databaseHelper.getSetting(key)

    fun putString(key: String, value: String) = databaseHelper.putSetting(key, value)

    fun saveSetting(key: String, value: String) = putString(key, value)
}
