package com.wanfeng.kjysblzs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.core.SmsSender;

/** The launcher activity: it starts the game and is the context that the game's code reaches. */
public class Demo extends Activity {
	public static Demo instance;
	public static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		context = this;
		SmsSender.initPurchase();
	}
}
