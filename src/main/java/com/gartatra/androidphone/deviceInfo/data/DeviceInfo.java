/*
 * Reports device state: the battery level through a one-shot BatteryReceiver that sends it on its
 * own, and the total size in bytes of internal and external storage, taken from StatFs block
 * counts.
 */
package com.gartatra.androidphone.deviceInfo.data;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import com.gartatra.androidphone.util.FileUtils;

import java.io.File;

public final class DeviceInfo
{
    public final void queryBatteryLevel()
    {
        BatteryReceiver br=new BatteryReceiver(this);
        // the level reaches the receiver later, on the main thread: it unregisters itself then
        FileUtils.context.registerReceiver(br, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static long getInternalStorageSize()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Gives total space, not free space: the block count times the block size. For example,
        // 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes, and both values are long, so
        // the product does not overflow an int.
        long internalStorageSize = totalBlocks * blockSize;
        return internalStorageSize;
    }

    public static long getExternalStorageSize()
    {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long externalStorageSize = totalBlocks * blockSize;
            return externalStorageSize;
        }
        else
        {
            // Returns 0 when external storage is not mounted, so callers cannot tell that case
            // apart from a zero size.
            return 0;
        }
    }
}
