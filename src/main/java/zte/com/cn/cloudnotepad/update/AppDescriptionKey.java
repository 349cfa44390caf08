/*
 * Maps each update-request field to its JSON key and writes that field into a ZTEJSONObject.
 * put2JSONObject copies the configured value unchanged, unless it equals READ_DEVICE; in that case
 * the constant's own putValueFromDevice fills it in. COUNTRY and OPERATOR then write "GENERIC",
 * while APPNAME, VERSIONNAME and DEVICE write nothing.
 */
package zte.com.cn.cloudnotepad.update;

enum AppDescriptionKey {

    APPNAME("appName") {
        @Override
        public void putValueFromDevice(ZTEJSONObject jsonObject) {
        }
    },
    COUNTRY("country") {
        @Override
        public void putValueFromDevice(ZTEJSONObject jsonObject) {
            jsonObject.putString(getKey(), "GENERIC");
        }
    },
    OPERATOR("operator") {
        @Override
        public void putValueFromDevice(ZTEJSONObject jsonObject) {
            jsonObject.putString(getKey(), "GENERIC");
        }
    },
    VERSIONNAME("versionName") {
        @Override
        public void putValueFromDevice(ZTEJSONObject jsonObject) {
        }
    },
    DEVICE("device") {
        @Override
        public void putValueFromDevice(ZTEJSONObject jsonObject) {
        }
    };

    public static final String READ_DEVICE = "***";

    private String key;

    private AppDescriptionKey(String key) {
        this.key = key;
    }

    public void put2JSONObject(ZTEJSONObject jsonObject, String fromProperties) {
        // The constant is on the left, so a null fromProperties falls to the else branch instead
        // of throwing here.
        if (READ_DEVICE.equals(fromProperties)) {
            putValueFromDevice(jsonObject);
        } else {
            jsonObject.putString(key, fromProperties);
        }
    }

    public String getKey() {
        return key;
    }

    public abstract void putValueFromDevice(ZTEJSONObject jsonObject);
}
