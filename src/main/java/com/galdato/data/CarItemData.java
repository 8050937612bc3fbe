/*
 * Models one vehicle in a list as a plate number plus an integer state, filled from a JSON object
 * or rebuilt from a Parcel. The state drives two lookups that map it to a colour and a string
 * resource, with fallbacks for codes outside the six STATE_ constants. writeToParcel and CREATOR
 * must handle the same fields in the same order.
 */
package com.galdato.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdato.R;
import com.galdato.communication.MessageConst;
import com.galdato.util.CityTransCode;

import org.json.JSONException;
import org.json.JSONObject;

public class CarItemData implements Parcelable {
    /**
     * State codes run 0 to 5; StatItemData's list types 1 to 5 use the same numbers.
     */
    public static final int STATE_NOT_CONNECT = 0;
    public static final int STATE_NORMAL = 1;
    public static final int STATE_FLAMEOUT = 2;
    public static final int STATE_OFFLINE = 3;
    public static final int STATE_OUTAGE = 4;
    public static final int STATE_NOT_LOCATED = 5;

    /**
     * Empty until a constructor, setter, inflate or parcel read replaces it; status defaults to 0,
     * which is STATE_NOT_CONNECT.
     */
    private String plateNumber = "";
    private int status;

    public CarItemData(){}
    public CarItemData(String plateNumber){
        this.plateNumber = plateNumber;
    }

    /**
     * Reads the vehicle key through CityTransCode.rawToCooked, then the state key. A JSONException
     * is printed and swallowed, so if state is missing the new plate number is kept while status
     * keeps its old value.
     */
    public void inflateFromJson(JSONObject jsonObject){
        try{
            plateNumber = CityTransCode.rawToCooked(jsonObject.getString(MessageConst.FIELD_CAR));
            status = jsonObject.getInt(MessageConst.FIELD_STATE);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String getPlateNumber() {
        return plateNumber;
    }
    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    /**
     * Unknown codes fall through the switch and keep black, e.g. status 7 gives R.color.black
     * while status 4 gives R.color.red.
     */
    public static int getColorResByStatus(int status){
        int res = R.color.black;
        switch(status){
            case STATE_NORMAL:
                res = R.color.green;
                break;
            case STATE_FLAMEOUT:
                res = R.color.blue;
                break;
            case STATE_OFFLINE:
                res = R.color.orange;
                break;
            case STATE_OUTAGE:
                res = R.color.red;
                break;
            case STATE_NOT_LOCATED:
                res = R.color.greenyellow;
                break;
            case STATE_NOT_CONNECT:
                res = R.color.grey;
                break;
        }
        return res;
    }
    public int getColorResByStatus(){
        return getColorResByStatus(status);
    }
    public int getStringResByStatus(){
        return getStringResByStatus(status);
    }
    /**
     * Same shape as the colour lookup, defaulting to status_unknow for any code outside 0 to 5.
     */
    public static int getStringResByStatus(int status){
        int res = R.string.status_unknow;
        switch(status){
            case STATE_NORMAL:
                res = R.string.status_normal;
                break;
            case STATE_FLAMEOUT:
                res = R.string.status_flameout;
                break;
            case STATE_OFFLINE:
                res = R.string.status_offline;
                break;
            case STATE_OUTAGE:
                res = R.string.status_outage;
                break;
            case STATE_NOT_LOCATED:
                res = R.string.status_not_located;
                break;
            case STATE_NOT_CONNECT:
                res = R.string.status_not_connect;
                break;
        }
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(plateNumber);
        parcel.writeInt(status);
    }
    public static Creator<CarItemData> CREATOR = new Creator<CarItemData>() {
        @Override
        public CarItemData[] newArray(int size) {
            return new CarItemData[size];
        }

        @Override
        public CarItemData createFromParcel(Parcel parcel) {
            // Reads the string then the int, in the order writeToParcel wrote them; changing the
            // order on only one side corrupts the rebuilt object.
            CarItemData data = new CarItemData();
            data.setPlateNumber(parcel.readString());
            data.setStatus(parcel.readInt());
            return data;
        }
    };
}
