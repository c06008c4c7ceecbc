/*
 * Plain mutable record for one sample delivered through sdk.onDataChanged: a timestamp, location,
 * speed, bearing and accuracy, plus further float sensor values.
 */
package com.selsatec.blackbox;

public class Data {

    public long 	ts;
    void Data(){

    }
    public float latitude;
    public float longitude;
    public float speed;
    public float bearing;
    public float accuracy;
    public float gx;
    public float gy;
    public float gz;
    public float ax;
    public float ay;
    public float az;
    public float yaw;
    public float pitch;
    public float roll;

}
