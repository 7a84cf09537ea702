/*
 * Converts between "yyyy-MM-dd" strings, Dates and display text, counts day, week and month gaps
 * between date strings, and builds DateRangeInfo titles and bounds for a day, week or month
 * reached by an offset from a base date. The static SimpleDateFormat instances are shared mutable
 * objects. Every direct use of them sits in a static synchronized method, so those calls serialize
 * on the class lock. parseGmtTime instead keeps one parser per thread. Week ranges run Monday
 * 00:00 to Sunday 23:59:59.999 through getWeekStart and getWeekEnd, which getWeekInfo chains.
 */
package cn.soldalix.groups.util;

import android.content.Context;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.data.DateRangeInfo;
import cn.jalrovo.gz.yuyan.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 各种时间相关的格式化
 */
public class TimeFormatUtil {

    /**
     * Same pattern as the per-thread GMT parser, so formatFullTime output can be read back by
     * parseGmtTime.
     */
    private static final SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat shortDayFormat = new SimpleDateFormat("MM-dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat shortMinuteFormat = new SimpleDateFormat("MM-dd HH:mm");
    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM月dd日");
    /**
     * E prints the weekday name in the default locale.
     */
    private static final SimpleDateFormat monthDayWeekFormat = new SimpleDateFormat("MM月dd日 E");
    private static final SimpleDateFormat yearMonthDayFormat = new SimpleDateFormat("yyyy年MM月dd日");
    private static final SimpleDateFormat yearMonthDayWeekFormat = new SimpleDateFormat("yyyy年MM月dd日 E");

    /**
     * Holds one parser per thread, created lazily by parseGmtTime, so parsing needs no shared
     * lock.
     */
    private static final ThreadLocal<SimpleDateFormat> threadLocalGmtFormat = new ThreadLocal<SimpleDateFormat>();

    /**
     * 获取两个时间间的周间隔数
     * @param start 开始时间
     * @param end 结束时间
     * @return 周间隔
     */
    public static int getWeekDiff(String start, String end){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();

        // A parse failure is only printed, so that calendar keeps the current time from
        // Calendar.getInstance.
        try {
            date1.setTime(df.parse(start));
        } catch (ParseException e){
            e.printStackTrace();
        }
        try {
            date2.setTime(df.parse(end));
        } catch (ParseException e){
            e.printStackTrace();
        }

        //移到上周六
        date1.add(Calendar.DATE,-date1.get(Calendar.DAY_OF_WEEK));
        //移到本周六
        date2.add(Calendar.DATE,7-date2.get(Calendar.DAY_OF_WEEK));

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so date1 went back to the Saturday
        // before its Sunday-to-Saturday week and date2 forward to its own week's Saturday. For a
        // Wednesday (4) to a Friday (6) of the same week, that is Wednesday-4 to Wednesday+3,
        // which is 7 days, 1 week, and the method returns 0. For that Wednesday to the next Monday
        // it is 14 days and returns 1.
        long diff = date2.getTimeInMillis() - date1.getTimeInMillis();
        // 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int. The division truncates.
        return (int) (diff/(7* 24 * 60 * 60 * 1000))-1;
    }

    public static int getDayDiff(String start, String end){
        int dayDiff = 0;
        Date startDate, endDate;

        startDate = parseDate(start);
        endDate = parseDate(end);

        // Both strings parse to local midnight, so dividing by 86,400,000 ms per day gives whole
        // days. An end before start gives a negative count. Both arguments must be in yyyy-MM-dd
        // form.
        dayDiff = (int) ((endDate.getTime() - startDate.getTime()) / 86400000L);

        return dayDiff;
    }

    /**
     * The month argument is a full yyyy-MM-dd date. Moving it by offset weeks and snapping to its
     * Monday-to-Sunday week gives the range and its title.
     */
    public static DateRangeInfo getWeekInfo(Context context, String month, int offset){
        Date date = parseDate(month);
        DateRangeInfo selectInfo = new DateRangeInfo();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // For example, offset -1 steps back 7 days, which selects the previous week.
        cal.add(Calendar.DATE,offset* 7);

        //获取周起始日期
        Date start = getWeekStart(cal.getTime());
        // getWeekEnd is given the Monday, so in both first-day-of-week conventions it returns the
        // Sunday six days later at 23:59:59.999.
        Date end = getWeekEnd(start);

        String weekText = formatWeekInterval(context,start,end);
        selectInfo.setTitle(weekText);

        // Passing through the calendar gives DateRangeInfo Date objects that are separate from
        // start and end.
        cal.setTime(start);
        selectInfo.setStartDate(cal.getTime());
        cal.setTime(end);
        selectInfo.setEndDate(cal.getTime());
        return selectInfo;
    }

    public static DateRangeInfo getMonthInfo(Context context, String month, int offset, int year){
        DateRangeInfo selectInfo = new DateRangeInfo();

        Date date = parseDate(month);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Months are added before the day is set to 1, so the offset is applied to the base month
        // as a whole.
        cal.add(Calendar.MONTH, offset);
        cal.set(Calendar.DATE, 1);

        // HOUR is the 12-hour field. parseDate returns midnight, AM_PM stays AM, and setting it to
        // 0 keeps midnight.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        //第一天
        selectInfo.setStartDate(cal.getTime());

        //最后一天
        cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

        // The preceding add of getActualMaximum(DAY_OF_MONTH) - 1 days moves from the 1st to the
        // last day, for example 29 days in a 30-day month. With AM_PM still AM, the lenient
        // calendar resolves HOUR 23 to 11 PM, so the end is 23:59:59.999.
        cal.set(Calendar.HOUR, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        selectInfo.setEndDate(cal.getTime());

        String info;
        // The year of the month's last day is compared with the caller's year to pick a month-only
        // title or a year-and-month title. MONTH is zero-based, hence the +1.
        if (year == cal.get(Calendar.YEAR)) {
            info = context.getString(R.string.month_only_fmt, String.valueOf(cal.get(Calendar.MONTH) + 1));
        } else {
            info = context.getString(R.string.year_month_fmt, String.valueOf(cal.get(Calendar.YEAR)), String.valueOf(cal.get(Calendar.MONTH) + 1));
        }

        selectInfo.setTitle(info);

        return selectInfo;
    }

    /**
     * 格式化时间
     * @return 格式化后的字符串
     */
    public static synchronized String formatFullTime(long time) {
        return fullFormat.format(new Date(time));
    }

    /**
     * 格式化时间
     * @return 格式化后的字符串
     */
    public static synchronized String formatFullTime(Date time) {
        return fullFormat.format(time);
    }

    /**
     * 智能格式化时间, 最短的时间显示格式
     * @param time 要格式化的时间
     * @return 格式化后的字符串
     */
    public static synchronized String formatSmartDate(Context context, long time) {

        // Picks the shortest text for a timestamp: the full date for another year, the time for
        // today, relative words for the two previous days, and MM-dd otherwise.
        String ret = null;
        Calendar calendar = Calendar.getInstance();
        long nowMilliSecond = calendar.getTimeInMillis();

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTimeInMillis(time);

        // A future time is never called yesterday. In the same year it shows the time only on
        // today's month and day, and MM-dd otherwise.
        if (time > nowMilliSecond) {
            if (calendar.get(Calendar.YEAR) != dateCalendar.get(Calendar.YEAR)){
                ret = dayFormat.format(dateCalendar.getTime());
            }else{
                if (calendar.get(Calendar.MONTH)==dateCalendar.get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) == dateCalendar.get(Calendar.DAY_OF_MONTH)) {
                    ret = timeFormat.format(dateCalendar.getTime());
                } else {
                    ret = shortDayFormat.format(dateCalendar.getTime());
                }
            }
        } else {
            // The day-of-year difference is used only after the year check below, so it is never
            // compared across years. For example, 1 means yesterday and 0 means earlier today.
            int dayDifference = calendar.get(Calendar.DAY_OF_YEAR) - dateCalendar.get(Calendar.DAY_OF_YEAR);
            if (calendar.get(Calendar.YEAR) != dateCalendar.get(Calendar.YEAR)) {
                ret = dayFormat.format(dateCalendar.getTime());
            } else if (dayDifference == 2) {
                ret = context.getString(R.string.day_before_yesterday);
            } else if (dayDifference == 1) {
                ret = context.getString(R.string.yesterday);
            } else if (dayDifference == 0) {
                ret = timeFormat.format(dateCalendar.getTime());
            } else {
                ret = shortDayFormat.format(dateCalendar.getTime());
            }
        }
        return ret;
    }

    /**
     * 智能格式化时间, 最短的时间显示格式, 显示日期时同时显示时间
     * @param time 要格式化的时间
     * @return 格式化后的字符串
     */
    public static synchronized String formatSmartDateTime(Context context, long time) {

        // Same branching as formatSmartDate, but each date form also carries the time.
        String ret = null;
        Calendar calendar = Calendar.getInstance();
        long nowMilliSecond = calendar.getTimeInMillis();

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTimeInMillis(time);

        if (time > nowMilliSecond) {
            if (calendar.get(Calendar.YEAR) != dateCalendar.get(Calendar.YEAR)){
                ret = minuteFormat.format(dateCalendar.getTime());
            }else{
                if (calendar.get(Calendar.MONTH)==dateCalendar.get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) == dateCalendar.get(Calendar.DAY_OF_MONTH)) {
                    ret = timeFormat.format(dateCalendar.getTime());
                } else {
                    ret = shortMinuteFormat.format(dateCalendar.getTime());
                }
            }
        } else {
            int dayDifference = calendar.get(Calendar.DAY_OF_YEAR) - dateCalendar.get(Calendar.DAY_OF_YEAR);
            if (calendar.get(Calendar.YEAR) != dateCalendar.get(Calendar.YEAR)) {
                ret = minuteFormat.format(dateCalendar.getTime());
            } else if (dayDifference == 2) {
                // These string resources take the HH:mm text as their argument.
                ret = context.getString(R.string.day_before_yesterday_and_time, timeFormat.format(dateCalendar.getTime()));
            } else if (dayDifference == 1) {
                ret = context.getString(R.string.yesterday_and_time, timeFormat.format(dateCalendar.getTime()));
            } else if (dayDifference == 0) {
                ret = timeFormat.format(dateCalendar.getTime());
            } else {
                ret = shortMinuteFormat.format(dateCalendar.getTime());
            }
        }
        return ret;
    }

