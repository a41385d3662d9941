/*
 * Base class for the port tests: before each test it starts the app through AppHost.start and
 * opens the first message connection, then exposes the Application and helpers that write test
 * files. png makes a black RGB image of a given size with ImageIO, file writes text after creating
 * the parent folders, and pngSize reads the size of a reply image.
 */
package com.gartatra.androidphone;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Each job's test starts the app as the host does and plays the PC on its ports. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    Application app;

    @Before
    public void startApp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // the PC's first message connection enables the other sockets
        try (Pc pc = new Pc(Pc.MSG)) {
            pc.send(114).read();
        }
    }

    static File png(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static File file(String path, String content) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** Width and height from a PNG's header. */
    static int[] pngSize(byte[] png) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(png);
        // A PNG starts with the 8-byte signature and then the IHDR chunk's length and type fields,
        // so width and height are big-endian ints at offsets 16 and 20.
        return new int[] {b.getInt(16), b.getInt(20)};
    }
}
