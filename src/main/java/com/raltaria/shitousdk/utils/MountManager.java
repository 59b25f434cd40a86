/*
 * Finds the device's storage locations and reports their capacity. getUSBmountsPath parses
 * /proc/mounts and keeps readable, writable directories other than the data and external storage
 * mounts. It counts a mount as a separate drive only if its total size hasn't been seen yet and a
 * probe file can be created in it. Capacity comes from StatFs block counts multiplied by block
 * size, and getLongFileSize turns byte counts into compact strings such as "1.23GB". readBlockSize
 * and readVailableBlockSize return 0 on failure, and callers read that 0 as no usable storage.
 */
package com.raltaria.shitousdk.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;

public class MountManager {
    /**
     * 获取U盘挂载路径
     * 并且查看U盘是否能够写入
     * @param context
     */

    public static ArrayList<String> getUSBmountsPath(Context context){
        //得到data目录路径
        String sdcard = Environment.getDataDirectory().getPath();
        String sd = getSDcardMountsPath();
        ArrayList<String> mDevMountList = new ArrayList<String>();
        //已知存储的总大小，用于排除重复挂载
        HashSet<Long> totalSizes = new HashSet<Long>();
        // The sizes of the data partition and of external storage are seeded here, so any mount
        // whose total size equals one of them is treated as the same storage mounted again and is
        // skipped.
        totalSizes.add(readBlockSize(sdcard));
        totalSizes.add(readBlockSize(sd));

        try{
            // Each line of /proc/mounts separates device, mount point, filesystem type and options
            // with spaces, so s[1] below is the mount point.
            Process process = Runtime.getRuntime().exec("cat /proc/mounts");
            // dev/block/vold/179:9 /mnt/usbhost1 vfat
            LineNumberReader input = new LineNumberReader(new InputStreamReader(
                    process.getInputStream()));
            String line = "";
            while ((line = input.readLine()) != null) {
                String[] s= line.split(" ");
                String devicePath = s[1];
                File file = new File(devicePath);
                // Rejects the two known storage paths, anything that is not a readable and
                // writable directory, and names containing obb, tmp, asec or secure.
                if(!sdcard.equals(devicePath)
                        && !sd.equals(devicePath)
                        && file.exists()
                        && file.canRead()
                        &&file.canWrite()
                        && !file.getName().contains("obb")
                        && !file.getName().contains("tmp")
                        && !file.getName().contains("asec")
                        && !file.getName().contains("secure")
                        && file.isDirectory()){
                    // The same mount point can appear on several lines; only its first occurrence
                    // is considered.
                    if(!mDevMountList.contains(devicePath)){
                        long devSize = readBlockSize(devicePath);
                        long externalSize = readBlockSize(sd);
                        //判断U盘是可读写
                        boolean isCanCreat = canCreateFile(devicePath, "shitou");
                        // Example: with 32 GB of external storage, a writable 16 GB mount is added
                        // and 16 GB is recorded, so the same drive mounted again at a second path
                        // is rejected.
                        if(devSize != externalSize
                                && isCanCreat
                                && !totalSizes.contains(devSize)){
                            mDevMountList.add(devicePath);
                            totalSizes.add(devSize);
                        }
                    }
                }
            }
            // An IOException jumps past these two calls and returns the list collected up to that
            // point.
            input.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mDevMountList;
    }



    /**
     * 获取SD卡挂载完整路径
     */
    public static String getSDcardMountsPath(){
        // This is Environment's primary external storage path, which may be emulated storage
        // rather than a removable card.
        String sdDir = Environment.getExternalStorageDirectory().getPath();
        return sdDir;
    }

    /**
     * 获取U盘总空间
     * @param context
     * @return
     */
    public static String getUSBTotalsize(Context context,String dirname){
        // Gives the formatted total capacity of dirname, or the formatting of 0 bytes when StatFs
        // fails.
        String totalSize="";
        //得到SIZE大小
        long Longtotalsize = readBlockSize(dirname);
        //根据Size大小转换为相应的格式
        totalSize = getLongFileSize(context,Longtotalsize);

        return totalSize;
    }

    /**
     * 获得SDcard_最大空间
     * @param context
     * @return
     */
    public static String  getSDcardSize(Context context){
        String sd = getSDcardMountsPath();
        // A StatFs failure gives 0 here, so an unavailable card is reported as a zero size rather
        // than as an error.
        long l_sdcardSize=readBlockSize(sd);
        return  getLongFileSize(context, l_sdcardSize);
    }

    /**
     * 传递输入路径
     * 读取该路径的总容量大小，失败时返回0
     * @param Path
     * @return
     */
    public  static  long readBlockSize(String Path){
        //检测U盘的存储空间大小
        long size = 0;
        try{
            // StatFs throws for a path it can't read, and the catch turns that into the 0 result.
            StatFs statsize = new StatFs(Path);
            //得到Block_Size大小
            long blockSize = statsize.getBlockSize();
            //得到Block 数量
            int totalsize = statsize.getBlockCount();
            // blockSize is a long, so the int block count is widened before multiplying: 4096-byte
            // blocks times 1,000,000 blocks gives 4,096,000,000 bytes with no int overflow.
            size = blockSize * totalsize;
        }catch (Exception e){
            e.printStackTrace();
        }
        return  size;
    }

    /**
     * 传递Size大小格式化Size,通过Formatter类转换存储大小格式 方便直接转换为KB,MB,GB 格式
     *
     * @param context 上下文
     * @param longSize Long类型大小
     * @return
     */
    public static String getLongFileSize(Context context, long longSize) {
        // Formatter chooses the unit and the locale formatting; a result such as "1.23 GB" becomes
        // "1.23GB" below.
        String sizeStr = Formatter.formatFileSize(context, longSize);
        if(sizeStr.contains(" ")){
            // Only the first two space-separated parts, the number and the unit, are joined.
            String[] sz = sizeStr.split(" ");
            sizeStr= sz[0].trim()+sz[1].trim();
        }
        return sizeStr;
    }

    /**
     * 删除已存在的同名文件后尝试新建，判断目录是否可写
     * @param dirName
     * @param fileName
     * @return
     */
    public static boolean canCreateFile(String dirName, String fileName){
        // An existing file of that name is removed first, so a true result from createNewFile
        // shows that a new file could be written, not that one was already there.
        File file = new File(dirName+File.separator+fileName);
        if(file.exists()){
            // If this delete fails, createNewFile finds the file present and returns false, so the
            // directory is reported as not writable.
            file.delete();
        }
        try{
            return file.createNewFile();
        }catch (IOException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     *
     * 判断sd卡是否可用
     *
     * if SD card exist return true, otherwise false
     *
     */
    public static boolean isExternalStorageAvailable(){
        // Only MEDIA_MOUNTED counts; read-only mounts and every other state give false.
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Get sd卡  available memory size
     *
     * @return String
     */
    public static String getAvailableExternalMemorySize(Context context) {
        String m_availSize="";
        // Returns an empty string when external storage isn't mounted or its directory is missing.
        if(isExternalStorageAvailable() && (new File(Environment.getExternalStorageDirectory().getPath())).exists()){
            String path=Environment.getExternalStorageDirectory().getPath();
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Available bytes are the free blocks open to the app times the block size, computed
            // in long.
            long  l_availableSize=availableBlocks*blockSize;
            m_availSize = getLongFileSize(context,l_availableSize);
            return m_availSize;
        }
        return m_availSize;
    }

    /**
     * Get U盘  available memory size
     *
     * @return String
     */
    public static String getAvailableUsbMemorySize(Context context,String deviceUSBPath) {
        String m_availSize="";
            String path=deviceUSBPath;
            // No catch is present here, so any exception StatFs throws for deviceUSBPath reaches
            // the caller.
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long  l_availableSize=availableBlocks*blockSize;
            m_availSize = getLongFileSize(context,l_availableSize);
            return m_availSize;
    }


    /**
     * 传递输入路径
     * 读取该路径的可用容量大小，失败时返回0
     * @param Path
     * @return
     */
    public  static  long readVailableBlockSize(String Path){
        //检测U盘的可用空间大小
        long size = 0;
        try{
            StatFs statsize = new StatFs(Path);
            //得到Block_Size大小
            long blockSize = statsize.getBlockSize();
            //得到可用Block 数量
            int totalsize = statsize.getAvailableBlocks();
            // Same calculation as readBlockSize but counting only available blocks; a failure also
            // gives 0.
            size = blockSize * totalsize;
        }catch (Exception e){
            e.printStackTrace();
        }
        return  size;
    }
}
