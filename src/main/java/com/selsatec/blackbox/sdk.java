/*
 * Java side of the native-blackbox library, which is loaded when the class initializes. Native
 * methods control the library and feed it GPS fixes. onDataChanged forwards each Data sample to
 * the single registered listener, and rotateGyro converts a rotation quaternion into orientation
 * angles.
 */
package com.selsatec.blackbox;

import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.location.Location;

public class sdk {

    public native void init(AssetManager assetManager);
    public native void resume();
    public native void pause();
    public native void updateGPS(Location location);
    public native boolean isCompatible();
    public native void setBearingRange(float bearingRange);

    public static float[] rotateGyro(float w, float x, float y, float z, boolean isFlat){


        // getRotationMatrixFromVector expects x, y and z first and the scalar part w last, hence
        // the reordering.
        float[] vals = { x, y,z, w };
        float[] mRotationMatrix = new float[16];
        // getOrientation fills only the first three entries: azimuth, pitch and roll, in radians.
        float[] mOrientation = new float[9];

        SensorManager.getRotationMatrixFromVector(mRotationMatrix, vals);

        if(!isFlat)
        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X,
                SensorManager.AXIS_Z, mRotationMatrix);

        // Express the updated rotation matrix as three orientation angles.
        SensorManager.getOrientation(mRotationMatrix, mOrientation);

        return mOrientation;

    }

    DataListener listener;

    static {
        System.loadLibrary("native-blackbox");
    }

     public void onDataChanged(Data event){
        if(listener != null) listener.onDataChanged(event);
     }


    public void setDataListener(DataListener listener){

        this.listener = listener;
    }

    public interface DataListener{
        public void onDataChanged(Data event);
    }



}
