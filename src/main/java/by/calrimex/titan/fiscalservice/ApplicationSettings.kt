/*
 * Keeps four string settings in a private SharedPreferences file, with one key per property, so
 * the values outlive the process. Each getter reads its key on every access and returns an empty
 * string when the key is missing. SkoApplication.application must be set before an instance is
 * built.
 */
package by.calrimex.titan.fiscalservice

import android.content.Context
import android.content.SharedPreferences

class ApplicationSettings {
    private val sharedPreferences: SharedPreferences = SkoApplication.application.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)

    var objectInfo: String
        get() = sharedPreferences.getString(OBJECT_INFO_KEY, "") ?: ""
        set(objectInfo) {
            // apply() updates the in-memory map at once and saves to disk in the background, so a
            // get right after this set already returns the new value.
            sharedPreferences.edit().putString(OBJECT_INFO_KEY, objectInfo).apply()
        }

    var objectAddress: String
        get() = sharedPreferences.getString(OBJECT_ADDRESS_KEY, "") ?: ""
        set(objectAddress) {
            sharedPreferences.edit().putString(OBJECT_ADDRESS_KEY, objectAddress).apply()
        }

    var pinCode: String
        get() = sharedPreferences.getString(PIN_CODE_KEY, "") ?: ""
        set(pinCode) {
            sharedPreferences.edit().putString(PIN_CODE_KEY, pinCode).apply()
        }

    var blockReasons: String
        get() = sharedPreferences.getString(BLOCK_REASONS, "") ?: ""
        set(blockReasons) {
            sharedPreferences.edit().putString(BLOCK_REASONS, blockReasons).apply()
        }

    companion object {
        private const val SETTINGS_FILE = "settings_pref"
        private const val OBJECT_INFO_KEY = "object_info_key"
        private const val OBJECT_ADDRESS_KEY = "object_address_key"
        private const val PIN_CODE_KEY = "pin_code_key"
        private const val BLOCK_REASONS = "block_reasons"
    }
}
