/*
 * Holds one update record and fills it from a JSON reply with the streaming JsonReader. The
 * reply's top-level "code" and "message" come from the outer object, while the version fields come
 * from the single object inside the "data" array. The build method is the only parser; the setters
 * are what it uses to store each field. GameUpdateManager reads the version and OS codes, and
 * CommonUtils reads the URL, name, package and md5 to find and check the downloaded file.
 */
package com.raltaria.shitousdk.update;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;

/*
 "code":200,
 "message":"",
 "data" :[{
 "id":1001,
 "vercode":1,      //版本号
 "vername":"0.1",    //版本名
 "size":1000000, //字节为单位
 "md5":"",
 "durl":"aaaaaaaaaa.apk",
 "osver":2,
 "model":3
 "packetname":"" //包名
 }*/
public class VersionInfo {

    /**
     * code and message come from the outer object; every field from id down is taken from the
     * object inside "data".
     */
    private int code;
    private String message;
    private int id;
    /**
     * Read with nextLong, so version codes beyond the int range are kept; the getter and setter
     * for this field are named getVersion_code and setVersion_code.
     */
    private long versionCode;
    private String versionName;
    private long size;
    private String md5;
    private String packetname;
    /**
     * Filled from the "durl" key, not from a key of the same name.
     */
    private String update_url;
    private int osver;
    /**
     * build never sets this field, so it stays null unless the setter is called.
     */
    private String sdkver;
    private int model;

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getPacketname() {
        return packetname;
    }

    public void setPacketname(String packetname) {
        this.packetname = packetname;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUpdate_url() {
        return update_url;
    }

    public void setUpdate_url(String update_url) {
        this.update_url = update_url;
    }

    public long getVersion_code() {
        return versionCode;
    }

    public void setVersion_code(long version_code) {
        this.versionCode = version_code;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getOsver() {
        return osver;
    }

    public void setOsver(int osver) {
        this.osver = osver;
    }

    public String getSdkver() {
        return sdkver;
    }

    public void setSdkver(String sdkver) {
        this.sdkver = sdkver;
    }

    /**
     * Returns null when the next token is JSON null, otherwise a new instance whose fields keep
     * their defaults for any key that is missing.
     */
    public static VersionInfo build(JsonReader reader) throws IOException {
        VersionInfo versionInfo = null;
        // Peeking first lets a null reply be consumed without starting an object.
        JsonToken data = reader.peek();
        if (!data.equals(JsonToken.NULL)) {
            versionInfo = new VersionInfo();
            // 读取记录的开始
            reader.beginObject();
            // 获得记录中的字段
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("code".equals(name)) {
                    versionInfo.setCode(reader.nextInt());
                } else if ("message".equals(name)) {
                    versionInfo.setMessage(reader.nextString());
                } else if ("data".equals(name)) {
                    Log.i("devuser1", "data");
                    reader.beginArray();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name1 = reader.nextName();
                        if ("vercode".equals(name1)) {
                            versionInfo.setVersion_code(reader.nextLong());
                        } else if ("size".equals(name1)) {
                            versionInfo.setSize(reader.nextLong());
                        } else if ("durl".equals(name1)) {
                            versionInfo.setUpdate_url(reader.nextString());
                        } else if ("vername".equals(name1)) {
                            versionInfo.setVersionName(reader.nextString());
                        } else if ("md5".equals(name1)) {
                            versionInfo.setMd5(reader.nextString());
                        } else if ("id".equals(name1)) {
                            versionInfo.setId(reader.nextInt());
                        } else if ("osver".equals(name1)) {
                            versionInfo.setOsver(reader.nextInt());
                        } else if ("packetname".equals(name1)) {
                            versionInfo.setPacketname(reader.nextString());
                        } else if ("model".equals(name1)) {
                            versionInfo.setModel(reader.nextInt());
                        } else {
                            // Unknown keys inside the record are skipped so that new server fields
                            // do not stop parsing.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.endArray();
                } else {
                    // Unknown top-level keys are skipped whole, including nested values.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } else {
            // The null must be consumed so the reader moves past it before the caller continues.
            reader.nextNull();
        }
        return versionInfo;
    }
}
