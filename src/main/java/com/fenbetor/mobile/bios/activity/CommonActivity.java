/*
 * Gives screens a plain Activity base whose three title-bar click hooks do nothing unless a
 * subclass overrides them.
 */
package com.fenbetor.mobile.bios.activity;

import android.app.Activity;
import android.view.View;

/**
 * 各界面的基类，标题栏按钮的处理由子类覆盖。
 */
public class CommonActivity extends Activity {

	protected void onTitleLeftBtn1Click(View v) {
	}

	protected void onTitleRightBtn1Click(View v) {
	}

	protected void onTitleRightBtn2Click(View v) {
	}
}
