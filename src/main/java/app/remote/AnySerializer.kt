/*
 * Converts untyped values to and from serialized form by their runtime type. serialize sends
 * strings, Int, Float, Double and Boolean to the encoder's primitive calls, and sends lists and
 * maps through kotlinx collection serializers whose values loop back into this object, so nested
 * structures recurse. deserialize instead reads the whole input as a JsonElement and rebuilds
 * plain Kotlin strings, booleans, numbers, maps and lists from it. Because the descriptor is
 * contextual, this serializer has to be registered in a serializers module before it can be found
 * for Any.
 */
package app.remote

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull

object AnySerializer : KSerializer<Any> {

  /**
   * No fixed element structure is declared, because the shape comes from each value.
   */
  @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
  override val descriptor: SerialDescriptor = buildSerialDescriptor(
    serialName = "Any",
    kind = SerialKind.CONTEXTUAL,
  )

  /**
   * Map keys must be Strings, and these casts do not check that.
   */
  @Suppress("UNCHECKED_CAST")
  override fun serialize(encoder: Encoder, value: Any) {
    // Types not listed here, such as Long, reach the else branch and throw.
    return when (value) {
      is String -> encoder.encodeString(value)
      is Int -> encoder.encodeInt(value)
      is Float -> encoder.encodeFloat(value)
      is Double -> encoder.encodeDouble(value)
      is Boolean -> encoder.encodeBoolean(value)
      is List<*> -> {
        // Only lists of strings or lists of maps are supported.
        if (value.all { it is String }) {
          // An empty list passes this first check and is encoded as an empty list of strings.
          encoder.encodeSerializableValue(ListSerializer(String.serializer()), value as List<String>)
        } else if (value.all { it is Map<*, *> }) {
          encoder.encodeSerializableValue(
            ListSerializer(MapSerializer(String.serializer(), AnySerializer)),
            value as List<Map<String, Any>>
          )
        } else {
          throw SerializationException("Unsupported list type: $value")
        }
      }

      is Map<*, *> -> {
        encoder.encodeSerializableValue(
          MapSerializer(String.serializer(), AnySerializer),
          value as Map<String, Any>
        )
      }

      else -> throw SerializationException("Unsupported type: $value")
    }
  }

  override fun deserialize(decoder: Decoder): Any {
    // This only works with a Json decoder, since JsonElement's serializer reads JSON trees.
    val jsonElement = decoder.decodeSerializableValue(JsonElement.serializer())
    return decodeJsonElement(jsonElement)
  }

  private fun decodeJsonElement(element: JsonElement): Any {
    return when (element) {
      is JsonPrimitive -> {
        // JSON null fails every check below and throws.
        when {
          // Quoted input stays a String, so "3" decodes as the text "3", not the number 3.
          element.isString -> element.content
          element.booleanOrNull != null -> element.boolean
          // Int is tried before Double, so 3 decodes as Int. A fraction or a value beyond Int
          // range, such as 3000000000, becomes a Double, which keeps its digits.
          element.intOrNull != null -> element.int
          element.doubleOrNull != null -> element.double
          element.floatOrNull != null -> element.float
          else -> throw SerializationException("Unknown primitive type")
        }
      }

      is JsonObject -> element.mapValues { decodeJsonElement(it.value) }
      is JsonArray -> element.map { decodeJsonElement(it) }
    }
  }
}
