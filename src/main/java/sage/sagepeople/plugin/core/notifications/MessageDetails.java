/*
 * Holds the fields of a push notification's "sfdc" JSON object, with the nested alert body parsed
 * into MessageBody. fromJSON builds an instance from JSON text, toMap flattens it into nested
 * maps, and the Parcelable methods let it travel between Android components. The parcel
 * constructor and writeToParcel must handle fields in exactly the same order, which follows the
 * constructor's parameters rather than the field declarations.
 */
package sage.sagepeople.plugin.core.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetails implements Parcelable {

    /**
     * These keys name the fields both in the incoming JSON and in the map built by toMap.
     */
    static final String BADGE = "badge";
    static final String UID = "uid";
    static final String ALERT_BODY = "alertBody";
    static final String ALERT = "alert";
    static final String SID = "sid";
    static final String CID = "cid";
    static final String ALERT_TITLE = "alertTitle";
    static final String TYPE = "type";
    static final String OID = "oid";
    static final String NID = "nid";
    static final String NOTIFTYPE = "notifType";
    static final String TIMESTAMP = "timestamp";
    static final String SFDC = "sfdc";

    final int badge;
    final String uid;
    final MessageBody alertBody;
    final String alert;
    final String sid;
    final String cid;
    final String type;
    final String oid;
    final String nid;
    final String notifType;
    final int timestamp;
    final String alertTitle;

    /**
     * Parameter order differs from the field declarations; fromJSON and the parcel format both
     * follow this parameter order.
     */
    MessageDetails(int badge, String uid, MessageBody alertBody, String alert, String notifType, String nid, String oid, String type, String alertTitle, String cid, String sid, int timestamp) {
        this.badge = badge;
        this.uid = uid;
        this.alertBody = alertBody;
        this.alert = alert;
        this.sid = sid;
        this.cid = cid;
        this.type = type;
        this.oid = oid;
        this.nid = nid;
        this.notifType = notifType;
        this.alertTitle = alertTitle;
        this.timestamp = timestamp;
    }

    /**
     * Reads in the order writeToParcel writes: badge, uid, alertBody, alert, notifType, nid, oid,
     * type, alertTitle, cid, sid, timestamp. The typed-object calls record whether a value is
     * present, so a null alertBody round-trips as null.
     */
    protected MessageDetails(Parcel in) {
        badge = in.readInt();
        uid = in.readString();
        alertBody = in.readTypedObject(MessageBody.CREATOR);
        alert = in.readString();
        notifType = in.readString();
        nid = in.readString();
        oid = in.readString();
        type = in.readString();
        alertTitle = in.readString();
        cid = in.readString();
        sid = in.readString();
        timestamp = in.readInt();
    }

    /**
     * Any missing or mistyped field makes the whole result null. alertBody is read as text and
     * parsed again; if that inner parse fails, the details are still built, with a null body.
     */
    static MessageDetails fromJSON(String json){
        try {
            JSONObject sfdc = new JSONObject(json).getJSONObject(SFDC);
            return new MessageDetails(
                            sfdc.getInt(BADGE),
                            sfdc.getString(UID),
                            MessageBody.fromJSON(sfdc.getString(ALERT_BODY)),
                            sfdc.getString(ALERT),
                            sfdc.getString(NOTIFTYPE),
                            sfdc.getString(NID),
                            sfdc.getString(OID),
                            sfdc.getString(TYPE),
                            sfdc.getString(ALERT_TITLE),
                            sfdc.getString(CID),
                            sfdc.getString(SID),
                            sfdc.getInt(TIMESTAMP)
                    );
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * alertBody is left out when null, while the other keys are always present, with null values
     * kept as they are.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> messageDetailsMap = new HashMap<>();

        messageDetailsMap.put(BADGE, badge);
        messageDetailsMap.put(UID, uid);
        if (alertBody != null) {
            messageDetailsMap.put(ALERT_BODY, alertBody.toMap());
        }
        messageDetailsMap.put(ALERT, alert);
        messageDetailsMap.put(SID, sid);
        messageDetailsMap.put(CID, cid);
        messageDetailsMap.put(TYPE, type);
        messageDetailsMap.put(OID, oid);
        messageDetailsMap.put(NID, nid);
        messageDetailsMap.put(NOTIFTYPE, notifType);
        messageDetailsMap.put(ALERT_TITLE, alertTitle);
        messageDetailsMap.put(TIMESTAMP, timestamp);

        return messageDetailsMap;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(badge);
        parcel.writeString(uid);
        parcel.writeTypedObject(alertBody, 0);
        parcel.writeString(alert);
        parcel.writeString(notifType);
        parcel.writeString(nid);
        parcel.writeString(oid);
        parcel.writeString(type);
        parcel.writeString(alertTitle);
        parcel.writeString(cid);
        parcel.writeString(sid);
        parcel.writeInt(timestamp);
    }

    /**
     * Every value passes through getString, which on Android coerces non-strings to text; for
     * example, {"n": 5} gives n mapped to "5". A null object gives an empty map.
     */
    public static Map<String, String> jsonToMap(JSONObject jsonObject) throws JSONException {

        Map<String, String> map = new HashMap<>();

        if (jsonObject != null) {
            Iterator<String> jsonKeys = jsonObject.keys();
            while (jsonKeys.hasNext()) {
                String key = jsonKeys.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Carries the version, message text and flat string data of an alert body.
     */
    public static class MessageBody implements Parcelable {
        static final String VERSION = "v";
        static final String MESSAGE = "msg";
        static final String DATA = "data";
        final String version;
        final String message;
        final Map<String, String> data;

        MessageBody(String version, String message, Map<String, String> data) {
            this.version = version;
            this.message = message;
            this.data = data;
        }

        /**
         * Reads the pair count first and then that many key and value strings, mirroring
         * writeToParcel.
         */
        protected MessageBody(Parcel in) {
            version = in.readString();
            message = in.readString();
            int dataSize = in.readInt();
            Map<String, String> dataMap = new HashMap<>();
            for (int i = 0; i < dataSize; i++ ){
                dataMap.put(in.readString(), in.readString());
            }
            data = dataMap;
        }

        static MessageBody fromJSON(String json) {
            try {
                    // The "data" field must be a JSON object; if it is missing, the whole body is
                    // null.
                    JSONObject messageObject = new JSONObject(json);
                    return new MessageBody(
                            messageObject.getString(VERSION),
                            messageObject.getString(MESSAGE),
                            jsonToMap(messageObject.getJSONObject(DATA))
                    );
            } catch (JSONException exception) {
                return null;
            }
        }

        public static final Creator<MessageBody> CREATOR = new Creator<MessageBody>() {
            @Override
            public MessageBody createFromParcel(Parcel in) {
                return new MessageBody(in);
            }

            @Override
            public MessageBody[] newArray(int size) {
                return new MessageBody[size];
            }
        };

        public Map<String, Object> toMap() {
            Map<String, Object> messageBodyMap = new HashMap<>();

            messageBodyMap.put(VERSION, version);
            messageBodyMap.put(MESSAGE, message);
            messageBodyMap.put(DATA, data);

            return messageBodyMap;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(version);
            parcel.writeString(message);
            // Writing the size first lets the reader know how many key and value pairs follow.
            parcel.writeInt(data.size());
            for(Map.Entry<String, String> entry: data.entrySet()) {
                parcel.writeString(entry.getKey());
                parcel.writeString(entry.getValue());
            }
        }
    }

    /**
     * Android locates this field by name to rebuild instances from a parcel.
     */
    public static final Creator<MessageDetails> CREATOR = new Creator<MessageDetails>() {
        @Override
        public MessageDetails createFromParcel(Parcel in) {
            return new MessageDetails(in);
        }

        @Override
        public MessageDetails[] newArray(int size) {
            return new MessageDetails[size];
        }
    };
}
