/*
 * Plain public-field holder for one log record, read by DACLog to build its query and by
 * DACLogFactory to build POST arguments.
 */
package com.raltaria.shitousdk.data;

public class DACLogInfo {
    public String channel;
    public String device;
    public int model;
    public String osver;
    public String packet;
    public String sdkver;
    public String timestamp;
    public String uuid;
    public String vercode;
    public String vername;
}
