/*
 * Builds the list of storage locations to choose from and picks a default download directory.
 * getMountsInfo asks MountManager for external storage and each detected USB mount. It wraps each
 * one in a map holding a display name, formatted sizes, the path and a selected flag matched
 * against the path saved through AppUpdatePreference. checkMountsPath separately picks external
 * storage, then the first USB mount, then the app cache as the base for a shitougame directory.
 */
package com.raltaria.shitousdk.utils;

import android.content.Context;

import com.raltaria.shitousdk.data.AppUpdatePreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MountsUtils {

    //返回SD卡及各U盘的名称、总空间、剩余空间、路径及是否选中
    public static List<Map<String, Object>> getMountsInfo(Context context){
        // Records whether the saved path matched any entry, so the fallback selection at the end
        // applies only when none did.
        boolean isSelected = false;
        String savedPath = getCurrentStoneGamePath(context);
        List<Map<String, Object>> listPositionInfo = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        //获取SDkcard路径和可写全大小
        String positionName = "内置SD卡";
        String SDcardPath = MountManager.getSDcardMountsPath();
        String totalValue = MountManager.getSDcardSize(context);
        String usableValue = MountManager.getAvailableExternalMemorySize(context);
        map.put("positionName", positionName);
        map.put("totalValue", totalValue);
        map.put("usableValue", usableValue);
        // Only an exact string match selects an entry, so a saved "/storage/emulated/0/" with a
        // trailing slash does not select "/storage/emulated/0".
        if (savedPath.equals(SDcardPath)) {
            map.put("selected", true);
            isSelected = true;
        } else {
            map.put("selected", false);
        }
        map.put("path", SDcardPath);
        listPositionInfo.add(map);

        //获取U盘路径和可写全大小
        ArrayList<String> pathlist = MountManager.getUSBmountsPath(context);
        for (int i = 0; i < pathlist.size(); i++) {
            Map<String, Object> map2 = new HashMap<String, Object>();
            // Drives are named by position: USB-1, USB-2 and so on.
            positionName = "USB-" + String.valueOf(i + 1);
            String path = pathlist.get(i);
            // The total comes through readBlockSize, which gives 0 on failure; the free space
            // comes from StatFs directly and has no such fallback.
            totalValue = MountManager.getUSBTotalsize(context, pathlist.get(i));
            usableValue = MountManager.getAvailableUsbMemorySize(context, pathlist.get(i));
            map2.put("positionName", positionName);
            map2.put("totalValue", totalValue);
            map2.put("usableValue", usableValue);
            if (savedPath.equals(path)) {
                map2.put("selected", true);
                isSelected = true;
            } else {
                map2.put("selected", false);
            }
            map2.put("path", path);
            listPositionInfo.add(map2);
        }

        //没有选中项时默认选中SD卡
        Map<String, Object> map3;
        // Index 0 is always the external storage entry added above, so it becomes the selected
        // entry when nothing else matched.
        if (!isSelected) {
            map3 = listPositionInfo.get(0);
            map3.put("selected", true);
        }
        return listPositionInfo;
    }

    public static String checkMountsPath(Context context){
        String stonegame="";
        //获取本游戏当前配置文件
        String stoneGameDownPath = getCurrentStoneGamePath(context);
        ArrayList<String> pathlist =  MountManager.getUSBmountsPath(context);
            //检测外置存储能存储多大空间
        if(MountManager.readBlockSize(MountManager.getSDcardMountsPath())!= 0){
            // For example, "/storage/emulated/0" gives "/storage/emulated/0/shitougame/"; every
            // branch returns a path ending in a slash.
            stonegame = MountManager.getSDcardMountsPath() + "/shitougame/";
        }else if(pathlist.size() != 0){
            //有多个u盘或者存储卡，选择第一个
            stonegame = pathlist.get(0) + "/shitougame/";
        }else{
            // /data/data/包名/cache
            stonegame = context.getCacheDir().getAbsolutePath() + "/shitougame/";
            // Runtime.exec starts chmod and returns without waiting for it, and its exit status is
            // not checked.
            String cmd = "chmod -R 755 " + stonegame;
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stonegame;
    }
    /**
     *从SharedPreferences中读取当前游戏安装路径
     */
    public static String getCurrentStoneGamePath(Context context) {
        // getMountsInfo calls equals on this value, so it must not be null there.
        String paht= "";
        AppUpdatePreference updatePreference = new AppUpdatePreference(context);
        paht = updatePreference.getStoneGameDownPaht();
        return paht;
    }
}
