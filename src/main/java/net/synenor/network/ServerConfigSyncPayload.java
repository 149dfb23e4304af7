/*
 * Sends an edit flag and a JSON text from server to client. The text is bounded to MAX_JSON_LENGTH
 * characters at construction, at encode and at decode.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client permission/config snapshot. */
public record ServerConfigSyncPayload(boolean canEdit, String json) implements CustomPacketPayload {
    public static final int MAX_JSON_LENGTH = 32_768;

    public ServerConfigSyncPayload {
        // A null json is replaced by "{}" before the length check, so json is never null after
        // construction and encode always has a string to write.
        if (json == null) json = "{}";
        if (json.length() > MAX_JSON_LENGTH) {
            throw new IllegalArgumentException("Server config sync payload exceeds max length: " + json.length());
        }
    }

    public static final CustomPacketPayload.Type<ServerConfigSyncPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("synenor", "server_config_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerConfigSyncPayload> CODEC =
            new StreamCodec<>() {
                @Override public ServerConfigSyncPayload decode(RegistryFriendlyByteBuf buf) {
                    // Passing the same limit to readUtf rejects an oversized string while it is
                    // read. The constructor then repeats the check on the decoded text.
                    return new ServerConfigSyncPayload(buf.readBoolean(), buf.readUtf(MAX_JSON_LENGTH));
                }

                @Override public void encode(RegistryFriendlyByteBuf buf, ServerConfigSyncPayload value) {
                    buf.writeBoolean(value.canEdit());
                    buf.writeUtf(value.json(), MAX_JSON_LENGTH);
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
}
