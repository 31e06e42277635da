/*
 * Holds one taxi tariff (category, display name, minimum amount, waiting-time limit and id) and
 * passes it between Android components as a Parcelable. The category is derived in one of three
 * ways: from a parcel ordinal, from an integer code that also sets the matching name, or from a
 * name matched against the four name constants. writeToParcel and the parcel constructor must keep
 * the same field order.
 */
package com.allavia.rostaxiclient;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for Rate description
 * 
 */

public class Rate implements Parcelable {

	public static enum RateType {
		Econom, Comfort, Minivan, Business, SizeOfRateType
	};
	
	public static String ECONOM="эконом";
	public static String MINIVAN="минивен";
	public static String COMFORT="комфорт";
	public static String BUSSINESS="бизнес";
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields go out as type ordinal, name, minimumAmount, limitTime, id; Rate(Parcel) reads
		// them back in exactly this order, so reordering either side shifts every later field.
		dest.writeInt(this.type.ordinal());
		dest.writeString(name);
		dest.writeDouble(minimumAmount);
		dest.writeDouble(limitTime);
		dest.writeString(id);		
	}

	public static final Parcelable.Creator<Rate> CREATOR = new Creator<Rate>() {

		@Override
		public Rate createFromParcel(Parcel source) {
			return new Rate(source);
		}

		@Override
		public Rate[] newArray(int size) {
			return new Rate[size];
		}
	};
	
	protected Rate(Parcel in) {
		// Ordinals 0 to 3 map back to their category; any other value, such as 4 for
		// SizeOfRateType, leaves type null.
		switch (in.readInt()) {
		case 0x0:
			type = Rate.RateType.Econom;
			break;
		case 0x1:
			type = Rate.RateType.Comfort;
			break;
		case 0x2:
			type = Rate.RateType.Minivan;
			break;
		case 0x3:
			type = Rate.RateType.Business;
			break;
		}
		name = in.readString();
		minimumAmount = in.readDouble();
		limitTime = in.readDouble();
		id=in.readString();
	}
	
	
	public Rate() {
		type = RateType.Comfort;
	}
	
	public Rate(int typeInt) 
	{
		// Codes 0 to 3 set both category and display name, e.g. 2 gives Minivan with MINIVAN; any
		// other code leaves both null.
		switch (typeInt) 
		{
			case 0x0:
				type=RateType.Econom;
				name=ECONOM;
				break;
			case 0x1:
				type = RateType.Comfort;
				name=COMFORT;
				break;
			case 0x2:
				type = RateType.Minivan;	
				name=MINIVAN;
				break;
			case 0x3:
				type = RateType.Business;			
				name=BUSSINESS;
				break;
			default:
				break;
		}
	}

	public Rate(String name, Double minimumAmount, Double limitTime, String id) {
		// Matching ignores case, so a name in any capitalisation is accepted; an unmatched or null
		// name falls back to Comfort and is logged, while the given name is still stored
		// unchanged.
		if (ECONOM.equalsIgnoreCase(name))
			type = RateType.Econom;
		else if (COMFORT.equalsIgnoreCase(name))
			type = RateType.Comfort;
		else if (BUSSINESS.equalsIgnoreCase(name))
			type = RateType.Business;
		else if (MINIVAN.equalsIgnoreCase(name))
			type = RateType.Minivan;
		else
		{
			type = RateType.Comfort;
			LogUtil.Log("Неизвестная категория тарифа: " + name);
		}			
		this.name = name;
		this.minimumAmount = minimumAmount;
		this.limitTime = limitTime;
		this.id = id;
	}

	public RateType getRateType() {
		return type;
	}
	
	public void setRateType(RateType type) {
		this.type = type;
		System.err.print("SETRATE :"+type);
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private RateType type;
	private String name;
	//Минимальная сумма
	private Double minimumAmount = 0.0;
	//Время ожидания
	private Double limitTime = 0.0;

	public Double getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(Double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public Double getLimitTime() {
		return limitTime;
	}

	public void setLimitTime(Double limitTime) {
		this.limitTime = limitTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	private String id;

	

}
