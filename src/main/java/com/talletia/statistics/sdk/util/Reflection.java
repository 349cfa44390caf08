/*
 * Reads the bootloader and radio firmware version strings from android.os.Build by reflection,
 * returning null when neither can be read.
 */
package com.talletia.statistics.sdk.util;

import android.os.Build;

public class Reflection
{

    public static String getBootloaderVersion()
    {
        String str;
        try
        {
            // BOOTLOADER is static, so the field is read with a null instance.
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
            // A null result makes toString throw, which also falls through to the RADIO field.
            str = Build.class.getMethod("getRadioVersion").invoke(null).toString();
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
        }
        return str;
    }
}
