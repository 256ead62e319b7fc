// Stand-in for the host runtime's io.dcloud.uts library, which no registry serves: the JS-like types,
// functions and Number operators that the plug-in calls. Numbers follow JS rules: arithmetic in double,
// bitwise operators on 32-bit ints, and a whole result that fits an Int comes back as an Int.
package io.dcloud.uts

import java.nio.ByteBuffer
import java.nio.ByteOrder

open class UTSObject

open class UTSJSONObject

/** What the host hands in for a JS function. */
interface UTSCallback {
  fun invoke(vararg args: Any?): Any?
}

annotation class JsonNotNull

open class UTSArray<T> : ArrayList<T>()

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** A JS Map built from [key, value] pairs; number keys match by value, as in JS. */
open class Map<K, V>(entries: List<List<Any?>>) {
  private val table = HashMap<Any?, Any?>()

  init {
    for (entry in entries) table[key(entry[0])] = entry[1]
  }

  @Suppress("UNCHECKED_CAST")
  fun get(key: K): V? = table[key(key)] as V?

  private fun key(key: Any?): Any? = if (key is Number) num(key.toDouble()) else key
}

class ArrayBuffer(byteLength: Number) {
  internal val bytes = ByteArray(byteLength.toInt())
  val byteLength: Number get() = bytes.size
}

class DataView(private val buffer: ArrayBuffer) {
  fun getInt16(byteOffset: Number, littleEndian: Boolean = false): Number {
    val i = byteOffset.toInt()
    val (high, low) = if (littleEndian) buffer.bytes[i + 1] to buffer.bytes[i] else buffer.bytes[i] to buffer.bytes[i + 1]
    return (high.toInt() shl 8) or (low.toInt() and 0xFF)
  }

  fun getInt32(byteOffset: Number, littleEndian: Boolean = false): Number =
    ByteBuffer.wrap(buffer.bytes, byteOffset.toInt(), 4).order(if (littleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN).int

  fun getUint8(byteOffset: Number): Number = buffer.bytes[byteOffset.toInt()].toInt() and 0xFF
}

class Uint8Array(private val buffer: ArrayBuffer) {
  fun set(index: Number, value: Number) {
    buffer.bytes[index.toInt()] = value.toInt().toByte()
  }
}

object Date {
  fun now(): Number = System.currentTimeMillis().toDouble()
}

object Math {
  fun sqrt(x: Number): Number = num(kotlin.math.sqrt(x.toDouble()))
  fun log10(x: Number): Number = num(kotlin.math.log10(x.toDouble()))
  fun max(vararg values: Number): Number = num(values.fold(Double.NEGATIVE_INFINITY) { m, v -> kotlin.math.max(m, v.toDouble()) })
}

val Infinity: Number = Double.POSITIVE_INFINITY

object console {
  fun log(vararg args: Any?) = println(args.joinToString(" "))
  fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

fun String.charAt(pos: Number): String = getOrNull(pos.toInt())?.toString() ?: ""

internal fun num(d: Double): Number = if (d % 1.0 == 0.0 && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else d

private fun Number.int32(): Int = toDouble().let { if (it.isNaN()) 0 else it.toLong().toInt() }

operator fun Number.plus(other: Number): Number = num(toDouble() + other.toDouble())
operator fun Number.minus(other: Number): Number = num(toDouble() - other.toDouble())
operator fun Number.times(other: Number): Number = num(toDouble() * other.toDouble())
operator fun Number.div(other: Number): Number = num(toDouble() / other.toDouble())
operator fun Number.inc(): Number = this + 1
operator fun Number.unaryMinus(): Number = num(-toDouble())
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
infix fun Number.and(other: Number): Number = int32() and other.int32()
infix fun Number.or(other: Number): Number = int32() or other.int32()
infix fun Number.shl(bits: Number): Number = int32() shl bits.int32()
infix fun Number.shr(bits: Number): Number = int32() shr bits.int32()
