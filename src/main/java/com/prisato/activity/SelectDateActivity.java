/*
 * Shows a calendar for picking one day and hands that day back to the activity that opened it.
 * When the user taps a date, the listener builds a result intent with the date as text and a
 * weekday label from getWeekDay(), also stores both in StaticVar, and finishes. Tapping the header
 * closes the screen without setting a result.
 */
package com.prisato.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisato.utils.StaticVar;
import com.galnemex.activity.R;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * 选择日期
 * 
 */
public class SelectDateActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout headLayout;
	private TextView tv_title;
	private CalendarPickerView calendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selecttime);
		calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
		// The selectable range runs from the current moment to the same moment one year later.
		final Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);
		final Calendar lastYear = Calendar.getInstance();
		
		// Single mode keeps at most one day selected, and today starts out selected.
		calendar
				.init(lastYear.getTime(), nextYear.getTime())
				.inMode(CalendarPickerView.SelectionMode.SINGLE)
				.withSelectedDate(new Date());
		tv_title=(TextView)this.findViewById(R.id.tv_title);
		tv_title.setText("选择日期");
		headLayout=(LinearLayout)findViewById(R.id.ll_back_ground);
		// Back closes without calling setResult, so the caller gets no date.
		headLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelectDateActivity.this.finish();
			}
		});
		calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			
			@Override
			public void onDateUnselected(Date date) {
				
			}
			
			@Override
			public void onDateSelected(Date date) {
				// The picker has already updated its selection when this fires, so getDate() and
				// getWeekDay() read the tapped day; the values go both into the result extras and
				// into the static fields.
				Intent i=new Intent();
				Bundle b=new Bundle();
				b.putString("date", getDate());
				b.putString("week", getWeekDay());
				i.putExtras(b);
				StaticVar.date=getDate();
				StaticVar.week=getWeekDay();
				SelectDateActivity.this.setResult(RESULT_OK, i);
				SelectDateActivity.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Builds the same result as the date listener, from whatever day is currently selected.
		Intent i=new Intent();
		Bundle b=new Bundle();
		b.putString("date", getDate());
		b.putString("week", getWeekDay());
		i.putExtras(b);
		StaticVar.date=getDate();
		StaticVar.week=getWeekDay();
		SelectDateActivity.this.setResult(RESULT_OK, i);
		SelectDateActivity.this.finish();
	}
	
	 //选中的日期
	@SuppressLint("SimpleDateFormat")
	public String getDate(){
		// Zero-pads the month and day, so every result has the same "yyyy-MM-dd" length.
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		return df.format(calendar.getSelectedDate());
	}
	
	//返回选中日期是星期几，当天则返回“今天”
	@SuppressLint("SimpleDateFormat")
	public String getWeekDay(){
		Calendar cal=Calendar.getInstance();
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		String now=df.format(cal.getTime());
		String s;
		// Comparing the formatted strings ignores the time of day, so any moment of today gives
		// "今天".
		if(now.equals(getDate())){
			s="今天";
		}else{
			cal.setTime(calendar.getSelectedDate());
			int weekDay=cal.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK counts from Sunday as 1, so a Wednesday gives 4 and the label "周三"; any
			// value outside 1 to 7 gives an empty string.
			switch(weekDay){
				case 1:
					s="周日";
					break;
				case 2:
					s="周一";
					break;
				case 3:
					s="周二";
					break;
				case 4:
					s="周三";
					break;
				case 5:
					s="周四";
					break;
				case 6:
					s="周五";
					break;
				case 7:
					s="周六";
					break;
				default:
					s="";
					break;
			}
		}
		return s;
	}
	
}
