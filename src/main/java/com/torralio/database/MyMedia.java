/*
 * Holds one row of the gcLog table: id, level text, date-time text and status. The constructor
 * sets all four fields and setters change them. MyMediaLinksDatabase fills it and may replace the
 * numeric level with "HI" or "LO".
 */
package com.torralio.database;

public class MyMedia {
	
	private int id;
	private String gcLevel;
	private String gcDateTime;
	private int status;

	public MyMedia(int id ,String gcLevel, String gcDateTime,int status){
		this.id = id;
		this.gcLevel = gcLevel;
		this.gcDateTime = gcDateTime;
		this.status = status;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public String getgcLevel() {
		return gcLevel;
	}
	public void setgcLevel(String gcLevel) {
		this.gcLevel = gcLevel;
	}
	public String getGcDateTime() {
		return gcDateTime;
	}
	public void setGcDateTime(String gcDateTime) {
		this.gcDateTime = gcDateTime;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
}
