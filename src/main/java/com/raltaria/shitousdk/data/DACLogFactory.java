/*
 * Fills in the hooks of HttpJsonFactoryBase for the DACLogInfo log: a fixed URI, POST arguments
 * read fresh from CommonUtils.getDACLogInfo on each call, and a JSON parser that yields no object.
 * Only the Context passed to the constructor is used by the shown methods.
 */
package com.raltaria.shitousdk.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.JsonReader;

import com.raltaria.shitousdk.utils.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DACLogFactory extends HttpJsonFactoryBase<DACLogInfo> {
    private Context context;
    private String episodeUrl;
    private String extId;
    private String siteId;

    public DACLogFactory(Context context) {
        this.context = context;
    }

    @Override
    protected String CreateUri(Object... args) {
        // The args are ignored; every call returns the same template string.
        return "http://log.example/1.html?encode{model=1&timestamp=14002832&uuid=xx&...}";
    }

    @Override
    protected ArrayList<NameValuePair> getPostArgs() {
        HashMap<String, String> argMap = new HashMap<>();
        // The record is fetched on every call, so the timestamp and other values reflect the
        // moment the arguments are built.
        DACLogInfo dacLogInfo = CommonUtils.getDACLogInfo(this.context);
        argMap.put("model", String.valueOf(dacLogInfo.model));
        argMap.put("uuid", dacLogInfo.uuid);
        argMap.put("packet", dacLogInfo.packet);
        argMap.put("vername", dacLogInfo.vername);
        argMap.put("vercode", dacLogInfo.vercode);
        argMap.put("osver", dacLogInfo.osver);
        argMap.put("sdkver", dacLogInfo.sdkver);
        argMap.put("channel", dacLogInfo.channel);
        argMap.put("device", dacLogInfo.device);
        argMap.put("timestamp", dacLogInfo.timestamp);
        ArrayList<NameValuePair> args = new ArrayList<>();
        // HashMap iteration order is unspecified, so the pairs do not follow the order of the put
        // calls; model was turned into its decimal string above.
        Set<String> keys = argMap.keySet();
        for (String key : keys) {
            args.add(new BasicNameValuePair(key, argMap.get(key)));
        }
        return args;
    }

    @Override
    @SuppressLint("NewApi")
    protected DACLogInfo AnalysisData(JsonReader reader) throws IOException {
        return null;
    }
}
