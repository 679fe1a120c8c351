/*
 * Mutable holder pairing a user's pfId string with a float grade, set in the constructor and
 * changed only through the setters.
 */
package jp.renlarix.platform.android.api.dto;

public class SnwUserInfoDto {

	private String pfId;
	private float grade;
	
	public SnwUserInfoDto(String pfId, float grade)
	{
		this.pfId = pfId;
		this.grade = grade;
	}
	
	public String getPfId() {
		return pfId;
	}

	public void setPfId(String pfId) {
		this.pfId = pfId;
	}
	
	public float getGrade() {
		return grade;
	}

	public void setGrade(float grade) {
		this.grade = grade;
	}
}