    /**
     * 格式化时间
     * @return 格式化后的字符串
     */
    public static synchronized String formatDateMinute(long time) {
		return minuteFormat.format(new Date(time));
	}

    /**
     * 格式化时间
     * @return 格式天字符串
     */
    public static synchronized String formatDate(Date date) {
        return dayFormat.format(date);
    }

    /**
     * 格式化时间
     * @return 格式化短日期字符串
     */
    public static synchronized String formatShortDate(Date date) {
        return shortDayFormat.format(date);
    }

    /**
     * 获得指定日期的起始时间
     * @param d 指定日期
     * @return 起始时间
     */
    public static Date getDayStart(Date d) {
        // Uses HOUR_OF_DAY, the 24-hour field, so the result is local midnight of d's day whatever
        // its AM/PM.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(d.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 获取指定日期的结束时间
     * @param d 指定日期
     * @return 结束时间
     */
    public static Date getDayEnd(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(d.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * 获取指定日期的所在周的起始时间
     * @param d 指定日期
     * @return 周的起始时间
     */
    public static Date getWeekStart(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(d.getTime());
        // When Sunday opens the week, setting MONDAY on a Sunday would jump forward a day.
        // Stepping back one day first keeps a Sunday in the Monday-to-Sunday week it ends.
        if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            calendar.add(Calendar.DATE, -1);
        }
        // Setting DAY_OF_WEEK keeps the calendar week and moves to its Monday.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 获取指定日期的所在周的结束时间
     * @param d 指定日期
     * @return 周的结束时间
     */
    public static Date getWeekEnd(Date d) {
        Calendar calendar = Calendar.getInstance();
        // The current year and week are read before the calendar is set to d, to tell whether a
        // Sunday d lies in the present week.
        int year = calendar.get(Calendar.YEAR);
        int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        calendar.setTimeInMillis(d.getTime());
        if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY) {
            // When Sunday starts the week, a Sunday outside the current week maps to the following
            // Sunday, while one in the current week maps to itself.
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                // 如果当前时间为星期日，如果不是当前周，则往后加七天
                if (calendar.get(Calendar.YEAR) != year || calendar.get(Calendar.WEEK_OF_YEAR) != weekOfYear) {
                    calendar.add(Calendar.DATE, 7);
                }
            } else {
                // For example, a Wednesday (4) moves 7-4+1=4 days to the next Sunday. That Sunday
                // opens its own week, so the set below leaves it in place.
                calendar.add(Calendar.DATE, 7 - calendar.get(Calendar.DAY_OF_WEEK) + 1);
            }
        }
        // When the week starts on Monday, the branch above is skipped and this set alone moves to
        // the Sunday that closes d's week.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
    
    /**
     * Returns null for null. A date in another year gets the yyyy-MM-dd form, and one in the
     * current year the month-day form without a year.
     */
    private static synchronized String formatDateWithYear(Date date) {
    	if (date == null) {
    		return null;
    	}
    	Calendar calendar = Calendar.getInstance();
    	int currentYear = calendar.get(Calendar.YEAR);
    	calendar.setTime(date);
    	if (currentYear != calendar.get(Calendar.YEAR)) {
    		return formatDate(date);
    	} else {
    		return monthDayFormat.format(date);
    	}
    }

    public static synchronized String formatMonthDayWeek(Date d) {
        return monthDayWeekFormat.format(d);
    }

    public static String formatWeekInterval(Context context, Date start, Date end) {
        // 要显示年
        boolean showYear = true;
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        calendar.setTime(start);
        String startText;
        // showYear is true when start was printed as MM-dd. A start in another year goes through
        // formatDateWithYear, which then always yields yyyy-MM-dd.
        if (currentYear == calendar.get(Calendar.YEAR)) {
            startText = formatShortDate(start);
            showYear = true;
        } else {
            startText = formatDateWithYear(start);
            showYear = false;
        }
        calendar.setTime(end);
        String endText;
        // The end drops its year when it falls in the current year or when the start already shows
        // a year. So a start in the current year with an end in the next gives MM-dd followed by
        // yyyy-MM-dd.
        if (currentYear == calendar.get(Calendar.YEAR) || !showYear) {
            endText = formatShortDate(end);
        } else {
            endText = formatDateWithYear(end);
        }

        return context.getString(R.string.week_interval_fmt, startText, endText);
    }

    /**
     * Steps offset days from the parsed base date and titles that day. Today gets MM-dd plus the
     * today label, a day in the caller's year gets month, day and weekday, and any other day also
     * gets its year.
     */
    public static synchronized DateRangeInfo getDayInfo(Context context, String month, int offset, int year){
        DateRangeInfo selectInfo = new DateRangeInfo();

        Date date = parseDate(month);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.add(Calendar.DATE,offset);


        Date now = new Date();
        // Comparing the yyyy-MM-dd strings tests for the same calendar day and ignores the time of
        // day.
        String formatDay = dayFormat.format(cal.getTime());
        String nowDay = dayFormat.format(now);
        String day;
        
        if (formatDay.equals(nowDay)) {
        	day = String.format("%1$s %2$s", shortDayFormat.format(cal.getTime()), context.getString(R.string.sort_item_today));
        } else if (year == cal.get(Calendar.YEAR)){
			day = monthDayWeekFormat.format(cal.getTime());
        } else {
        	day = yearMonthDayWeekFormat.format(cal.getTime());
        }

        selectInfo.setTitle(day);

        // HOUR is the 12-hour field, and AM_PM is AM from the parsed midnight. So 0 keeps
        // midnight, and 23 below resolves to 11 PM under lenient fields, making the range span the
        // whole day.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        selectInfo.setStartDate(cal.getTime());

        cal.set(Calendar.HOUR, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        selectInfo.setEndDate(cal.getTime());

        return selectInfo;
    }
    
    /**
     * Blank input gives null without parsing.
     */
    public static Date parseGmtTime(String time) {
    	if (StringUtils.isBlank(time)) {
    		return null;
    	}
        try {
        	// Each thread creates its parser on first use and reuses it afterward.
        	SimpleDateFormat sdf = threadLocalGmtFormat.get();
        	if (sdf == null) {
        		synchronized (TimeFormatUtil.class) {
        			sdf = threadLocalGmtFormat.get();
        			if (sdf == null) {
		        		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
		                threadLocalGmtFormat.set(sdf);
        			}
            	}
        	}
            return sdf.parse(time);
        } catch (Exception e) {
            Logger.error("TimeFormatUtil", "parseGMTTime error.", e);
            return null;
        }
    }

    public static int getMonthDiff(String start, String end){
        int diff = 0;
        int startMonth,startYear;
        int endMonth,endYear;
        Date startDate,endDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            startDate = sdf.parse(start);
            endDate = sdf.parse(end);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            startMonth = calendar.get(Calendar.MONTH);
            startYear = calendar.get(Calendar.YEAR);

            calendar.setTime(endDate);
            endMonth = calendar.get(Calendar.MONTH);
            endYear = calendar.get(Calendar.YEAR);

            // Only year and month count, and days are ignored. For example, November (10) of one
            // year to February (1) of the next gives 12 + (1-10) = 3, and the last day of a month
            // to the first of the next gives 1.
            diff = (endYear - startYear)*12 + (endMonth - startMonth);
        } catch (ParseException e) {
            Logger.error("TimeFormatUtil", "getMonthDiff error", e);
        }
        return diff;
    }
    
    /**
     * Returns local midnight of the parsed day, or null for a null string or an unparseable one.
     * DateFormat.parse stops after the pattern, so trailing text such as a time part is ignored.
     */
    public static synchronized Date parseDate(String dateStr) {
        Date date = null;
        try {
            date = dateStr != null ? dayFormat.parse(dateStr) : null;
        } catch (ParseException e){
            e.printStackTrace();
        }

        return date;
    }
}
