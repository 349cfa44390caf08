/*
 * Keeps an ordered list of note "controls", each a JSON object with type, content, name, size and
 * time string fields, and converts between that list, CONTROL_DATA holders and a JSON-like string.
 * setControls parses a JSON array and appends each element to the list. The insert, set, update
 * and delete methods edit the list by position, and getControlsString turns it back into text.
 * That text comes from NoteJsonObject.toString, which calls the outer instance's formatting method
 * and falls back to the default JSON text when that throws.
 */
package zte.com.cn.cloudnotepad.utils;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlsUtils {
    /**
     * Holds the controls in order; every position passed to the edit and read methods is an index
     * into this list.
     */
    private ArrayList<NoteJsonObject> mControlObjectList;

    public static class CONTROL_DATA {
        public String type;
        public String content;
        public String size;
        public String name;
        public String time;
    }

    public static final String RECORD = "record";
    public static final String PICTURE = "picture";
    public static final String DOODLE = "doodle";
    public static final String VIDEO = "video";
    public static final String HANDWRITE = "handwrite";
    public static final String TEXT = "text";
    public static final String OTHER = "other";

    public ControlsUtils() {
        mControlObjectList = new ArrayList<NoteJsonObject>();
        mControlObjectList.clear();
    }

    /**
     * Clears the list and then nulls it, so only the static setControlData remains usable on this
     * instance afterwards.
     */
    public void resetControls() {
        mControlObjectList.clear();
        mControlObjectList = null;
    }

    /**
     * Static factory that copies the five arguments into a new holder; note that the argument
     * order puts name before size.
     */
    public static CONTROL_DATA setControlData(String type, String content, String name, String size, String time) {
        CONTROL_DATA controlData = new CONTROL_DATA();
        controlData.type = type;
        controlData.content = content;
        controlData.name = name;
        controlData.size = size;
        controlData.time = time;
        return controlData;
    }

    /**
     * Any parse error is printed and swallowed. Elements read before the failing one stay in the
     * list, and the list is appended to rather than replaced.
     */
    public void setControls(String controls) {
        try {
            parseJSON(controls);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseJSON(String controls) throws Exception {
        JSONArray array = new JSONArray(controls);
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject object = array.getJSONObject(i);
            // Each element is re-parsed from its text into a NoteJsonObject; if that re-parse
            // fails, null is added instead.
            mControlObjectList.add(getNoteJsonObject(object));
        }
    }

    private NoteJsonObject newJSON(CONTROL_DATA controlData)  {

        NoteJsonObject jsonObject = new NoteJsonObject();
        try {
            // org.json's put removes the key when given a null value, so a null field leaves the
            // key absent rather than stored.
            jsonObject.put("type", controlData.type)
            .put("content", controlData.content)
            .put("name", controlData.name)
            .put("size", controlData.size)
            .put("time", controlData.time);
        }   catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject ;
    }

    public void insertControl(CONTROL_DATA controlData, int position) {
        NoteJsonObject jsonObject = newJSON(controlData);
        // Shifts later controls up by one; position must lie between 0 and the current size.
        mControlObjectList.add(position, jsonObject);
    }

    public void setControl(CONTROL_DATA controlData, int position) {
        NoteJsonObject jsonObject = newJSON(controlData);
        // Replaces in place, so position must be an existing index from 0 to size minus 1.
        mControlObjectList.set(position, jsonObject);
    }

    public void updateControl(CONTROL_DATA controlData, int position) {
        NoteJsonObject jsonObject = newJSON(controlData);
        mControlObjectList.set(position, jsonObject);
    }

    public void deleteControl(int position) {
        mControlObjectList.remove(position);
    }

    public String getControlsString() {
        // ArrayList.toString wraps the elements in brackets separated by ", ", and each element's
        // text comes from NoteJsonObject.toString, so two controls give "[{...}, {...}]".
        return mControlObjectList.toString();
    }

    public int getControlsSize() {
        return mControlObjectList.size();
    }

    public NoteJsonObject getControl(int index) {
        return mControlObjectList.get(index);
    }

    public CONTROL_DATA getControlData(int index) {
        CONTROL_DATA controlData = new CONTROL_DATA();
        NoteJsonObject jsonObject = getControl(index);
        // getString throws at the first missing key, and every field after it in this order
        // (content, size, type, name, time) stays null.
        try {
            controlData.content = jsonObject.getString("content");
            controlData.size = jsonObject.getString("size");
            controlData.type = jsonObject.getString("type");
            controlData.name = jsonObject.getString("name");
            controlData.time = jsonObject.getString("time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return controlData;
    }

    private NoteJsonObject getNoteJsonObject(JSONObject obj){
        NoteJsonObject object = null;
        try {
            // Copies by serialising and re-parsing, so the list holds a NoteJsonObject whose
            // toString uses the custom format.
            object = new NoteJsonObject(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Reads the five keys in a fixed order through getJSONObject and joins them as quoted pairs;
     * any JSONException goes to the caller, and in NoteJsonObject.toString that triggers the
     * fallback.
     */
    public String formatControlDataJSonObject2String(JSONObject object) throws JSONException {
        String str = "{";

        str += pairString("type", object.getJSONObject("type").toString()) + ",";
        str += pairString("content", object.getJSONObject("content").toString()) + ",";
        str += pairString("name", object.getJSONObject("name").toString()) + ",";
        str += pairString("size", object.getJSONObject("size").toString()) + ",";
        str += pairString("time", object.getJSONObject("time").toString());
        str += "}";

        return str;
    }

    /**
     * Wraps both key and value in double quotes without changing their content; key "type" with
     * value "abc" gives "type":"abc".
     */
    private String pairString(String key, String object) {
        String str = "";
        str += "\"";
        str += key;
        str += "\"";
        str += ":";

        str += "\"";
        str += object;
        str += "\"";

        str = "" + str;

        return str;
    }

    /**
     * Non-static so that toString can call the enclosing instance's formatting method.
     */
    public class NoteJsonObject extends JSONObject {
        public NoteJsonObject() {
            super();
        }

        public NoteJsonObject(String json) throws JSONException  {
            super(json);
        }

        @Override
        public String toString() {
            String string = null;
            try {
                Log.w("ControlsUtils", "jason string = " + super.toString());
                string = formatControlDataJSonObject2String(this);
                Log.w("ControlsUtils", "note jason string = " + string);
            } catch (JSONException e) {
                e.printStackTrace();
                // Falls back to the plain org.json text when custom formatting fails.
                string = super.toString();
            }
            return string;
        }
    }
}
