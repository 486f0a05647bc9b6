/*
 * Holds start-charge fields; param1 to param3 default to 0xff unless set.
 */
package com.ralretia.model;

public class ChargeStart extends BaseModel {
    public int startType;
    public String chargeId;  // 订单号
    public int chargeType;
    public int lineId;
    public int param1 = 0xff;
    public int param2 = 0xff;
    public int param3 = 0xff;
    public int reservationDate;
    public int isReservation;
    public int maxElectricity;
}
