/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.emailcommon.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.provider.HostAuth;

/**
 * A host auth as it crosses to an e-mail service.
 */
public class HostAuthCompat implements Parcelable {
    private final HostAuth mHostAuth;

    public HostAuthCompat(HostAuth hostAuth) {
        mHostAuth = hostAuth;
    }

    public HostAuth toHostAuth() {
        return mHostAuth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mHostAuth.mProtocol);
        dest.writeString(mHostAuth.mAddress);
        dest.writeInt(mHostAuth.mPort);
        dest.writeInt(mHostAuth.mFlags);
        dest.writeString(mHostAuth.mLogin);
        dest.writeString(mHostAuth.mPassword);
        dest.writeString(mHostAuth.mDomain);
        dest.writeString(mHostAuth.mClientCertAlias);
    }

    public static final Creator<HostAuthCompat> CREATOR = new Creator<HostAuthCompat>() {
        @Override
        public HostAuthCompat createFromParcel(Parcel in) {
            HostAuth hostAuth = new HostAuth();
            hostAuth.mProtocol = in.readString();
            hostAuth.mAddress = in.readString();
            hostAuth.mPort = in.readInt();
            hostAuth.mFlags = in.readInt();
            hostAuth.mLogin = in.readString();
            hostAuth.mPassword = in.readString();
            hostAuth.mDomain = in.readString();
            hostAuth.mClientCertAlias = in.readString();
            return new HostAuthCompat(hostAuth);
        }

        @Override
        public HostAuthCompat[] newArray(int size) {
            return new HostAuthCompat[size];
        }
    };
}
