/*
 * Turns a protobuf message into a map from field name to text, writing nested values as JSON.
 * toStringMap takes the message's set fields and parseField sends each one down a singular,
 * repeated or map path. parseSingularFieldValue converts a value by its Java type. For nested
 * messages it calls back into toStringMap with quoting on, so they come out as JSON objects.
 * Struct and Value are written by their own kind, and Timestamp becomes a UTC date-time ending in
 * Z.
 */
package com.eldatec.libs.analytics.protobuf

import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.google.protobuf.ByteString
import com.google.protobuf.Descriptors
import com.google.protobuf.MapEntry
import com.google.protobuf.Message
import com.google.protobuf.Struct
import com.google.protobuf.Timestamp
import com.google.protobuf.Value
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ProtobufTopazParser {

  /**
   * Returns the message type's full name, or an empty string for a null message.
   */
  @JvmStatic
  fun getProtoName(message: Message?): String = message?.descriptorForType?.fullName ?: ""

  /**
   * [message] to parse to a string map
   */
  @JvmStatic
  fun toStringMap(message: Message?, wrapParsedFieldsWithQuotes: Boolean = false):
    MutableMap<String, String> {
    // A null message gives an empty map rather than throwing.
    if (message == null) return mutableMapOf()
    // Fields whose text comes out empty are dropped; an empty string field stays empty even with
    // quoting on, since quotes are added only to non-empty text.
    return message.allFields.map { protobufField ->
      parseMapEntry(protobufField, wrapParsedFieldsWithQuotes)
    }
      .filter { it.second.isNotEmpty() }
      .toMap()
      .toMutableMap()
  }

  private fun parseMapEntry(
    protobufField: Map.Entry<Descriptors.FieldDescriptor, Any>,
    wrapParsedFieldWithQuotes: Boolean,
  ): Pair<String, String> {
    val fieldDescriptor = protobufField.key
    val fieldValue = protobufField.value
    // The key is the field's proto name as declared, not a camel-cased JSON name.
    return fieldDescriptor.name to parseField(fieldValue, fieldDescriptor, wrapParsedFieldWithQuotes)
  }

  private fun parseField(
    fieldValue: Any,
    fieldDescriptor: Descriptors.FieldDescriptor,
    wrapResultWithQuotes: Boolean,
  ): String {
    // Protobuf marks map fields as repeated too, so the repeated case must exclude them to reach
    // the map branch.
    val isSimpleField = !fieldDescriptor.isMapField && !fieldDescriptor.isRepeated
    val isRepeatedField = fieldDescriptor.isRepeated && !fieldDescriptor.isMapField
    return when {
      isSimpleField -> parseSingularFieldValue(fieldValue, fieldDescriptor, wrapResultWithQuotes)
      isRepeatedField -> parseRepeatedFieldValue(fieldValue, fieldDescriptor)
      // A map field's value arrives as a list of MapEntry messages, one per key.
      fieldDescriptor.isMapField -> parseMapFieldValue(
        fieldValue as List<MapEntry<Descriptors.FieldDescriptor, Any>>,
      )
      else -> ""
    }
  }

  @VisibleForTesting
  fun parseSingularFieldValue(
    fieldValue: Any?,
    fieldDescriptor: Descriptors.FieldDescriptor,
    wrapResultWithQuotes: Boolean,
  ): String {
    var parsedField = when (fieldDescriptor.javaType) {
      Descriptors.FieldDescriptor.JavaType.STRING,
      Descriptors.FieldDescriptor.JavaType.INT,
      Descriptors.FieldDescriptor.JavaType.LONG,
      Descriptors.FieldDescriptor.JavaType.DOUBLE,
      Descriptors.FieldDescriptor.JavaType.FLOAT,
      -> fieldValue.toString()
      Descriptors.FieldDescriptor.JavaType.BOOLEAN -> (fieldValue as Boolean).toString()
      // Bytes are written as Base64 on one line, with NO_WRAP keeping out line breaks.
      Descriptors.FieldDescriptor.JavaType.BYTE_STRING -> Base64.encodeToString(
        (fieldValue as ByteString).toByteArray(), Base64.NO_WRAP,
      )
      Descriptors.FieldDescriptor.JavaType.ENUM -> (fieldValue as Descriptors.EnumValueDescriptor).name
      // Timestamp and Struct get their own formats; any other message becomes a JSON object of its
      // fields.
      Descriptors.FieldDescriptor.JavaType.MESSAGE -> when (fieldValue) {
        is Timestamp -> parseTimestamp(fieldValue)
        is Struct -> parseStruct(fieldValue)
        else -> parseMessage(fieldValue as Message)
      }
      else -> ""
    }

    // Quotes are added only for string, bytes, enum and Timestamp values, and only then is the
    // text escaped. For example, a string a"b becomes "a\"b", while numbers, booleans and nested
    // objects stay bare.
    if (parsedField.isNotEmpty() && wrapResultWithQuotes) {
      val quote = getQuoteFromMessageType(fieldValue, fieldDescriptor)
      if (quote.isNotEmpty()) parsedField = parsedField.escapedForJson()
      parsedField = "$quote$parsedField$quote"
    }

    return parsedField
  }

  private fun parseRepeatedFieldValue(
    fieldValue: Any, fieldDescriptor: Descriptors.FieldDescriptor,
  ): String {
    // Elements are always quoted by type here, so repeated ints 1,2 give [1,2] and repeated
    // strings x,y give ["x","y"].
    val repeatedFieldList = fieldValue as List<*>
    val repeatedFieldListParsed = repeatedFieldList.filterNotNull()
      .joinToString(",") { field -> parseSingularFieldValue(field, fieldDescriptor, true) }
    return "[$repeatedFieldListParsed]"
  }

  private fun parseMapFieldValue(
    mapAsList: List<MapEntry<Descriptors.FieldDescriptor, Any>>,
  ): String {
    val mapAsPairs = mapAsList
      .map { entry ->
        val keyDescriptor = getFieldDescriptorFromValue(entry, entry.key)!!
        // Read through the descriptor, which turns an enum value's number into its descriptor.
        val valueDescriptor = entry.descriptorForType.findFieldByName("value")
        // The key is left unquoted because mapToJson puts quotes around every key itself, so int
        // key 5 becomes "5".
        val mapKey = parseSingularFieldValue(entry.key, keyDescriptor, false)
        val mapValue = parseSingularFieldValue(entry.getField(valueDescriptor), valueDescriptor, true)
        mapKey to mapValue
      }
      .toMap()

    return mapToJson(mapAsPairs)
  }

  /**
   * Recurses with quoting on, so a nested message's string fields come out quoted.
   */
  private fun parseMessage(message: Message): String = mapToJson(toStringMap(message, true))

  private fun parseStruct(struct: Struct): String {
    val structFieldsAsMap = struct.fieldsMap.map { (key, value) ->
      key to parseStructValue(value)
    }
      .filter { it.second != null }.toMap() as Map<String, String>
    return mapToJson(structFieldsAsMap)
  }

  @VisibleForTesting
  fun parseStructValue(value: Value): String? {
    return when (value.kindCase) {
      // An unset kind and an explicit null both become the JSON literal null.
      Value.KindCase.KIND_NOT_SET, Value.KindCase.NULL_VALUE -> "null"
      // numberValue is a double, so a Struct number 3 is written as 3.0.
      Value.KindCase.NUMBER_VALUE -> value.numberValue.toString()
      Value.KindCase.STRING_VALUE -> "\"${value.stringValue.escapedForJson()}\""
      Value.KindCase.BOOL_VALUE -> value.boolValue.toString()
      Value.KindCase.STRUCT_VALUE -> parseStruct(value.structValue)
      Value.KindCase.LIST_VALUE -> {
        // Elements of a nested list are written with the same rules, and a null result becomes
        // empty text.
        val repeatedFieldListParsed = value.listValue.valuesList
          .joinToString(",") { parseStructValue(it) ?: "" }
        "[$repeatedFieldListParsed]"
      }
      else -> null
    }
  }

  /**
   * For example, seconds 0 and nanos 500000000 give 1970-01-01T00:00:00.500Z, and zero nanos leave
   * out the fraction.
   */
  private fun parseTimestamp(timestamp: Timestamp): String {
    val dateWithSeconds = asDateString(timestamp)
    val nanoseconds = timestamp.nanos
    val formattedDate = when (nanoseconds != 0) {
      true -> getDateStringWithNanoseconds(dateWithSeconds, nanoseconds)
      false -> dateWithSeconds
    }
    return "${formattedDate}Z"
  }

  private fun asDateString(timestamp: Timestamp): String {
    val date = timestamp.toDate()
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
      .apply {
        // The GMT zone keeps the output in UTC whatever the device zone is, and Locale.US keeps
        // the digits ASCII.
        timeZone = TimeZone.getTimeZone("GMT")
      }
      .format(date)
  }

  /**
   * Only the whole seconds are kept here; the nanoseconds are added back later as text.
   */
  private fun Timestamp.toDate(): Date = Date(this.seconds * 1000)

  // Fraction of a second as milliseconds, microseconds or nanoseconds, whichever is exact
  private fun getDateStringWithNanoseconds(
    parsedTimestamp: String, nanoseconds: Int,
  ): String {
    val formattedNanoseconds = when {
      // For example, 1500000 nanos is not whole milliseconds but is whole microseconds, so it
      // gives .001500, and 123 gives .000000123.
      nanoseconds % 1000000 == 0 -> String.format(".%03d", nanoseconds / 1000000)
      nanoseconds % 1000 == 0 -> String.format(".%06d", nanoseconds / 1000)
      else -> String.format(".%09d", nanoseconds)
    }

    return parsedTimestamp + formattedNanoseconds
  }

  private fun getFieldDescriptorFromValue(
    mapEntry: MapEntry<Descriptors.FieldDescriptor, Any>,
    value: Any,
  ): Descriptors.FieldDescriptor? {
    // Returns the first entry field whose value equals the one given, or null if none does.
    return mapEntry.allFields.entries
      .firstOrNull { it.value == value }
      ?.key
  }

  private fun getQuoteFromMessageType(
    fieldValue: Any?,
    fieldDescriptor: Descriptors.FieldDescriptor,
  ): String {
    // Struct and other messages are already JSON text, so only Timestamp among messages is quoted.
    val valueTypeRequiresQuote = when (fieldDescriptor.javaType) {
      Descriptors.FieldDescriptor.JavaType.STRING,
      Descriptors.FieldDescriptor.JavaType.BYTE_STRING,
      Descriptors.FieldDescriptor.JavaType.ENUM,
      -> true
      Descriptors.FieldDescriptor.JavaType.MESSAGE -> fieldValue is Timestamp
      else -> false
    }
    return if (valueTypeRequiresQuote) "\"" else ""
  }

  /** Backslashes and quotes escaped, so the text can stand inside a JSON string. */
  private fun String.escapedForJson(): String = replace("\\", "\\\\").replace("\"", "\\\"")

  private fun mapToJson(map: Map<String, String>): String {
    // Keys are inserted without escaping, and values must already be valid JSON text.
    val mapElements = map.map { (key, value) -> "\"$key\":$value" }
      .joinToString(",")
    return "{$mapElements}"
  }
}
