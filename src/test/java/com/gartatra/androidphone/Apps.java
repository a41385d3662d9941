/*
 * Registers a fake user package with Robolectric's package manager: a PackageInfo with version
 * "1.2", source and public source dirs that point at a small real file in the app's files dir, and
 * an icon id that resolves to a 72x72 bitmap through addDrawableResolution. Tests use it to check
 * app lists, icons and package pushes.
 */
package com.gartatra.androidphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;

/** Installs a user app with a bitmap icon, as the system would. */
final class Apps {
    static final int ICON = 0x7f010001;

    static PackageInfo install(Context context, String packageName) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.2";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.icon = ICON;
        File apk = JobTest.file(context.getFilesDir() + "/" + packageName + ".apk", "apk");
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        // Resolution is keyed by package name and ICON; the 72x72 source lets FileSendTest check
        // the 36x36 icon it gets back.
        shadowOf(context.getPackageManager()).addDrawableResolution(packageName, ICON,
                new BitmapDrawable(context.getResources(), Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888)));
        return info;
    }
}
