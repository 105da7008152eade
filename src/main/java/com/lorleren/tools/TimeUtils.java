/*
 * Formats epoch-millisecond times with fixed Chinese-locale patterns and answers calendar
 * questions: same day, week or month, day, week or month differences, whether a market is open,
 * and when it last closed. All calendar work reuses the one Calendar in cal, and each method sets
 * its time before reading it, so calls must not overlap across threads. Server time is modelled as
 * the device clock plus the offset dTime. saveDTime or setServerCurrentTime sets that offset, and
 * isThisYear and getLastMarketCloseTime read it through getServerCurrentTime.
 */
package com.lorleren.tools;

import android.content.Context;
import android.text.TextUtils;

import com.lorleren.mystock.StockApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {

	private SimpleDateFormat minFormat;
	private SimpleDateFormat yearFormat;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat detailTimeFormat;
	private SimpleDateFormat secondFormat;
	private SimpleDateFormat dayFormat;
	/**
	 * Server clock minus device clock, in milliseconds. It starts at 0, so server time equals
	 * device time until saveDTime or setServerCurrentTime runs.
	 */
	private long dTime;
	/**
	 * Shared by every calendar method. Each one overwrites its time, so nothing carries between
	 * calls except the time zone and the locale settings.
	 */
	private Calendar cal;

	/**
	 * Formatters and the calendar use the default time zone, so every formatted value and day
	 * boundary is local time.
	 */
	private void init() {
		secondFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
		minFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
		yearFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
		dateFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		detailTimeFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm",Locale.CHINA);
		dayFormat = new SimpleDateFormat("MM月dd日", Locale.CHINA);
		cal = Calendar.getInstance();
	};

	private static TimeUtils instance;

	/**
	 * Lazy singleton. init runs on the first call, and again after onDestroy cleared the formatters.
	 */
	public static TimeUtils getInstance() {
		if (instance == null) {
			instance = new TimeUtils();
			instance.init();
		} else if (instance.minFormat == null) {
			instance.init();
		}
		return instance;
	}

	/**
	 * After this, dayFormat, dateFormat, yearFormat and minFormat throw NullPointerException.
	 * The next getInstance call re-runs init on the existing instance.
	 */
	public void onDestroy() {
		minFormat = null;
		yearFormat = null;
		dateFormat = null;
		dayFormat = null;
	}
	
	public String dayFormat(long milisecond){
		return dayFormat.format(milisecond);
	}

	public String dateFormat(long milissecond) {
		return dateFormat.format(milissecond);
	}
	
	public String yearFormat(long milissecond){
		return yearFormat.format(milissecond);
	}

	public String secondFormat(long time) {
		return secondFormat.format(time);
	}

	public String minFormat(long time) {
		return minFormat.format(time);
	}
	public String detailTimeFormat(long time){
		return detailTimeFormat.format(time);
	}

	/**
	 * Truncates baesTime to local midnight and accepts time in the inclusive window [midnight,
	 * midnight + 86,399,999 ms]. Example: for a baesTime at 10:15, the window runs from
	 * 00:00:00.000 to 23:59:59.999 that day, and 00:00 the next day fails.
	 */
	public boolean isSameDay(long baesTime, long time) {
		cal.setTimeInMillis(baesTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long openTime = cal.getTimeInMillis();
		long closeTime = openTime + 24 * 60 * 60 * 1000 - 1;
		return time >= openTime && time <= closeTime;
	}

	/**
	 * Compares the calendar year of time with the year of the server clock, not the device clock.
	 */
	public boolean isThisYear(long time) {
		cal.setTimeInMillis(time);
		int year = cal.get(Calendar.YEAR);
		long serverTime = getServerCurrentTime();
		cal.setTimeInMillis(serverTime);
		long baseYear = cal.get(Calendar.YEAR);
		return year == baseYear;
	}

	/**
	 * Returns 0 for an unknown market type, 1 when the market is closed and 2 when it is open.
	 */
	public int checkMarketState(int marketType, long time) {
		if (marketType == 0) {
			return 0;
		} else {
			cal.setTimeInMillis(time);
			int weekday = cal.get(Calendar.DAY_OF_WEEK);
			// Only weekends count as closed days, and no other dates are excluded.
			if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
				return 1;
			} else {
				final int OPEN_ONCE = 0;
				final int CLOSE_ONCE = 1;
				final int OPEN_TWICE = 2;
				final int CLOSE_TWICE = 3;
				// Holds two sessions as [open1, close1, open2, close2], all starting from 9:30 on
				// the day of time. MILLISECOND is not reset, so each bound keeps the milliseconds
				// of time.
				long[] arr = new long[4];
				cal.set(Calendar.HOUR_OF_DAY, 9);
				cal.set(Calendar.MINUTE, 30);
				cal.set(Calendar.SECOND, 0);
				arr[OPEN_ONCE] = cal.getTimeInMillis();
				switch (marketType) {
				case 1:
					// Type 1 traced: 9:30 + 130 min closes at 11:40, + 80 min reopens at 13:00, +
					// 130 min closes at 15:10.
					arr[CLOSE_ONCE] = arr[OPEN_ONCE] + 130 * 60 * 1000;
					arr[OPEN_TWICE] = arr[CLOSE_ONCE] + 80 * 60 * 1000;
					arr[CLOSE_TWICE] = arr[OPEN_TWICE] + 130 * 60 * 1000;
					break;
				case 2:
					// Type 2 traced: 9:30 + 160 min closes at 12:10, + 50 min reopens at 13:00, +
					// 190 min closes at 16:10.
					arr[CLOSE_ONCE] = arr[OPEN_ONCE] + 160 * 60 * 1000;
					arr[OPEN_TWICE] = arr[CLOSE_ONCE] + 50 * 60 * 1000;
					arr[CLOSE_TWICE] = arr[OPEN_TWICE] + 190 * 60 * 1000;
					break;
				// Any other type leaves arr[1..3] at 0, so for a positive time no session matches
				// and the result is 1.
				default:
					break;
				}

				// Steps over the two open/close pairs, and both ends of each pair count as open.
				for (int i = 0; i < 4; i += 2) {
					if (time >= arr[i] && time <= arr[i + 1]) {
						return 2;
					}
				}

				return 1;
			}

		}
	}

	/**
	 * An empty or null code gives 0. Otherwise the market type from StringUtil goes to
	 * checkMarketState.
	 */
	public int checkStockState(String stockCode, long time) {
		if (TextUtils.isEmpty(stockCode)) {
			return 0;
		} else {
			StringUtil stringUtil = StringUtil.getInstance();
			int marketType = stringUtil.checkStockType(stockCode);
			return checkMarketState(marketType, time);
		}
	}

	
	/**
	 * Type 1: before 11:30 gives the previous day at 15:00, from 11:30 to 14:59 today at 11:30,
	 * from 15:00 today at 15:00. Type 2: before 12:00 gives the previous day at 16:00, 12:00 to
	 * 15:59 today at 12:00, otherwise today at 16:00.
	 */
	public long getLastMarketCloseTime(String stockCode) {
		if (TextUtils.isEmpty(stockCode)) {
			return 0;
		} else {
			long time=getServerCurrentTime();
			cal.setTimeInMillis(time);
			int hour=cal.get(Calendar.HOUR_OF_DAY);
			int min=cal.get(Calendar.MINUTE);
			StringUtil stringUtil = StringUtil.getInstance();
			int marketType = stringUtil
					.checkStockType(stockCode);
			if (marketType == 1) {
				// The first clause reduces to hour < 11, so this branch covers the time before
				// 11:30 and from 15:00 on.
				if ((hour <= 11&&hour!=11||(hour==11&&min<30))||(hour>=15)) {
				if(hour<11||(hour==11&&min<30)){
					// Before the morning close, the last close was the previous afternoon. cal is
					// reloaded with the shifted time before the hour is set.
					time-=24*60*60*1000;
					cal.setTimeInMillis(time);
				}
					cal.set(Calendar.HOUR_OF_DAY, 15);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					
				}else{
					cal.set(Calendar.HOUR_OF_DAY, 11);
					cal.set(Calendar.MINUTE, 30);
					cal.set(Calendar.SECOND, 0);
				}
			} else if (marketType == 2) {
				// Before 12:00 it goes back a day to 16:00, and from 16:00 it uses today at 16:00.
				// Any other market type keeps the current server time and gets only the weekend
				// shift.
				if(hour<12||hour>=16){
					if(hour<12){
					time-=24*60*60*1000;
					cal.setTimeInMillis(time);
					}
					cal.set(Calendar.HOUR_OF_DAY, 16);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
				}else{
				cal.set(Calendar.HOUR_OF_DAY, 12);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);}
			}
			// A weekend result moves back to the preceding Friday.
			int day=cal.get(Calendar.DAY_OF_WEEK);
			// Example: type 1 on Monday at 10:00 gives Sunday at 15:00, and moving back two days
			// gives Friday at 15:00.
			if(day==Calendar.SATURDAY||day==Calendar.SUNDAY){
				cal.add(Calendar.DAY_OF_MONTH, day==Calendar.SUNDAY?-2:-1);
			}
			return  cal.getTimeInMillis();
		}
	}

	/**
	 * Uses WEEK_OF_YEAR, whose first weekday follows the Calendar's default locale, paired with
	 * YEAR.
	 */
	public boolean isSameWeek(long time1, long time2) {
		cal.setTimeInMillis(time1);
		int week1 = cal.get(Calendar.WEEK_OF_YEAR);
		int year1 = cal.get(Calendar.YEAR);
		cal.setTimeInMillis(time2);
		int week2 = cal.get(Calendar.WEEK_OF_YEAR);
		int year2 = cal.get(Calendar.YEAR);
		return year1 == year2 && week1 == week2;
	}

	public boolean isSameMonth(long time1, long time2) {
		cal.setTimeInMillis(time1);
		int month1 = cal.get(Calendar.MONTH);
		int year1 = cal.get(Calendar.YEAR);
		cal.setTimeInMillis(time2);
		int month2 = cal.get(Calendar.MONTH);
		int year2 = cal.get(Calendar.YEAR);
		return year1 == year2 && month1 == month2;
	}

	/**
	 * Integer division of raw epoch milliseconds counts UTC days, not local ones. Example: time1 =
	 * 2 × 86,400,000 + 5 and time2 = 86,399,999 give 2 − 0 = 2.
	 */
	public long getDDay(long time1, long time2) {
		return time1 / (24 * 60 * 60 * 1000) - time2 / (24 * 60 * 60 * 1000);
	}

	/**
	 * 604,800,000 still fits in an int. Weeks count from the epoch, so each boundary falls on a
	 * Thursday at 00:00 UTC.
	 */
	public long getDWeek(long time1, long time2) {
		return time1 / (7 * 24 * 60 * 60 * 1000) - time2
				/ (7 * 24 * 60 * 60 * 1000);
	}

	/**
	 * Counts calendar months apart and ignores the day. Example: time1 in February of year Y+1
	 * (month 1) and time2 in November of year Y (month 10) give 12 + 1 − 10 = 3.
	 */
	public long getDMonth(long time1, long time2) {
		cal.setTimeInMillis(time1);
		int month1 = cal.get(Calendar.MONTH);
		int year1 = cal.get(Calendar.YEAR);
		cal.setTimeInMillis(time2);
		int month2 = cal.get(Calendar.MONTH);
		int year2 = cal.get(Calendar.YEAR);
		return (year1 - year2) * 12 + month1 - month2;
	}
	
	/**
	 * Stores the offset and persists it under "DTIME". ctx's application context must be a
	 * StockApplication, or the cast throws ClassCastException.
	 */
	public void saveDTime(Context ctx,long serverTime){
		dTime=serverTime-System.currentTimeMillis();
		StockApplication app=(StockApplication)ctx.getApplicationContext();
		app.saveData2Pref("DTIME", dTime);
	}
	
	/**
	 * Device time shifted by the stored offset, so it tracks the server clock as long as the
	 * device clock runs steadily.
	 */
	public long getServerCurrentTime(){
		return dTime+System.currentTimeMillis();
	}
	/**
	 * Same offset calculation as saveDTime, but nothing is persisted.
	 */
	public void setServerCurrentTime(long time){
		dTime=time-System.currentTimeMillis();
	}

}
