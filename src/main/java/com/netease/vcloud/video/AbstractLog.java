/*
 * Sends log calls to whichever VcloudLog was last passed to init, through static methods that any
 * class can call. Each method checks first that a logger is installed. Until one is, or after
 * init(null), every message is dropped silently.
 */
package com.netease.vcloud.video;

/**
 * 将Log重定向到自定义的实现中
 */
public class AbstractLog {

    /**
     * This one static reference is shared by every caller in the process, and each init call
     * replaces it.
     */
    private static VcloudLog mLog;

    public static void init(VcloudLog log){
        mLog = log;
    }

    public static void v(String tag, String msg){
        if(mLog != null){
            mLog.v(tag, msg);
        }
    }

    public static void i(String tag, String msg){
        if(mLog != null){
            mLog.i(tag, msg);
        }
    }

    public static void d(String tag, String msg){
        if(mLog != null){
            mLog.d(tag, msg);
        }
    }

    public static void w(String tag, String msg){
        if(mLog != null){
            mLog.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr){
        if(mLog != null){
            mLog.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg){
        if(mLog != null){
            mLog.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr){
        if(mLog != null){
            mLog.e(tag, msg, tr);
        }
    }

    /**
     * Log日志的代理实现
     */
    public interface VcloudLog{
        /**
         * The methods match the static forwarders one for one, so an implementation receives
         * exactly the tag, message and optional Throwable passed in.
         */
        void v(String tag, String msg);

        void i(String tag, String msg);

        void d(String tag, String msg);

        void w(String tag, String msg);

        void w(String tag, String msg, Throwable tr);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable tr);
    }
}
