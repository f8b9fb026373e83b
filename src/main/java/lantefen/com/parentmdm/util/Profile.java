/*
 * Holds one person's profile: names, gender, body measures, contact details, school details and a
 * list of kid strings. It can be passed between components as an Android Parcelable or stored as a
 * Java Serializable. writeToParcel and the private Parcel constructor must handle the same fields
 * in the same order. Fields outside that sequence, such as mobile, phone, address, birth, blood
 * and schoolCal, come back null or zero after a parcel round trip, and lang returns to "en".
 * School details are set together through setSchool, and getSchoolName chooses between them using
 * lang.
 */
package lantefen.com.parentmdm.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Profile implements Parcelable, Serializable {
	public enum Gender{
		Mommy, Daddy, Son, Daughter, Cousin, Kid, Parent,Undefined
	}
	
	/**
	 * A fixed version id lets Java-serialized copies still be read after recompiling, as long as
	 * the fields stay compatible.
	 */
	static final long serialVersionUID = 1L;
	public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
		@Override
		public Profile createFromParcel(Parcel source) {
			return new Profile(source);
		}

		@Override
		public Profile[] newArray(int size) {
			return new Profile[size];
		}
	};
	
	public String firstName,lastName,mobile,phone,address,id,className,classNo,studentNo,busNo;
	public Gender gender;
	public Calendar birth;
	public float weight,height;
	public int genderInt,score=0;
	public String blood,email, imageURL,  markerImageURL, genderStr;
	public boolean isParent;
	private String schoolChiName, schoolEngName, schoolLogo , schoolId, schoolCal = null ;
	private String lang = "en" ; 
	
	private ArrayList<String> kids = new ArrayList<String>();
	
	private Profile(Parcel in) {
		firstName = in.readString();
		lastName = in.readString();
		// Gender travels as its ordinal, so reordering or inserting enum constants changes what
		// stored parcels decode to. For example, Parent is written as 6 and Undefined as 7.
		gender = Gender.values()[in.readInt()];

		weight = in.readFloat();
		height = in.readFloat();

		id = in.readString();
		email = in.readString();
		isParent = in.readInt()==1;
		imageURL = in.readString();
		schoolLogo = in.readString();
		schoolChiName = in.readString();
		schoolEngName = in.readString();
		schoolId = in.readString();
		genderStr = in.readString();
		score = in.readInt();
		className = in.readString();
		classNo = in.readString();
		studentNo = in.readString();
		busNo =in.readString();
		// Reads back the list written last by writeToParcel, with an unchecked cast.
		kids = (ArrayList<String>) in.readSerializable();
	}
	
	public Profile(String id, String firstName, String lastName) {
		
		this.id = id;
		this.gender = Gender.Undefined;
		this.firstName = firstName;
		this.lastName = lastName;
		mobile = "";
		address = "";
		phone = "";
	}
	
	public Profile(String id, String firstName, String lastName, Gender g){
		this(id,firstName,lastName);
		birth = Calendar.getInstance();
		// Calendar months are zero-based, so this sets 1 January 1991 and keeps the current time
		// of day.
		birth.set(1991, 0, 1);
		this.gender = g;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

			dest.writeString(firstName);
			dest.writeString(lastName);
			// Calls ordinal() on gender, which throws if gender is null. Both public constructors
			// set gender, but the public field can be reassigned.
			dest.writeInt(gender.ordinal());

			dest.writeFloat(weight);
			dest.writeFloat(height);

			dest.writeString(id);
			dest.writeString(email);
			dest.writeInt((isParent)?1:0);
			dest.writeString(imageURL);
			dest.writeString(schoolLogo);
			dest.writeString(schoolChiName);
			dest.writeString(schoolEngName);
			dest.writeString(schoolId);
			dest.writeString(genderStr);
			dest.writeInt(score);
			dest.writeString(className);
			dest.writeString(classNo);
			dest.writeString(studentNo);
			dest.writeString(busNo);
			dest.writeSerializable(kids);
		
	}
	
	public void setSchool(String schoolId, String cal, String chiName, String engName, String logo){
		this.schoolId=schoolId;
		this.schoolCal = cal;
		this.schoolChiName=chiName;
		this.schoolEngName=engName;
		this.schoolLogo=logo;
	}
	
	public void setLang (String lang){
		this.lang = lang;
	}
	
	public String getSchoolName(){
		// Both "tc" and "sc", in any letter case, choose the Chinese name. Any other value,
		// including the default "en", chooses the English name.
		if (lang.equalsIgnoreCase("tc"))
			return this.schoolChiName ;
		else if (lang.equalsIgnoreCase("sc"))
			return this.schoolChiName ; 
		else 
			return this.schoolEngName; 
	}
	
	public String getSchoolEngName(){
		return this.schoolEngName;
	}
	
	public String getSchoolChiName(){
		return this.schoolChiName;
	}
	
	public String getSchoolId(){
		return this.schoolId;
	}
	
	public String getSchoolCal(){
		return this.schoolCal;
	}
	
	public String getSchoolLogo(){
		return this.schoolLogo;
	}

	public void addKid(String kid){
		kids.add(kid);
	}
	
	public void removeKid(String kid){
		kids.remove(kid);
	}
	
	public ArrayList getKid() {
		// Returns the live list, so edits by the caller change this profile. addKid allows
		// duplicates, and removeKid drops only the first equal entry.
		return kids;
	}
}
