/*
 * Holds per-device client settings and converts them to and from a wire form through a custom
 * serializer. Decoding reads the nullable Surface shape and fills each absent field with the data
 * class default. Encoding copies the fields into Surface and writes mode as its raw string.
 */
package com.valsalia.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = DeviceSettings.Serializer::class)
data class DeviceSettings(
    val mode: ClientMode = ClientMode.Auto,
    val autoConnectOnBoot: Boolean = false,
    val lanBypass: Boolean = false,
    val countries: List<String> = emptyList(),
) {
    object Serializer : KSerializer<DeviceSettings> {
        private val surface = Surface.serializer()
        /**
         * The descriptor comes from Surface, so formats see the keys auto_connect_on_boot and
         * lan_bypass rather than the property names.
         */
        override val descriptor: SerialDescriptor = surface.descriptor

        override fun deserialize(decoder: Decoder): DeviceSettings {
            val raw = decoder.decodeSerializableValue(surface)
            // A mode that is absent, or for which fromRawValue yields null, becomes Auto. For
            // example, input holding only lan_bypass true gives mode Auto, empty countries,
            // autoConnectOnBoot false and lanBypass true.
            return DeviceSettings(
                mode = raw.mode?.let { ClientMode.fromRawValue(it) } ?: ClientMode.Auto,
                countries = raw.countries ?: emptyList(),
                autoConnectOnBoot = raw.autoConnectOnBoot ?: false,
                lanBypass = raw.lanBypass ?: false,
            )
        }

        /**
         * All four fields are always written, never left null.
         */
        override fun serialize(encoder: Encoder, value: DeviceSettings) {
            encoder.encodeSerializableValue(
                surface,
                Surface(
                    mode = value.mode.rawValue,
                    autoConnectOnBoot = value.autoConnectOnBoot,
                    lanBypass = value.lanBypass,
                    countries = value.countries,
                ),
            )
        }

        // Wire form: every field is optional; missing or unknown values fall back to the defaults above.
        @Serializable
        private data class Surface(
            val mode: String? = null,
            @SerialName("auto_connect_on_boot") val autoConnectOnBoot: Boolean? = null,
            @SerialName("lan_bypass") val lanBypass: Boolean? = null,
            val countries: List<String>? = null,
        )
    }
}
