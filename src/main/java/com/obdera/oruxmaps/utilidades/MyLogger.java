/*
 * Process-wide ring buffer that keeps the last 30 log strings and records its creation time.
 */
package com.obdera.oruxmaps.utilidades;

public class MyLogger
{
    private static MyLogger loggerInstance;
    private final int LOG_SIZE=30;
    private String[] log=new String[LOG_SIZE];
    private long timeStart;
    private int indexLog;

    private MyLogger()
    {
        timeStart=System.currentTimeMillis();
        indexLog=0;
    }

    public static MyLogger getLogger()
    {
        if (loggerInstance==null)
            loggerInstance=new MyLogger();
        return loggerInstance;
    }

    public synchronized void log(String val)
    {
        log[indexLog]=val;
        // The index wraps, so the oldest entry is overwritten. getLog returns the array in slot
        // order: after 31 calls, slot 0 holds the newest entry, and unwritten slots are null.
        indexLog=(indexLog+1)%LOG_SIZE;
    }

    public long getTimeStart()
    {
        return timeStart;
    }

    public synchronized String[] getLog()
    {
        return log.clone();
    }
}
