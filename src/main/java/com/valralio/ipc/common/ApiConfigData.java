/*
 * Carries a package name and a service name across a Binder call as a Parcelable. RequestBinder
 * writes it after a presence marker in requestHandShake, and the receiver rebuilds it through
 * CREATOR.
 */
package com.valralio.ipc.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiConfigData implements Parcelable {

    public final String packageName;

    public final String serviceName;

    public ApiConfigData(String packageName, String serviceName) {
        this.packageName = packageName;
        this.serviceName = serviceName;
    }

    /**
     * Reads the two strings in the same order writeToParcel writes them. Swapping either side
     * would put the service name into packageName.
     */
    protected ApiConfigData(Parcel in) {
        packageName = in.readString();
        serviceName = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero, because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(serviceName);
    }

    public static final Creator<ApiConfigData> CREATOR = new Creator<ApiConfigData>() {
        @Override
        public ApiConfigData createFromParcel(Parcel in) {
            return new ApiConfigData(in);
        }

        @Override
        public ApiConfigData[] newArray(int size) {
            return new ApiConfigData[size];
        }
    };
}
