/*
 * Reads the installed applications from the PackageManager and keeps those with neither the system
 * nor the updated-system flag. Each kept app becomes a binary record built with ByteUtils: an int
 * file size, a short ASEC flag, the label, package name, version name, version code and a long
 * modification time. sendInstalledApps sends these records to the connected PC in batches as type
 * 13 messages and closes with an end message. getPackageData builds the record for one package,
 * and loadApps only gathers icons. Icons and package names go into two static lists shared by
 * every instance, and each constructor empties them.
 */
package com.gartatra.androidphone.deviceInfo.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.gartatra.androidphone.activity.PhoneConnActivity;
import com.gartatra.androidphone.connectPC.ConnectPcServer;
import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public final class InstalledAppCollector {

    /**
     * Set from FileUtils.context at construction, and every PackageManager lookup here goes
     * through it, so FileUtils.context must be set before an instance is made.
     */
    private Context context;
    /**
     * Each bitmap is added in the same step as its entry in packageNames, so the same index in
     * both lists refers to the same app.
     */
    public static ArrayList icons = new ArrayList();
    public static ArrayList packageNames = new ArrayList();

    /**
     * Replaces both static lists with new empty ones, so creating any instance discards the icons
     * and names an earlier instance collected.
     */
    public InstalledAppCollector() {
        context = FileUtils.context;
        icons = new ArrayList();
        packageNames = new ArrayList();
    }

    /**
     * Counts apps that carry neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP, the same filter that
     * sendInstalledApps and loadApps use.
     */
    public final int countUserApps() {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        List userApps = new ArrayList();
        for (ApplicationInfo ai : packages) {
            boolean isSystemPackage = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    || ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
            if (!isSystemPackage)
                userApps.add(ai);
        }
        return userApps.size();
    }

    /**
     * Returns the record for the installed app whose package name equals entry. It returns null
     * when nothing matches, because payload starts as null and is only appended to inside a match.
     * A match also adds its icon and name to the static lists.
     */
    public final byte[] getPackageData(String entry) {
        byte[] payload = null;
        String appName, packageName, appVersion, appBuild, sourcePath;
        long lastModified;
        PackageManager packageManager = context.getPackageManager();
        List packages = packageManager
                .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        Bitmap appIcon;

        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo appInfo = (ApplicationInfo) packages.get(i);
            String packageN = appInfo.packageName;
            if (!packageN.equals(entry))
                continue;
            sourcePath = appInfo.publicSourceDir;
            // The cast to int keeps only the low 32 bits of the APK length.
            int size = (int) new java.io.File(sourcePath).length();
            try { // get last modified time
                java.io.File f = new java.io.File(sourcePath);
                // Wrapping the time in java.sql.Date and calling getTime gives back the same
                // millisecond value. A missing file gives 0 from lastModified.
                lastModified = new Date(f.lastModified()).getTime();
            } catch (Exception e) {
                lastModified = 0;
            }
            appName = appInfo.loadLabel(packageManager).toString();
            packageName = appInfo.packageName;
            Drawable icon = appInfo.loadIcon(packageManager);
            // An icon that is no bitmap (adaptive, vector) is replaced by PhoneConnActivity.bitmap.
            appIcon = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap()
                    : PhoneConnActivity.bitmap;
            icons.add(appIcon);
            packageNames.add(packageName);
            // Stays null when the package lookup below fails, and appBuild is then set to null
            // too. Both are appended as they are.
            appVersion = null;
            try {
                appVersion = context.getPackageManager().getPackageInfo(
                        packageName, 0).versionName;
                appBuild = String.valueOf(context.getPackageManager()
                        .getPackageInfo(packageName, 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                appBuild = null;
                e.printStackTrace();
            }
            // The flag is 1 when the source path contains asec and 0 otherwise.
            boolean isASEC = sourcePath.contains("asec");
            // Uses the same field order as sendInstalledApps, so a reader can parse records from
            // both with one layout.
            payload = ByteUtils.appendInt(payload, size);
            payload = ByteUtils.appendShort(payload, (short) (isASEC ? 1 : 0));
            payload = ByteUtils.appendString(payload, appName);
            payload = ByteUtils.appendString(payload, packageName);
            payload = ByteUtils.appendString(payload, appVersion);
            payload = ByteUtils.appendString(payload, appBuild);
            payload = ByteUtils.appendLong(payload, lastModified);
        }
        return payload;
    }

    /**
     * Fills icons and packageNames for the user apps as sendInstalledApps does, sending nothing.
     */
    public final void loadApps() {
        PackageManager packageManager = context.getPackageManager();
        // Masking with both flags at once skips the same apps as the two separate tests in
        // countUserApps.
        for (ApplicationInfo ai : packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)) {
            if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
                continue;
            try {
                // A nine-patch icon is replaced by PhoneConnActivity.bitmap. Any other icon that
                // is not a BitmapDrawable makes the cast throw, the catch skips that app, and
                // neither list gains an entry for it.
                Drawable icon = ai.loadIcon(packageManager);
                icons.add(icon instanceof NinePatchDrawable ? PhoneConnActivity.bitmap
                        : ((BitmapDrawable) icon).getBitmap());
                packageNames.add(ai.packageName);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends records for all user apps as type 13 messages with FileUtils.typeOne and flushes
     * whenever the count passes 50. It then sends a type 13 message with FileUtils.typeTwo.
     */
    public final void sendInstalledApps() {
        int appIndex = 0;
        byte[] payload = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> packages = packageManager
                    .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            // for showing user installed applications
            List<ApplicationInfo> userApps = new ArrayList<>();
            for (ApplicationInfo ai : packages) {
                boolean isSystemPackage = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        || ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
                if (!isSystemPackage)
                    userApps.add(ai);
            }
            // for showing user installed applications

            for (int index = 0; index < userApps.size(); index++) {
                // The counter goes up before the record is built, so an app whose processing
                // throws still counts toward the batch limit.
                appIndex++;
                ApplicationInfo appInfo = null;
                String appName, packageName, appVersion, appBuild, sourcePath;
                long lastModified;
                try {
                    appInfo = userApps.get(index);
                    sourcePath = appInfo.publicSourceDir;
                    int size = (int) new java.io.File(sourcePath).length();
                    try { // get last modified time
                        java.io.File f = new java.io.File(sourcePath);
                        lastModified = new Date(f.lastModified()).getTime();
                    } catch (Exception e) {
                        lastModified = 0;
                    }
                    appName = appInfo.loadLabel(packageManager).toString();
                    packageName = appInfo.packageName;
                    appVersion = null;
                    appBuild = null;
                    // Icon failures are caught here so the record is still written, but such an
                    // app gets no entry in icons or packageNames.
                    try {
                        Drawable icon = appInfo.loadIcon(packageManager);
                        Bitmap appIcon;
                        if (icon instanceof NinePatchDrawable)
                            appIcon = PhoneConnActivity.bitmap;
                        else {
                            BitmapDrawable db = (BitmapDrawable) icon;
                            appIcon = db.getBitmap();
                        }
                        icons.add(appIcon);
                        packageNames.add(packageName);
                    } catch (Exception ignored) {
                    }
                    try {
                        appVersion = context.getPackageManager()
                                .getPackageInfo(packageName, 0).versionName;
                        appBuild = String.valueOf(context.getPackageManager()
                                .getPackageInfo(packageName, 0).versionCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int isASEC = sourcePath.contains("asec") ? 1 : 0;
                    payload = ByteUtils.appendInt(payload, size);
                    payload = ByteUtils.appendShort(payload, (short) isASEC);
                    payload = ByteUtils.appendString(payload, appName);
                    payload = ByteUtils.appendString(payload, packageName);
                    payload = ByteUtils.appendString(payload, appVersion);
                    payload = ByteUtils.appendString(payload, appBuild);
                    payload = ByteUtils.appendLong(payload, lastModified);
                    // sending data
                    if (appIndex > 50) {
                        PhoneConnActivity.connection.sendMessage(ConnectPcServer
                                .buildMessage((short) 13, FileUtils.typeOne, payload));
                        payload = null;
                        appIndex = 0;
                    }
                } catch (Exception ignored) {
                }
            }
            // sending data
            if (appIndex > 0) {
                PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(
                        (short) 13, FileUtils.typeOne, payload));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.writeErrorLog(
                    "InstalledManager : getInstalledApkInfo error", e);
        }
        // Placed outside the try, so the typeTwo message goes out after all data, or after an
        // error has been logged above.
        PhoneConnActivity.connection.sendMessage(ConnectPcServer
                .buildByteMessage((short) 13, FileUtils.typeTwo));
    }

}
