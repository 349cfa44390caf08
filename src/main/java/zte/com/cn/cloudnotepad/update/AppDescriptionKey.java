package zte.com.cn.cloudnotepad.update;

enum AppDescriptionKey {

    APPNAME("appName") {
        @Override
        public void putVaulefromDevice(ZTEJSONObject jsonObject) {
        }
    },
    COUNTRY("country") {
        @Override
        public void putVaulefromDevice(ZTEJSONObject jsonObject) {
            jsonObject.putString(getKey(), "GENERIC");
        }
    },
    OPERATOR("operator") {
        @Override
        public void putVaulefromDevice(ZTEJSONObject jsonObject) {
            jsonObject.putString(getKey(), "GENERIC");
        }
    },
    VERSIONNAME("versionName") {
        @Override
        public void putVaulefromDevice(ZTEJSONObject jsonObject) {
        }
    },
    DEVICE("device") {
        @Override
        public void putVaulefromDevice(ZTEJSONObject jsonObject) {
        }
    };;

    public static final String READ_DEVICE = "***";

    private String key;

    private AppDescriptionKey(String key) {
        this.key = key;
    }

    public void put2JSONObject(ZTEJSONObject jsonObject, String fromProperties) {
        if (READ_DEVICE.equals(fromProperties)) {
            putVaulefromDevice(jsonObject);
        } else {
            jsonObject.putString(key, fromProperties);
        }
    }

    public String getKey() {
        return key;
    }

    public abstract void putVaulefromDevice(ZTEJSONObject jsonObject);
}
