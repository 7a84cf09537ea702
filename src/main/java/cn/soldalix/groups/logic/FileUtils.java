/*
 * getFilesFile resolves names under MGApp.getAudioDir() and getCacheFile under
 * MGApp.getWelcomeCoverDir(); neither creates the file.
 */
package cn.soldalix.groups.logic;

import cn.soldalix.groups.MGApp;

import java.io.File;

/**
 * 文件工具类
 */
public final class FileUtils {

    /**
     * 返回指定名称的文件对象, 不创建该文件.
     *
     * @param name 文件名
     * @return 文件
     */
    public static File getFilesFile(String name) {
        return new File(MGApp.getAudioDir(), name);
    }

    public static File getCacheFile(String name) {
        return new File(MGApp.getWelcomeCoverDir(), name);
    }
}
