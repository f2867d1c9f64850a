/*
 * Stand-in for the native drawing engine behind com.lemon.qmoji.puppet.Qmoji (libQmoji, which the
 * JVM cannot load). A Robolectric shadow of Qmoji's private native methods: each handle keeps the
 * state it is given (sprite, palette, attachments, animation, sizes, frames) and the save calls
 * write plain files of the asked size: a solid-colour PNG (snapshot), a one-frame solid-colour
 * GIF89a (gif export) and a pack.rc listing the sprite (sprite export). Robolectric already turns
 * System.loadLibrary into a no-op in instrumented classes, so Qmoji's static block runs as is.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.lemon.qmoji.engine;

import android.graphics.Bitmap;

import com.lemon.qmoji.puppet.Qmoji;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = Qmoji.class, isInAndroidSdk = false)
public class ShadowQmoji {

    private static final AtomicLong handles = new AtomicLong();
    /** The engine made last, for tests. */
    public static volatile ShadowQmoji latest;

    public long handle;
    public String assetPath;
    public boolean released;
    public float designWidth;
    public float designHeight;
    public int frameWidth;
    public int frameHeight;
    public int resolutionPolicy;
    public long backgroundColor;
    /** Sprite set by SetSprite; empty after ClearSprite. */
    public final List<String> spritePaths = new ArrayList<>();
    public String gender;
    public String bodilyForm;
    public String skinName;
    public final List<Long> attachments = new ArrayList<>();
    public String[] primaryColors;
    public String[] secondaryColors;
    public String paletteKey;
    public int animationId = -1;
    public boolean animationRepeat;
    public boolean animationStopped;
    public int framesDrawn;
    public float time;
    public final List<String> savedFiles = new ArrayList<>();

    /**
     * True when Qmoji.create would not block: its one-permit lock is free. The GL thread stand-in
     * waits on this instead of blocking the main looper.
     */
    public static boolean engineFree() {
        try {
            Field field = Qmoji.class.getDeclaredField("contextLock");
            field.setAccessible(true);
            return ((Semaphore) field.get(null)).availablePermits() > 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected long CreateAppDelegate(String assetPath) {
        this.assetPath = assetPath;
        handle = handles.incrementAndGet();
        latest = this;
        return handle;
    }

    @Implementation
    protected void ReleaseAppDelegate(long context) {
        released = true;
    }

    @Implementation
    protected void SetDesignSize(long context, float width, float height) {
        designWidth = width;
        designHeight = height;
    }

    @Implementation
    protected void ClearSprite(long contextID) {
        spritePaths.clear();
    }

    @Implementation
    protected boolean SetSprite(long contextID, String[] pathList, String gender, String bodilyForm, String skinName) {
        spritePaths.clear();
        if (pathList != null) {
            spritePaths.addAll(Arrays.asList(pathList));
        }
        this.gender = gender;
        this.bodilyForm = bodilyForm;
        this.skinName = skinName;
        return !spritePaths.isEmpty();
    }

    @Implementation
    protected void SetFrameSize(long contextID, int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    @Implementation
    protected void SetResolutionPolicy(long contextID, int resolutionPolicy) {
        this.resolutionPolicy = resolutionPolicy;
    }

    @Implementation
    protected int GetResolutionPolicy(long contextID) {
        return resolutionPolicy;
    }

    @Implementation
    protected void DrawFrame(long contextID) {
        framesDrawn++;
    }

    @Implementation
    protected void Update(long contextID, float deltaTime) {
        time += deltaTime;
    }

    @Implementation
    protected boolean ReplaceAttachment(long contextID, long attachmentID) {
        attachments.add(attachmentID);
        return true;
    }

    @Implementation
    protected boolean SetPalette(long contextID, String[] primaryColors, String[] secondaryColors, String paletteKey) {
        this.primaryColors = primaryColors;
        this.secondaryColors = secondaryColors;
        this.paletteKey = paletteKey;
        return true;
    }

    @Implementation
    protected boolean StopAnimation(long contextID, boolean isStop) {
        animationStopped = isStop;
        return true;
    }

    @Implementation
    protected boolean StartAnimation(long contextID, int animationID, boolean repeat) {
        animationId = animationID;
        animationRepeat = repeat;
        animationStopped = false;
        return true;
    }

    @Implementation
    protected void SetBackgroundColor(long contextID, long bkColor) {
        backgroundColor = bkColor;
    }

    /** Writes pack.rc into the folder: one "key=value" line per part of the sprite. */
    @Implementation
    protected boolean SaveSprite(long contextID, String filePath) {
        File file = new File(filePath, "pack.rc");
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            return false;
        }
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println("gender=" + gender);
            out.println("bodilyForm=" + bodilyForm);
            out.println("skin=" + skinName);
            for (String path : spritePaths) {
                out.println("spine=" + path);
            }
            for (Long id : attachments) {
                out.println("attachment=" + id);
            }
            out.println("palette=" + paletteKey);
        } catch (IOException e) {
            return false;
        }
        savedFiles.add(file.getPath());
        return true;
    }

    @Implementation
    protected boolean GetSnapshot(long contextID, int width, int height, long bkColor, String filePath, int cachePolicy) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor((int) bkColor);
        try (OutputStream out = open(filePath)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        savedFiles.add(filePath);
        return true;
    }

    /**
     * One frame of bkColor (0xAARRGGBB; alpha 0 makes it transparent), shown 1/frameRate s.
     */
    @Implementation
    protected boolean SaveAsGif(long contextID, int gifWidth, int gifHeight, int frameRate, long bkColor,
                                String filePath, int cachePolicy) {
        if (gifWidth <= 0 || gifHeight <= 0 || gifWidth > 0xFFFF || gifHeight > 0xFFFF) {
            return false;
        }
        int color = (int) bkColor;
        try (OutputStream out = open(filePath)) {
            out.write("GIF89a".getBytes("US-ASCII"));
            writeShort(out, gifWidth);
            writeShort(out, gifHeight);
            // global colour table of 128 entries (size field 6); entry 0 is the colour
            out.write(new byte[]{(byte) 0xF6, 0, 0, (byte) (color >> 16), (byte) (color >> 8), (byte) color});
            out.write(new byte[127 * 3]);
            // graphic control extension: delay in 1/100 s, index 0 transparent when alpha is 0
            out.write(new byte[]{0x21, (byte) 0xF9, 4, (byte) ((color >>> 24) == 0 ? 1 : 0)});
            writeShort(out, frameRate > 0 ? 100 / frameRate : 0);
            out.write(new byte[]{0, 0});
            // image descriptor: whole screen, no local table
            out.write(0x2C);
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, gifWidth);
            writeShort(out, gifHeight);
            out.write(0);
            // LZW with minimum code size 7: codes are 8 bits wide, and a clear code (128) before
            // every 120 pixels keeps them so; 129 ends the data. Sent in sub-blocks of 255 bytes.
            out.write(7);
            long pixels = (long) gifWidth * gifHeight;
            long codes = pixels + (pixels + 119) / 120 + 1;
            byte[] block = new byte[255];
            long written = 0;
            long index = 0;
            while (written < codes) {
                int n = (int) Math.min(255, codes - written);
                for (int i = 0; i < n; i++, written++) {
                    block[i] = written == codes - 1 ? (byte) 129 : index++ % 121 == 0 ? (byte) 128 : 0;
                }
                out.write(n);
                out.write(block, 0, n);
            }
            out.write(0);
            out.write(0x3B);
        } catch (IOException e) {
            return false;
        }
        savedFiles.add(filePath);
        return true;
    }

    private static OutputStream open(String filePath) throws IOException {
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot make " + parent);
        }
        return new BufferedOutputStream(new FileOutputStream(filePath));
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
