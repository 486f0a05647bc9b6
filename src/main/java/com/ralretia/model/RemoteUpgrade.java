/*
 * Holds upgrade version, package count, bin length and package length beside inherited serialNo.
 */
package com.ralretia.model;

/**
 * 远程升级
 */
public class RemoteUpgrade extends BaseModel {
    public int version;
    public int packageCount;

    /**
     * bin包数据长度
     */
    public int binLength;

    /**
     * 数据包长度
     */
    public int packageLength;
}
