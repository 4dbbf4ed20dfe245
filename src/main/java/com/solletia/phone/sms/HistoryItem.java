/*
 * Holds one history entry (a number, its date, the last call type and date, and whether its SMS
 * was read) and builds SQL selection text that matches a number in both of its prefix forms.
 */
package com.solletia.phone.sms;

import android.database.DatabaseUtils;

public class HistoryItem {
	private String number;
	private int lastCallType;
	private long lastCallDate;
	private boolean smsRead;
	private long date;

	/**
	 * lastCallDate is not set here and stays 0 until setLastCallDate is called.
	 */
	public HistoryItem(String number, long date, int lastCallType, boolean smsRead) {
		this.number = number;
		this.date = date;
		this.lastCallType = lastCallType;
		this.smsRead = smsRead;
	}	
	
	public int getLastCallType() {
		return lastCallType;
	}
	
	public void setLastCallType(int lastCallType) {
		this.lastCallType = lastCallType;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public boolean isSmsRead() {
		return smsRead;
	}

	public void setSmsRead(boolean smsRead) {
		this.smsRead = smsRead;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getLastCallDate() {
		return lastCallDate;
	}

	public void setLastCallDate(long lastCallDate) {
		this.lastCallDate = lastCallDate;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Builds an escaped equality on fieldName and, for "+7" or "8" numbers, an OR with the other
	 * prefix; "+79001234567" gives field='+79001234567' OR field='89001234567'.
	 */
	static String getFilterNumber(String fieldName, String number) {
		String n = fieldName + "=" + DatabaseUtils.sqlEscapeString(number);
		if (number.startsWith("+7")) 
			n +=   " OR " + fieldName + "=" + DatabaseUtils.sqlEscapeString("8" + number.substring(2));
		else 
		if (number.startsWith("8")) 
			n +=   " OR " + fieldName + "=" + DatabaseUtils.sqlEscapeString("+7" + number.substring(1));
		
		return n;
	}

}
