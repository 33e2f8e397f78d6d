/*
 * Tests of ProtobufTopazParser, which flattens a protobuf message into a map from field name to
 * text. Message types are built at runtime from descriptor protos, so no generated classes are
 * needed, and are filled through DynamicMessage. The cases cover scalars, repeated fields,
 * Timestamp, empty strings, Struct and Value, and a map field with enum values. Each asserts the
 * exact JSON-like text a field becomes.
 */
package com.eldatec.libs.analytics.protobuf

import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto
import com.google.protobuf.DescriptorProtos.EnumValueDescriptorProto
import com.google.protobuf.DescriptorProtos.MessageOptions
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import com.google.protobuf.MapEntry
import com.google.protobuf.Struct
import com.google.protobuf.Timestamp
import com.google.protobuf.Value
import com.google.protobuf.WireFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtobufTopazParserTest {

    /**
     * Builds one field descriptor. typeName is set only for message and enum fields, which name
     * their type fully qualified with a leading dot.
     */
    private fun field(name: String, number: Int, type: Type, label: Label = Label.LABEL_OPTIONAL, typeName: String? = null) =
        FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type).setLabel(label)
            .apply { typeName?.let { setTypeName(it) } }.build()

    /**
     * The file declares timestamp.proto as a dependency and is built with Timestamp's file
     * descriptor, so the field at can resolve .google.protobuf.Timestamp. buildFrom fails when a
     * declared dependency is not supplied.
     */
    private val eventType: Descriptors.Descriptor = Descriptors.FileDescriptor.buildFrom(
        FileDescriptorProto.newBuilder().setName("event.proto").setPackage("test")
            .addDependency("google/protobuf/timestamp.proto")
            .addMessageType(
                DescriptorProto.newBuilder().setName("Event")
                    .addField(field("name", 1, Type.TYPE_STRING))
                    .addField(field("count", 2, Type.TYPE_INT32))
                    .addField(field("paid", 3, Type.TYPE_BOOL))
                    .addField(field("tags", 4, Type.TYPE_STRING, Label.LABEL_REPEATED))
                    .addField(field("at", 5, Type.TYPE_MESSAGE, typeName = ".google.protobuf.Timestamp"))
                    .addField(field("empty", 6, Type.TYPE_STRING)),
            ).build(),
        arrayOf(Timestamp.getDescriptor().file),
    ).findMessageTypeByName("Event")

    @Test
    fun messageFieldsBecomeJsonLikeText() {
        // A bound reference, so f(name) looks up a field of Event.
        val f = eventType::findFieldByName
        val message = DynamicMessage.newBuilder(eventType)
            .setField(f("name"), "buy")
            .setField(f("count"), 3)
            .setField(f("paid"), true)
            .addRepeatedField(f("tags"), "a")
            .addRepeatedField(f("tags"), "b")
            .setField(f("at"), Timestamp.newBuilder().setSeconds(86400).setNanos(1500000).build())
            .setField(f("empty"), "")
            .build()

        assertEquals("test.Event", ProtobufTopazParser.getProtoName(message))
        // Scalars become plain text, the repeated field a JSON array, and the Timestamp a UTC RFC
        // 3339 string: 86400 seconds is one day past the epoch, and 1500000 nanos prints as
        // .001500. empty was set to an empty string but has no key, so empty values are dropped.
        assertEquals(
            mapOf("name" to "buy", "count" to "3", "paid" to "true", "tags" to "[\"a\",\"b\"]",
                "at" to "1970-01-02T00:00:00.001500Z"),
            ProtobufTopazParser.toStringMap(message),
        )
        // With the second argument true, string values are quoted as JSON strings, and that
        // includes the Timestamp text.
        assertEquals("\"buy\"", ProtobufTopazParser.toStringMap(message, true)["name"])
        assertEquals("\"1970-01-02T00:00:00.001500Z\"", ProtobufTopazParser.toStringMap(message, true)["at"])
    }

    @Test
    fun mapsAndStructsBecomeJsonObjects() {
        val struct = Struct.newBuilder()
            .putFields("n", Value.newBuilder().setNumberValue(2.5).build())
            .putFields("s", Value.newBuilder().setStringValue("x").build())
            .build()
        // Passed directly, a Struct is read as an ordinary message: fields is a map, and each
        // Value shows the field it has set, for example number_value 2.5.
        assertEquals(
            mapOf("fields" to "{\"n\":{\"number_value\":2.5},\"s\":{\"string_value\":\"x\"}}"),
            ProtobufTopazParser.toStringMap(struct),
        )
        val holder = Value.newBuilder().setStructValue(struct).build()
        // Inside a Value, the same Struct collapses to plain JSON values, so n is 2.5 and s is
        // "x".
        assertEquals(mapOf("struct_value" to "{\"n\":2.5,\"s\":\"x\"}"), ProtobufTopazParser.toStringMap(holder))

        // A map whose values are enums, as generated code holds it: the entry keeps the number.
        val levels = Descriptors.FileDescriptor.buildFrom(
            FileDescriptorProto.newBuilder().setName("levels.proto").setPackage("test")
                .addEnumType(EnumDescriptorProto.newBuilder().setName("Level")
                    .addValue(EnumValueDescriptorProto.newBuilder().setName("LOW").setNumber(0))
                    .addValue(EnumValueDescriptorProto.newBuilder().setName("HIGH").setNumber(1)))
                .addMessageType(
                    DescriptorProto.newBuilder().setName("Levels")
                        .addNestedType(DescriptorProto.newBuilder().setName("ByNameEntry")
                            .setOptions(MessageOptions.newBuilder().setMapEntry(true))
                            .addField(field("key", 1, Type.TYPE_STRING))
                            .addField(field("value", 2, Type.TYPE_ENUM, typeName = ".test.Level")))
                        .addField(field("by_name", 1, Type.TYPE_MESSAGE, Label.LABEL_REPEATED, ".test.Levels.ByNameEntry")),
                ).build(),
            arrayOf(),
        ).findMessageTypeByName("Levels")
        // The entry is built the way generated code holds map entries: a STRING key and an ENUM
        // value kept as a number, default 0, then set to 1.
        val entry = MapEntry.newDefaultInstance(
            levels.findNestedTypeByName("ByNameEntry"), WireFormat.FieldType.STRING, "", WireFormat.FieldType.ENUM, 0,
        ).toBuilder().setKey("a").setValue(1).build()
        val byName = DynamicMessage.newBuilder(levels).addRepeatedField(levels.findFieldByName("by_name"), entry).build()
        // The enum number 1 is looked up in Level and written by name, so the map becomes
        // {"a":"HIGH"}.
        assertEquals(mapOf("by_name" to "{\"a\":\"HIGH\"}"), ProtobufTopazParser.toStringMap(byName))
    }
}
