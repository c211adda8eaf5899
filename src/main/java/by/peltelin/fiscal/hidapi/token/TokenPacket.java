/*
 * Request packet holding a version (1 unless set), a command code and a content byte array.
 * Instances are filled through Builder, which appends content pieces to a buffer and copies that
 * buffer into the packet on build.
 */
package by.peltelin.fiscal.hidapi.token;

import java.io.ByteArrayOutputStream;

public class TokenPacket implements IPacket {
    private static final int DEFAULT_VERSION = 1;

    private int version = DEFAULT_VERSION;
    private int command;
    private byte[] content;

    public int getVersion() {
        return version;
    }

    public int getCommand() {
        return command;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * False both for a packet whose content was never built (null) and for one with empty content.
     */
    public boolean hasContent() {
        return content != null && content.length > 0;
    }

    /**
     * Works on a single packet, so every call to build returns that same instance with its content
     * replaced by the current buffer.
     */
    public static class Builder {
        private final TokenPacket tokenPacket;
        private final ByteArrayOutputStream baos;

        public Builder() {
            tokenPacket = new TokenPacket();
            baos = new ByteArrayOutputStream();
        }

        public Builder setVersion(int version) {
            tokenPacket.version = version;
            return this;
        }

        public Builder setCommand(int command) {
            tokenPacket.command = command;
            return this;
        }

        /**
         * ByteArrayOutputStream keeps only the low eight bits, so 0x1234 is written as 0x34.
         */
        public Builder addContent(int value) {
            baos.write(value);
            return this;
        }

        public Builder addContent(byte[] content) {
            baos.write(content, 0, content.length);
            return this;
        }

        /**
         * Prefixes content with its length in two bytes, low byte first; a 300-byte array gets
         * 0x2C 0x01. A length above 65535 keeps only its low 16 bits in the prefix.
         */
        public Builder addContentAsBlob(byte[] content) {
            byte[] lenArray = {
                    (byte) content.length,
                    (byte) (content.length >> 8),
            };

            byte[] result = new byte[lenArray.length + content.length];
            System.arraycopy(lenArray, 0, result, 0, lenArray.length);
            System.arraycopy(content, 0, result, lenArray.length, content.length);

            baos.write(result, 0, result.length);
            return this;
        }

        public TokenPacket build() {
            tokenPacket.content = baos.toByteArray();
            return tokenPacket;
        }
    }
}
