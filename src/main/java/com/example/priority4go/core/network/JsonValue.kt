package com.example.priority4go.core.network

import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A JSON tree built on [org.json] whose accessors read defensively: a value of
 * the wrong shape yields a blank result instead of throwing.
 */
sealed class JsonValue {
    data class Str(val value: String) : JsonValue()
    /**
     * Every JSON number lands here as a Double, so integers past 2^53 lose precision. Whole values
     * below 1e15 print without a fraction: 42.0 reads as "42", 1.5 stays "1.5".
     */
    data class Num(val value: Double) : JsonValue()
    data class Bool(val value: Boolean) : JsonValue()
    data class Obj(val value: Map<String, JsonValue>) : JsonValue()
    data class Arr(val value: List<JsonValue>) : JsonValue()
    object Null : JsonValue()

    /** Object field, or [Null] when absent or when this is not an object. */
    operator fun get(key: String): JsonValue = (this as? Obj)?.value?.get(key) ?: Null

    /** Array element, or [Null] when out of range or when this is not an array. */
    operator fun get(index: Int): JsonValue = (this as? Arr)?.value?.getOrNull(index) ?: Null

    /** Array elements, or an empty list when this is not an array. */
    val array: List<JsonValue>
        get() = (this as? Arr)?.value ?: emptyList()

    /** Object fields, or an empty map when this is not an object. */
    val obj: Map<String, JsonValue>
        get() = (this as? Obj)?.value ?: emptyMap()

    /**
     * True both for an explicit JSON null and for a missing key or out-of-range index, since get
     * returns Null for both.
     */
    val isNull: Boolean get() = this is Null

    /**
     * Defensive string read: numbers and booleans coerce to a string, objects and
     * arrays yield null.
     */
    fun getString(): String? = when (this) {
        is Str -> value
        is Num -> if (value == Math.rint(value) && abs(value) < 1e15) value.toLong().toString() else value.toString()
        is Bool -> if (value) "1" else "0"
        else -> null
    }

    /** [getString], or [fallback] when the value is missing or not a scalar. */
    fun stringOr(fallback: String = ""): String = getString() ?: fallback

    /** Numeric read; numeric strings and booleans are accepted as well. */
    fun getDouble(): Double? = when (this) {
        is Num -> value
        is Str -> value.trim().toDoubleOrNull()
        is Bool -> if (value) 1.0 else 0.0
        else -> null
    }

    /**
     * Truncates toward zero and saturates: "3.9" gives 3, -2.7 gives -2, NaN gives 0, and 1e12
     * gives Int.MAX_VALUE.
     */
    fun getInt(): Int? = getDouble()?.toInt()

    /** Truthy read; non-zero numbers and "1" / "true" / "yes" / "y" count as true. */
    fun getBool(): Boolean = when (this) {
        is Bool -> value
        is Num -> value != 0.0
        is Str -> value.lowercase(Locale.US).let { it == "1" || it == "true" || it == "yes" || it == "y" }
        else -> false
    }

    /** Property forms of the reads above, as most callers use them. */
    @get:JvmName("stringValue") val string: String? get() = getString()
    @get:JvmName("boolValue") val bool: Boolean get() = getBool()
    @get:JvmName("intValue") val int: Int? get() = getInt()
    @get:JvmName("doubleValue") val double: Double? get() = getDouble()

    /** Re-serialises the subtree to a JSON string. */
    fun encodeToString(): String = when (this) {
        is Str -> JSONObject.quote(value)
        is Num -> if (value == Math.rint(value) && abs(value) < 1e15) value.toLong().toString() else value.toString()
        is Bool -> value.toString()
        is Obj -> toJavaJson().toString()
        is Arr -> toJavaJson().toString()
        Null -> "null"
    }

    /** Converts back to an `org.json` value. */
    private fun toJavaJson(): Any = when (this) {
        is Str -> value
        is Num -> value
        is Bool -> value
        is Null -> JSONObject.NULL
        is Obj -> JSONObject().also { obj -> value.forEach { (k, v) -> obj.put(k, v.toJavaJson()) } }
        is Arr -> JSONArray().also { arr -> value.forEach { arr.put(it.toJavaJson()) } }
    }

    companion object {
        /** Parses a raw JSON string into a [JsonValue], returning [Null] on bad input. */
        fun parse(raw: String): JsonValue = try {
            // nextValue reads only the first value, so any text after it is ignored.
            fromAny(JSONTokener(raw).nextValue())
        } catch (e: Exception) {
            // A parse failure is indistinguishable from a literal null.
            Null
        }

        /**
         * Parses [raw] only when it is a JSON object or array; otherwise null.
         */
        fun parseOrNull(raw: String): JsonValue? = try {
            val any = JSONTokener(raw).nextValue()
            // Bare scalars such as "42" return null here, so callers only ever receive an object
            // or array.
            if (any is JSONObject || any is JSONArray) fromAny(any) else null
        } catch (e: Exception) {
            null
        }

        /** Wraps a raw `org.json` value (as returned by [JSONTokener]/[JSONObject]) into a [JsonValue]. */
        private fun fromAny(any: Any?): JsonValue = when (any) {
            // Both Kotlin null and the JSONObject.NULL sentinel map to Null.
            null, JSONObject.NULL -> Null
            is String -> Str(any)
            is Boolean -> Bool(any)
            is Number -> Num(any.toDouble())
            is JSONObject -> Obj(any.keys().asSequence().associateWith { fromAny(any.opt(it)) })
            is JSONArray -> Arr((0 until any.length()).map { fromAny(any.opt(it)) })
            else -> Null
        }
    }
}
