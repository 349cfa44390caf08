package com.talletia.statistics.sdk.util;

import android.os.Build;

public class Reflection
{

    public Reflection()
    {
    }

    public static String getBootloaderVersion()
    {
        String str;
        try
        {
            str = (String)Build.class.getField("BOOTLOADER").get(null);
        }
        catch(Exception exception)
        {
            str = null;
        }
        return str;
    }

    public static String getRadioVersion()
    {
        String str;
        try
        {
            str = Build.class.getMethod("getRadioVersion", new Class[0]).invoke(null, new Object[0]).toString();
        }
        catch(Exception exception1)
        {
            try
            {
                str = (String)Build.class.getField("RADIO").get(null);
            }
            catch(Exception exception)
            {
                str = null;
            }
            return str;
        }
        return str;
    }
}
