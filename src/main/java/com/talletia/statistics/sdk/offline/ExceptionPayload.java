/*
 * Builds the JSON record for an exception upload. It adds the exception record type, the device
 * and SDK version blocks, the exception's type, app version and info under record.exception, and
 * the current offset time. All of this sits on top of the app id set by Payload's constructor. A
 * JSONException is only logged, leaving the object partly filled.
 */
package com.talletia.statistics.sdk.offline;

import com.talletia.statistics.sdk.GlobalInfo;
import com.talletia.statistics.sdk.Log;
import com.talletia.statistics.sdk.comm.ConstantDefine;
import com.talletia.statistics.sdk.util.Constants;
import com.talletia.statistics.sdk.util.Util;

import org.json.JSONException;

/**
 * 包含type=exception，明确了上传异常数据，
 * 以及exception对象(type,version,info)
 */
public class ExceptionPayload extends Payload {

    public ExceptionPayload(String type, String exceptionInfo) {
        try {
            setString(ConstantDefine.RecordType.EXCEPTION.getTypeValue(), Constants.TYPE);
            setDeviceInfo();
            setVersionInfo();
            // This first call creates the record and exception objects; the next calls reuse them.
            setString(type, "record", "exception", "type");
            setString(GlobalInfo.version, "record", "exception", "app_version");

            String nowTime = Util.offsetTime();
            setString(nowTime, "time");
            // set exception info
            setString(exceptionInfo, "record", "exception", "info");
        } catch (JSONException e) {
            Log.e(e.getMessage());
        }
    }
}
