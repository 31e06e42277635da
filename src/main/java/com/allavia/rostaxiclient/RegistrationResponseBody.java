/*
 * Carries a single id string: Gson fills the field from the JSON key "id", and @Expose keeps it
 * when only exposed fields are serialized. writeToParcel and the parcel constructor write and read
 * that one string, so the object can be passed between Android components.
 */
package com.allavia.rostaxiclient;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegistrationResponseBody implements Parcelable {
	@Expose
	@SerializedName("id")
	private String id;
	
	public String getId()
	{
		return this.id;
	}

	RegistrationResponseBody(Parcel in) {
		id = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
	}

	public static final Parcelable.Creator<RegistrationResponseBody> CREATOR = new Creator<RegistrationResponseBody>() {

		@Override
		public RegistrationResponseBody createFromParcel(Parcel source) {
			return new RegistrationResponseBody(source);
		}

		@Override
		public RegistrationResponseBody[] newArray(int size) {
			return new RegistrationResponseBody[size];
		}
	};
}
