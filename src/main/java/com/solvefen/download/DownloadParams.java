/*
 * Carries the settings for one download as a serializable value object: source URL, target
 * directory, file name, package name, start offset, notification ID and rate. The five-argument
 * constructor sets the file name equal to the package name and zeroes the rate. The three-argument
 * constructor leaves the file name null. Only the file name, rate and notification ID have
 * accessors; everything else is read and written through the public fields.
 */
package com.solvefen.download;

import java.io.File;
import java.io.Serializable;

/**
 * 下载参数实体类，通过该类指定下载的文件名，下载保存路径，下载地址等
 * 
 */
public class DownloadParams implements Serializable {

    /**
     * A fixed ID keeps serialized instances readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 8578764260763320162L;

    /**
     * 下载文件的名称
     */
    public String filename;

    /**
     * 下载文件的URL网络地址
     */
    public String url;

    /**
     * 包名
     */
    public String packageName = "null";

    /**
     * 下载目录
     */
    public File fileDir;

    /**
     * 下载开始位置
     */
    public int startPos;

    /**
     * 通知的消息ID
     */
    public int notificationID;

    public String notifyFileName;

    public long rate;

    public static final String NAME = "DownloadParams";

    /**
     * 全部参数的构造方法
     * 
     * @param startPos
     * @param url
     * @param notifyFileName
     * @param packageName
     * @param fileDir
     */
    public DownloadParams(int startPos, String url, String notifyFileName, String packageName, File fileDir) {
        this.startPos = startPos;
        this.url = url;
        this.notifyFileName = notifyFileName;
        this.packageName = packageName;
        this.fileDir = fileDir;
        this.rate = 0;
        // The file name comes from the package name, so two downloads with the same package name
        // get the same file name unless setFilename is called afterwards.
        this.filename = packageName;
    }

    /**
     * Leaves filename null and startPos, notificationID and rate at zero.
     */
    public DownloadParams(String url, String packageName, File file) {
        this.url = url;
        this.fileDir = file;
        this.packageName = packageName;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getRate() {
        return rate;
    }

    public void setRate(long rate) {
        this.rate = rate;
    }

    public int getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

}
