/*
 * Shows a panel on the right side with check boxes for choosing one query tag, starting from
 * StaticVar.queryTag. The boxes act as a single choice. Only 确定 hands the choice back, as a
 * RESULT_OK result under the key "date_tag"; 取消 closes without setting a result.
 */
package com.prisato.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.prisato.utils.StaticVar;
import com.galnemex.activity.R;

public class QuerySelectActivity extends BaseActivity implements 
		 OnCheckedChangeListener, OnClickListener {
	private LinearLayout layout;
	private String tag = StaticVar.queryTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_select);
		// 获得窗体的尺寸
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		// 设置窗体的大小
		LayoutParams p = getWindow().getAttributes();
		// The window takes the full display height and 70% of its width; with dimAmount at 0, the
		// screen behind it is not dimmed.
		p.height = (int) (d.getHeight() * 1.0);
		p.width = (int) (d.getWidth() * 0.7);
		p.alpha = 1.0f;
		// 设置窗体之外的背景完全透明
		p.dimAmount = 0.0f;
		getWindow().setAttributes(p);
		// 设置窗体的位置（右）
		getWindow().setGravity(Gravity.RIGHT);
		layout=(LinearLayout) findViewById(R.id.query_select_layout);
		InitData();
	}
	
	public void InitData()
	{
		int n=layout.getChildCount();
		for(int i=0;i<n;i++)
		{
			View v=layout.getChildAt(i);
			if(v instanceof CheckBox)
			{
				CheckBox c=(CheckBox)v;
				// The saved tag is checked before the listener is attached, so restoring it does
				// not run onCheckedChanged.
				if(c.getText().equals(StaticVar.queryTag))
				{
					c.setChecked(true);
				}
				c.setOnCheckedChangeListener(this);
			}
			if(v instanceof LinearLayout)
			{
				// Only buttons inside ll_sx_button get the click listener, and onClick tells them
				// apart by their text.
				if(v.getId()==R.id.ll_sx_button)
				{
					LinearLayout l=(LinearLayout)v;
					for(int j=0;j<l.getChildCount();j++)
					{
						View v2=l.getChildAt(j);
						if(v2 instanceof Button)
						{
							((Button)v2).setOnClickListener(this);
						}
					}
				}
			}
		}
	}
	
	public void UnChecked()
	{
		int n=layout.getChildCount();
		for(int i=0;i<n;i++)
		{
			View v=layout.getChildAt(i);
			if(v instanceof CheckBox)
			{
				((CheckBox)v).setChecked(false);
			}
		}
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)
		{
			// Unchecking all boxes also fires this listener with false, which is ignored; the
			// tapped box is then checked again, so it stays the only checked one.
			UnChecked();
			CheckBox c=(CheckBox)buttonView;
			c.setChecked(true);
			// Kept here until "确定", so "取消" leaves the earlier tag in place.
			tag=c.getText().toString();
		}

	}

	@Override
	public void onClick(View v) {
		if(v instanceof Button)
		{
			String btn=((Button)v).getText().toString();
			// Buttons are matched by label, so a button whose text is neither 确定 nor 取消 does
			// nothing.
			if(btn.equals("确定"))
			{
				Intent i = new Intent();
				Bundle b=new Bundle();
				b.putString("date_tag",tag);
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();
				overridePendingTransition(R.anim.left_in,R.anim.left_out);
			}
			else if(btn.equals("取消"))
			{
				finish();
				overridePendingTransition(R.anim.left_in,R.anim.left_out);
			}
		}
		
	}

}
