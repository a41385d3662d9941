/*
 * Stand-in, not the platform's class: Robolectric 4.18.1's ShadowWallpaperManager names
 * android.app.wallpaper.WallpaperDescription, which the SDK 35 android-all lacks, so
 * WallpaperManager fails to load without it. Only on the test class path; the app never uses it.
 */
package android.app.wallpaper;

/**
 * Declares no members, unlike the platform class, which is parcelable and built through its
 * Builder.
 */
public final class WallpaperDescription {
}
