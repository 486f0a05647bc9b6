/*
 * Holds the serialNo and pwd fields that the other models inherit.
 */
package com.ralretia.model;

/**
 * 基础模型
 */
public class BaseModel {
    public String serialNo;    // 唯一标识
    public String pwd;
}
