/*
 * Plain holder for one database row read back for an app: its id, stored status code and recorded
 * version code.
 */
package com.lornerex.plugin;

public class AppFileInfo
{
    /**
     * AppInfo.refreshFinished reads an id of 0 as "no row stored yet" and inserts one.
     */
    private int id = 0;
    /*
    状态进程:0未进行,1下载中,2下载完成,3已安装,4版本过低
    */
    private int finished = 0;
    /*
    版本code
    */
    private int versionCode;

    /*
     * 设置id
     */
    public void setId(int id)
    {
        this.id = id;
    }

    public void setFinished(int finished)
    {
        this.finished = finished;
    }

    public void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
    }

    public int getId()
    {
        return this.id;
    }

    public int getFinished()
    {
        return this.finished;
    }

    public int getVersionCode()
    {
        return this.versionCode;
    }
}
