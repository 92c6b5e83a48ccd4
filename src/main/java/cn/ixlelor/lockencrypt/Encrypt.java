package cn.ixlelor.lockencrypt;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the lock's open command, so a lock opens only for a frame made for it, by this vendor,
 * on this connection.
 *
 * The rule (the lock checks it the same way):
 * <pre>
 *   key  = UTF-8 bytes of (customId + ":" + mac)      mac exactly as passed (the app passes the
 *                                                     bike number), null taken as ""
 *   data = header bytes (E8 02 and the user id, 6 bytes)
 *          followed by connectCount as 2 bytes, big-endian (low 16 bits)
 *   tag  = first 8 bytes of HMAC-SHA256(key, data)
 * </pre>
 * The frame sent is header + tag, 14 bytes, within one 20-byte BLE write. connectCount is the
 * lock's own counter from its last 0x81 status reply; the lock moves it on with every
 * connection, so a recorded open frame does not work again.
 */
public final class Encrypt {

    private static final int TAG_LENGTH = 8;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Encrypt() {
    }

    public static byte[] Encode(String mac, String customId, int connectCount, byte[] header) {
        String keyText = (customId == null ? "" : customId) + ":" + (mac == null ? "" : mac);
        byte[] head = header == null ? new byte[0] : header;
        byte[] data = new byte[head.length + 2];
        System.arraycopy(head, 0, data, 0, head.length);
        data[head.length] = (byte) (connectCount >> 8);
        data[head.length + 1] = (byte) connectCount;
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(keyText.getBytes(UTF_8), "HmacSHA256"));
            byte[] full = hmac.doFinal(data);
            byte[] tag = new byte[TAG_LENGTH];
            System.arraycopy(full, 0, tag, 0, TAG_LENGTH);
            return tag;
        } catch (java.security.GeneralSecurityException e) {
            // HmacSHA256 is part of every Java and Android platform.
            throw new IllegalStateException(e);
        }
    }
}
