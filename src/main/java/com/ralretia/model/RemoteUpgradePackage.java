/*
 * One upgrade data package: version, index, length and String data.
 */
package com.ralretia.model;

/**
 * 远程升级数据包
 */
public class RemoteUpgradePackage extends BaseModel {
    public int version;
    public int packageIndex;
    public int packageLength;
    public String packageData;
}
