/*
 * Builds the update-check request address for a package name and parses the JSON reply into a
 * VersionInfo.
 */
package com.raltaria.shitousdk.update;

import android.annotation.SuppressLint;
import android.util.JsonReader;

import com.raltaria.shitousdk.data.HttpJsonFactoryBase;

import java.io.IOException;

public class CheckUpdateFactory extends HttpJsonFactoryBase<VersionInfo> {
    @SuppressLint("NewApi")
    @Override
    protected VersionInfo AnalysisData(JsonReader reader) throws IOException {
        return VersionInfo.build(reader);
    }

    @Override
    protected String CreateUri(Object... args) {
        // The first argument fills the packetname query parameter, so callers must pass at least
        // one argument.
        return String
                .format("http://update.example/update/game/search?version=1&token=YOUR_TOKEN_HERE&packetname=%s",
                        args[0]);
    }
}
