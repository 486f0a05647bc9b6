package com.ralretia.model;

import java.util.List;

/**
 * 闹钟定时充电策略
 */
public class AlarmChargeStrategy extends BaseModel {
    /**
     * 定时充电策略
     */
    public int strategy;

    /**
     * 定时充电策略类型
     */
    public int type;

    /**
     * 定时充电小时
     */
    public int hour;

    /**
     * 定时充电分钟
     */
    public int minute;

    /**
     * 工作的星期数
     */
    public List<Integer> weekDays;

    /**
     * 定时充电最大充电时间
     */
    public int chargeMaxTime;

    /**
     * 定时充电最大充电功率
     */
    public float chargeMaxPower;

    /**
     * 最大充电电费
     */
    public float chargeMaxPrice;
}
