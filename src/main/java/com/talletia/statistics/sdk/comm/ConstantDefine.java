/*
 * Shared constants: the gap between counted launches, and the record kinds, each mapped to a
 * lowercase string through getTypeValue.
 */
package com.talletia.statistics.sdk.comm;

public class ConstantDefine {
    /** the least gap between two counted launches, in seconds */
    public static long interval = 60 * 60;

    public enum RecordType {
        LAUNCH("launch"), EVENT("event"), EXCEPTION("exception"), FEEDBACK("feedback");

        private final String typeValue;

        RecordType(String typeValue) {
            this.typeValue = typeValue;
        }

        public String getTypeValue() {
            return typeValue;
        }
    }
}
