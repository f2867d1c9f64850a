// Stand-in for the Walle channel reader (not served by Maven): reads the "channel" of the JSON the
// packer writes into the APK Signing Block under id 0x71777777; null when the APK has none (or
// there is no APK, as under Robolectric).
package com.d.a.a;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class g {
    private static final int CHANNEL_ID = 0x71777777;

    public static String getChannel(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            // End of central directory: 22 bytes plus a comment of up to 65535 bytes.
            int tailSize = (int) Math.min(apk.length(), 22 + 65535);
            ByteBuffer tail = read(apk, apk.length() - tailSize, tailSize);
            for (int p = tailSize - 22; p >= 0; p--) {
                if (tail.getInt(p) != 0x06054b50) continue;
                long cd = tail.getInt(p + 16) & 0xffffffffL;
                ByteBuffer footer = read(apk, cd - 24, 24);
                if (!"APK Sig Block 42".equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) return null;
                long size = footer.getLong(0);
                ByteBuffer pairs = read(apk, cd - size, (int) (size - 24));
                while (pairs.remaining() >= 12) {
                    int len = (int) pairs.getLong();
                    int id = pairs.getInt();
                    if (id == CHANNEL_ID) {
                        String json = new String(pairs.array(), pairs.position(), len - 4, StandardCharsets.UTF_8);
                        return new JSONObject(json).optString("channel", null);
                    }
                    pairs.position(pairs.position() + len - 4);
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws java.io.IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
