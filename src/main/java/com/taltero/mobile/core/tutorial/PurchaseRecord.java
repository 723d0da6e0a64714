/*
 * Holds one purchase's descriptive strings and an optional year-month-day value; the fields are
 * set only through the constructors and read through getters, and formatDate turns the date into a
 * compact digit string.
 */
package com.taltero.mobile.core.tutorial;

public class PurchaseRecord {
	private String token, name, note, label, description, title, url, code;
	private YearMonthDay date;

	/**
	 * A plain date triple with no range checks; formatDate reads its fields directly.
	 */
	static class YearMonthDay {
		int year, month, day;
		public YearMonthDay(int y, int m, int d) {
			year = y;
			month = m;
			day = d;
		}
		public int getDay() {
			return day;
		}
		public int getMonth() {
			return month;
		}
		public int getYear() {
			return year;
		}
	}
	/**
	 * The name-only form leaves every other field null, including the date.
	 */
	public PurchaseRecord(String _name) {
		name = _name;
	}
	public PurchaseRecord(String _name, String _title, String _description, String _url, String _token, String _label, String _note, YearMonthDay _date, String _code) {
		name = _name;
		title = _title;
		description = _description;
		url = _url;
		token = _token;
		label = _label;
		note = _note;
		date = _date;
		code = _code;
	}

	public String getToken() {
		return token;
	}
	public YearMonthDay getDate() {
		return date;
	}
	/**
	 * The year is printed unpadded and the month and day are padded to two digits, so month 3 and
	 * day 7 end in "0307". A null date yields an empty string rather than throwing.
	 */
	public String formatDate() {
		return date != null ? String.format("%d%02d%02d", date.year, date.month, date.day) : "";
	}
	public String getDescription() {
		return description;
	}
	public String getNote() {
		return note;
	}
	public String getName() {
		return name;
	}
	public String getLabel() {
		return label;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public String getCode() {
		return code;
	}
}
