/*
 * Provides typed reads and writes for user profile, session, score, sound and screen flags, all
 * stored in one private SharedPreferences file named after the package. Each reader method builds
 * a new Preference that is bound to one key, a default and a matching getter/setter pair, and its
 * put saves that single value at once. For several changes, edit() wraps one
 * SharedPreferences.Editor in an Editor whose chained fields buffer the values until
 * Editor.apply() is called. Key strings are repeated between the reader and Editor lists, so a key
 * and its type must match in both places.
 */
package com.elvetec.happywe

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(
        context.packageName + "_preferences",
        Context.MODE_PRIVATE
    )

    constructor() : this(MyApplication.getAppContext())

    /**
     * Each call creates a fresh wrapper and reads nothing until get(). Missing keys yield 0, 0L,
     * false or null, except the three sound flags, the daily quote and the trainer flag, which
     * default to true.
     */
    fun userId() = intPreference("userId")
    fun name() = stringPreference("name")
    fun lastname() = stringPreference("lastname")
    fun email() = stringPreference("email")
    fun loginTimestamp() = longPreference("loginTimestamp")
    fun standardScreenId() = intPreference("standardScreenId")
    fun avatarFullUrl() = stringPreference("avatarFullUrl")
    fun scoreThisWeek() = intPreference("scoreThisWeek")
    fun scoreLastWeek() = intPreference("scoreLastWeek")
    fun scoreTotal() = intPreference("scoreTotal")
    fun phone() = stringPreference("phone")
    fun zipcode() = stringPreference("zipcode")
    fun birthdate() = stringPreference("birthdate")
    fun sex() = stringPreference("sex")
    fun ogtLang() = stringPreference("ogtLang")
    fun sessionToken() = stringPreference("sessionToken")
    fun hasReactions() = booleanPreference("hasReactions")
    fun enablePushSound() = booleanPreference("enablePushSound", true)
    fun enableHappySound() = booleanPreference("enableHappySound", true)
    fun enableUnHappySound() = booleanPreference("enableUnHappySound", true)
    fun historyStartDate() = longPreference("historyStartDate")
    fun historyEndDate() = longPreference("historyEndDate")
    fun seenOnBoarding() = booleanPreference("seenOnBoarding")
    fun isDailyQuoteEnabled() = booleanPreference("isDailyQuoteEnabled", true)
    fun isTrainerEnabled() = booleanPreference("isTrainerEnabled", true)
    fun highlightSpecialShown() = booleanPreference("highlightSpecialShown")
    fun highlightScoreShown() = booleanPreference("highlightScoreShown")
    fun isOgtCafeEnabled() = booleanPreference("isOgtCafeEnabled")
    fun seenJoinOgtCafePopup() = booleanPreference("seenJoinOgtCafePopup")
    fun fcmToken() = stringPreference("fcmToken")

    /**
     * Gives callers the raw store, so writes made through it skip the typed wrappers and must use
     * the same key names and types.
     */
    val sharedPreferences: SharedPreferences get() = preferences

    fun edit(): Editor {
        return Editor(preferences.edit())
    }

    /**
     * Removes every key, including sessionToken and fcmToken. The change is applied
     * asynchronously, and afterwards each getter returns its default; for example,
     * enablePushSound() reads true and userId() reads 0.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    private fun intPreference(key: String, default: Int = 0) =
        Preference(
            preferences,
            key,
            default,
            { p, s, d -> p.getInt(s, d) },
            { editor, s, d -> editor.putInt(s, d) }
        )

    private fun longPreference(key: String, default: Long = 0L) =
        Preference(
            preferences,
            key,
            default,
            { p, s, d -> p.getLong(s, d) },
            { editor, s, d -> editor.putLong(s, d) }
        )

    private fun booleanPreference(key: String, default: Boolean = false) =
        Preference(
            preferences,
            key,
            default,
            { p, s, d -> p.getBoolean(s, d) },
            { editor, s, d -> editor.putBoolean(s, d) }
        )

    /**
     * A null value removes the key instead of storing it, so a later get() falls back to the null
     * default.
     */
    private fun stringPreference(key: String): Preference<String?> =
        Preference(
            preferences,
            key,
            null,
            { p, s, d -> p.getString(s, d) },
            { editor, s, d ->
                if (d == null) editor.remove(s) else editor.putString(s, d)
            }
        )

    /**
     * Wraps a single editor, so all field puts on one Editor go into one batch that is saved only
     * by apply(). Writing a key with a type that differs from its reader, for example userId as a
     * String, makes the later getInt call fail with a ClassCastException.
     */
    class Editor constructor(private val editor: SharedPreferences.Editor) {
        fun userId() = field("userId", editor::putInt)
        fun name() = field("name", editor::putString)
        fun lastname() = field("lastname", editor::putString)
        fun email() = field("email", editor::putString)
        fun loginTimestamp() = field("loginTimestamp", editor::putLong)
        fun standardScreenId() = field("standardScreenId", editor::putInt)
        fun avatarFullUrl() = field("avatarFullUrl", editor::putString)
        fun scoreThisWeek() = field("scoreThisWeek", editor::putInt)
        fun scoreLastWeek() = field("scoreLastWeek", editor::putInt)
        fun scoreTotal() = field("scoreTotal", editor::putInt)
        fun phone() = field("phone", editor::putString)
        fun zipcode() = field("zipcode", editor::putString)
        fun birthdate() = field("birthdate", editor::putString)
        fun sex() = field("sex", editor::putString)
        fun ogtLang() = field("ogtLang", editor::putString)
        fun sessionToken() = field("sessionToken", editor::putString)
        fun hasReactions() = field("hasReactions", editor::putBoolean)
        fun enablePushSound() = field("enablePushSound", editor::putBoolean)
        fun enableHappySound() = field("enableHappySound", editor::putBoolean)
        fun enableUnHappySound() = field("enableUnHappySound", editor::putBoolean)
        fun historyStartDate() = field("historyStartDate", editor::putLong)
        fun historyEndDate() = field("historyEndDate", editor::putLong)
        fun seenOnBoarding() = field("seenOnBoarding", editor::putBoolean)
        fun isDailyQuoteEnabled() = field("isDailyQuoteEnabled", editor::putBoolean)
        fun isTrainerEnabled() = field("isTrainerEnabled", editor::putBoolean)
        fun highlightSpecialShown() = field("highlightSpecialShown", editor::putBoolean)
        fun highlightScoreShown() = field("highlightScoreShown", editor::putBoolean)
        fun isOgtCafeEnabled() = field("isOgtCafeEnabled", editor::putBoolean)
        fun seenJoinOgtCafePopup() = field("seenJoinOgtCafePopup", editor::putBoolean)
        fun fcmToken() = field("fcmToken", editor::putString)

        fun apply() {
            editor.apply()
        }

        // T is inferred from the bound put method reference. For example, editor::putString makes
        // put accept String?, and editor::putInt makes it accept Int.
        private fun <T> field(
            key: String,
            write: (String, T) -> SharedPreferences.Editor
        ) = EditorField(this, key, write)

        class EditorField<T> constructor(
            private val owner: Editor,
            private val key: String,
            private val write: (String, T) -> SharedPreferences.Editor
        ) {
            // The Editor returned by write is discarded because it is the same wrapped editor.
            // Returning the owner lets calls chain, as in
            // edit().name().put("A").email().put("b").apply().
            fun put(value: T): Editor {
                write(key, value)
                return owner
            }
        }
    }

    class Preference<T> constructor(
        private val preferences: SharedPreferences,
        private val key: String,
        private val defaultValue: T,
        private val read: (SharedPreferences, String, T) -> T,
        private val write: (SharedPreferences.Editor, String, T) -> SharedPreferences.Editor
    ) {
        /**
         * Reads from the store on every call, with no caching, so changes made elsewhere are seen
         * at once.
         */
        fun get(): T = read(preferences, key, defaultValue)

        /**
         * Only nullable types reach the fallback, which in practice means string keys that are
         * absent. For Int, Long and Boolean keys the stored value or its default is returned.
         */
        fun getOr(fallback: T): T = get() ?: fallback

        fun put(value: T): Preference<T> {
            // Opens a fresh editor for each call and saves with the asynchronous apply().
            // Returning this allows chaining, but several puts in a row still make separate
            // commits; use edit() to batch them.
            preferences.edit().let { editor -> write(editor, key, value) }.apply()
            return this
        }
    }
}
