package net.quaritor.mobicontrol.enterprise.email;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The settings of an e-mail account that the agent applies.
 */
public class BaseEmailAccountInfo implements Parcelable {
    public String emailAddress;
    public String password;
    public String accountType;
    public boolean isDefault;
    public boolean isSyncContacts;
    public boolean isSyncCalendar;

    public BaseEmailAccountInfo() {
    }

    protected BaseEmailAccountInfo(Parcel in) {
        emailAddress = in.readString();
        password = in.readString();
        accountType = in.readString();
        isDefault = in.readInt() != 0;
        isSyncContacts = in.readInt() != 0;
        isSyncCalendar = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(emailAddress);
        dest.writeString(password);
        dest.writeString(accountType);
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeInt(isSyncContacts ? 1 : 0);
        dest.writeInt(isSyncCalendar ? 1 : 0);
    }

    public static final Creator<BaseEmailAccountInfo> CREATOR = new Creator<BaseEmailAccountInfo>() {
        @Override
        public BaseEmailAccountInfo createFromParcel(Parcel in) {
            return new BaseEmailAccountInfo(in);
        }

        @Override
        public BaseEmailAccountInfo[] newArray(int size) {
            return new BaseEmailAccountInfo[size];
        }
    };
}
