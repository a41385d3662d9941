package com.gartatra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.junit.Test;

import java.io.File;

public class MsgTest extends JobTest {

    private static int status(int type, byte[]... payload) throws Exception {
        try (Pc pc = new Pc(Pc.MSG)) {
            Pc.Reply r = pc.send(type, payload).read();
            assertEquals(type, r.type);
            return r.body[0];
        }
    }

    @Test
    public void wallpaperFromImageFileOrErrorWhenMissing() throws Exception {
        File image = png(new File(app.getFilesDir(), "beach.png"), 40, 30);
        assertEquals(1, status(73, Pc.str(image.getPath())));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(40, wallpaper.getWidth());
        assertEquals(30, wallpaper.getHeight());
        assertEquals(0, status(73, Pc.str(image.getPath() + ".gone")));
    }
}
