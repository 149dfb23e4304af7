/*
 * Sends a whole config JSON text from client to server. It uses the same null default and the same
 * character limit as the sync payload that travels in the other direction.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server request to apply a full runtime-config JSON document. */
public record ServerConfigUpdatePayload(String json) implements CustomPacketPayload {
    public static final int MAX_JSON_LENGTH = 32_768;

    public ServerConfigUpdatePayload {
        if (json == null) json = "{}";
        // Checking at construction makes an oversized document fail where it is built. For
        // example, a 40,000-character text throws here rather than later inside writeUtf.
        if (json.length() > MAX_JSON_LENGTH) {
            throw new IllegalArgumentException("Server config update payload exceeds max length: " + json.length());
        }
    }

    public static final CustomPacketPayload.Type<ServerConfigUpdatePayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("synenor", "server_config_update"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerConfigUpdatePayload> CODEC =
            new StreamCodec<>() {
                @Override public ServerConfigUpdatePayload decode(RegistryFriendlyByteBuf buf) {
                    // The limit passed to readUtf bounds the incoming string before the record is
                    // built, so decode never creates a longer document.
                    return new ServerConfigUpdatePayload(buf.readUtf(MAX_JSON_LENGTH));
                }

                @Override public void encode(RegistryFriendlyByteBuf buf, ServerConfigUpdatePayload value) {
                    buf.writeUtf(value.json(), MAX_JSON_LENGTH);
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
}
