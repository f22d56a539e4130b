/*
 * Runs the app's main screen: a two-page ViewPager holding FragmentHome and FragmentMine, with a
 * bottom tab bar and a title bar whose widgets change with the selected page. On create it
 * registers a broadcast receiver for push messages, starts push and sets the push alias from the
 * stored account. It also fetches update info on a background thread, which posts MSG_RENEW to the
 * static handler so the handler can compare versions and offer a download. The activity, the
 * static handler and callers of setMesVisible share static fields: instance, isExit, update,
 * versionName and mEnvelope. Title taps and onResume keep isOrderRev in step with FragmentHome.
 */
package com.dravonor.activity.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dravonor.R;
import com.dravonor.frament.FragmentHome;
import com.dravonor.frament.FragmentMine;
import com.dravonor.http.HttpConnection;
import com.dravonor.jpush.JpushUtil;
import com.dravonor.mine.MySolution;
import com.dravonor.mine.UpdataInfo;

import java.util.ArrayList;
import java.util.Set;

public class MainActivity extends FragmentActivity {
	private static final int PICK_SCHOOL = 1;
	/**
	 * Set by the first back press and cleared by MESSAGE_QUIT 2000 ms later; a back press while it
	 * is true ends the process.
	 */
	static boolean isExit = false;
	/**
	 * Set in onCreate; the static handler and the dialogs use it as their Context, so it must be
	 * set before MSG_RENEW can be handled.
	 */
	static MainActivity instance;
	private ImageView[] mTabImage;
	private TextView[] mTabText;
	private View[] mTabLayout;
	private ViewPager mViewPager = null;
	private ArrayList<Fragment> fragmentList;
	private Fragment[] mFragment;
	/**
	 * Static so setMesVisible can reach it without an activity reference; it is only usable after
	 * initView has assigned it.
	 */
	private static View mEnvelope;
	private TextView[] mTitleText;
	private LinearLayout[] lyTitle;
	private TextView mLoginOut;
	private TextView mSchool;
	private ImageView mArrow;
	// 首页标题当前是否选中左侧
	private static boolean isOrderRev = true;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isForeground = false;

	/**
	 * The only action MessageReceiver's filter is registered for; the receiver reads the
	 * KEY_MESSAGE and KEY_EXTRAS extras from the intent.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.dravonor.jpush.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	private MessageReceiver mMessageReceiver;

	/**
	 * Installed package's version name, compared against the fetched UpdataInfo version in the
	 * handler.
	 */
	public static String versionName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		// Must be set before the update thread below starts, because the handler compares against
		// it.
		versionName = getPackageInfo(instance).versionName;

		initView();
		// Paired with unregisterReceiver in onDestroy.
		registerMessageReceiver(); // used for receive msg
		JPushInterface.init(getApplicationContext());
		JPushInterface.resumePush(getApplicationContext());// 停止推送后 需要重新启动

		// Uses a fixed default alias when MySolution.account is null; mAliasCallback only logs the
		// outcome.
		String phone = "dravonor";
		if (MySolution.account != null)
			phone = MySolution.account;
		JPushInterface.setAliasAndTags(getApplicationContext(), phone, null,
				mAliasCallback);

		// The network call runs off the UI thread; the result goes into static update, and the
		// dialog work is posted back through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				update = new HttpConnection().renew();
				mHandler.sendEmptyMessage(MSG_RENEW);
			}
		}).start();

		// 访问配置文件
		SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Records under "isFirstIn" in the "data" preferences that the app has been opened.
		editor.putBoolean("isFirstIn", false);
		editor.commit();
	}

	private void initView() {
		mFragment = new Fragment[3];
		mFragment[0] = new FragmentHome();
		mFragment[1] = new FragmentMine();
		// Pager order: position 0 is the home fragment and position 1 is the mine fragment,
		// matching the indices changeTab takes.
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(mFragment[0]);
		fragmentList.add(mFragment[1]);

		mEnvelope = findViewById(R.id.envelope);
		mEnvelope.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						MessageActivity.class);
				startActivity(intent);
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.vpager2);
		// The adapter reads fragmentList, so the list has to be filled before this line.
		mViewPager.setAdapter(new MyViewPagerAdapter(
				getSupportFragmentManager()));
		mViewPager.setCurrentItem(0);
		// Swiping calls changeTab through this listener, so the tab bar follows the page.
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		mLoginOut = (TextView) findViewById(R.id.login_out);
		mLoginOut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout is offered only while a token is held; otherwise the tap does nothing.
				if (HttpConnection.token != null) {
					outAlert();
				}
			}
		});
		mSchool = (TextView) findViewById(R.id.home_title_school);
		mSchool.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("type", PickSchool.LIST_SCHOOL);// 校园					
				intent.putExtras(bundle);
				intent.setClass(MainActivity.this, PickSchool.class);
				// The chosen school comes back in onActivityResult under request code PICK_SCHOOL.
				MainActivity.this.startActivityForResult(intent, PICK_SCHOOL);
			}
		});
		mArrow = (ImageView) findViewById(R.id.home_arrow_down);

		// 底部按钮的图标
		mTabImage = new ImageView[2];
		mTabImage[0] = (ImageView) findViewById(R.id.tab_image1);
		mTabImage[1] = (ImageView) findViewById(R.id.tab_image3);

		// 底部按钮的文字
		mTabText = new TextView[2];
		mTabText[0] = (TextView) findViewById(R.id.tab1);
		mTabText[1] = (TextView) findViewById(R.id.tab3);

		// 顶部标题的文字
		mTitleText = new TextView[3];
		mTitleText[0] = (TextView) findViewById(R.id.home_title_text1);
		mTitleText[1] = (TextView) findViewById(R.id.home_title_text2);
		mTitleText[2] = (TextView) findViewById(R.id.home_title_mine);

		// 头部高亮区域
		lyTitle = new LinearLayout[2];
		lyTitle[0] = (LinearLayout) findViewById(R.id.home_title_li1);
		lyTitle[1] = (LinearLayout) findViewById(R.id.home_title_li2);
		// Highlights the left half, and calls FragmentHome.adapterChange only when the selection
		// actually flips, so repeated taps on the same half don't call it again.
		lyTitle[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTitleSelect(true);
				if (!isOrderRev) {
					isOrderRev = true;
					FragmentHome.adapterChange(isOrderRev);
				}
			}
		});
		lyTitle[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTitleSelect(false);
				if (isOrderRev) {
					isOrderRev = false;
					FragmentHome.adapterChange(isOrderRev);
				}
			}
		});

		// 底部功能列表
		mTabLayout = new View[3];
		mTabLayout[0] = findViewById(R.id.lay1);
		mTabLayout[1] = findViewById(R.id.lay2);
		mTabLayout[2] = findViewById(R.id.lay3);

		// 首页
		mTabLayout[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTab(0);
				mViewPager.setCurrentItem(0);
			}
		});
		
		// 中间按钮，打开 MidTab
		mTabLayout[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MidTab.class);
				startActivity(intent);
			}
		});
		
		//我的
		mTabLayout[2].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTab(1);
				mViewPager.setCurrentItem(1);
			}
		});
		
		// Sets the bars for page 0, matching setCurrentItem(0) above.
		changeTab(0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PickSchool signals a chosen school with PickSchool.PICK_RESULT, not RESULT_OK; any other
		// result leaves the title as it is.
		if (requestCode == PICK_SCHOOL && resultCode == PickSchool.PICK_RESULT) {
			String school = data.getStringExtra("school");
			setSchool(school);
		}
	}

	private void setSchool(String school) {
		if (school != null) {
			// A name longer than four characters is cut to its first four, so a six-character name
			// shows only its first four; null leaves the title unchanged.
			if (school.length() > 4)
				school = school.substring(0, 4);
			mSchool.setText(school);
		}
	}

	@Override
	public void onBackPressed()// 用户按返回键时调用此方法
	{
		// Two-press exit: the first press shows a toast and schedules MESSAGE_QUIT after 2000 ms
		// to reset isExit. A second press within that window calls System.exit(0).
		if (!isExit) {
			isExit = true;
			Toast.makeText(this.getApplicationContext(),
					getString(R.string.quit_text), Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(MESSAGE_QUIT, 2000);
		} else {
			System.exit(0);
		}
	}

	private static final int MESSAGE_QUIT = 0;
	/**
	 * Static so both the update thread and onBackPressed can post to it; it reaches the activity
	 * only through instance.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_QUIT:
				isExit = false;
				break;
			case MSG_RENEW:
				// Shown only when update info was fetched and its version string differs from
				// versionName in any way, whether older or newer.
				if (update != null
						&& !update.getVersion().equals(versionName)) {
					updateAlert();
				}
				break;
			}
		}

		// Confirm opens the update URI with ACTION_VIEW and then ends the process; cancel only
		// closes the dialog.
		private void updateAlert() {
			AlertDialog.Builder builder = new AlertDialog.Builder(instance);
			builder.setMessage(update.getMessage());
			builder.setTitle(instance.getString(R.string.add_warn));
			builder.setPositiveButton(instance.getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// 浏览器下载
							Uri uri = Uri.parse(update.getUri());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							instance.startActivity(intent);
							System.exit(0);
						}
					});
			builder.setNegativeButton(instance.getString(R.string.cancel), null);
			builder.create().show();
		}
	};

	/**
	 * Confirm clears the in-memory token and blanks the stored user fields in "data", then tells
	 * both fragments to reset; cancel leaves the session as it is.
	 */
	private void outAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setMessage(instance.getString(R.string.msg_loginout));
		builder.setTitle(instance.getString(R.string.add_warn));
		builder.setPositiveButton(instance.getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						HttpConnection.token = null;
						// 全局变量
						SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("userid", "");
						editor.putString("token", "");
						editor.putString("name", "");
						editor.putString("coupon", "");
						editor.putString("school", "");
						editor.putString("dormity", "");
						editor.commit();
						FragmentMine.loginOut();
						FragmentHome.clear();
					}
				});
		builder.setNegativeButton(instance.getString(R.string.cancel), null);
		builder.create().show();
	}

	/**
	 * Swaps the envelope icon to show whether there are messages; requires initView to have run.
	 */
	public static void setMesVisible(boolean hasMessage) {
		if (hasMessage) {
			mEnvelope.setBackgroundResource(R.drawable.envelope_msg);
		} else {
			mEnvelope.setBackgroundResource(R.drawable.envelope);
		}
	}

	/**
	 * Returns null if the lookup throws, after printing the stack trace.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private class MyViewPagerAdapter extends FragmentPagerAdapter {
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			// Position indexes fragmentList directly, so it must stay below getCount.
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}
	}

	private class MyOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int index) {
			changeTab(index);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * True gives the left half the full background and white text and the right half the empty
	 * background and grey 0xff4a4a4a text; false mirrors this.
	 */
	private void setTitleSelect(boolean flag) {
		if (flag) {
			lyTitle[0].setBackgroundResource(R.drawable.home_title_left_full);
			mTitleText[0].setTextColor(Color.WHITE);
			lyTitle[1].setBackgroundResource(R.drawable.home_title_right_empty);
			mTitleText[1].setTextColor(0xff4a4a4a);
		} else {
			lyTitle[0].setBackgroundResource(R.drawable.home_title_left_empty);
			mTitleText[0].setTextColor(0xff4a4a4a);
			lyTitle[1].setBackgroundResource(R.drawable.home_title_right_full);
			mTitleText[1].setTextColor(Color.WHITE);
		}
	}

	// 切换底部Tab和标题栏的显示
	private void changeTab(int iFragment) {
		// Case 0 shows the home title widgets (school, arrow, both title halves, envelope) and
		// hides the mine title and logout; case 1 does the reverse. Any other index changes
		// nothing.
		switch (iFragment) {
		case 0:
			mTabText[0].setTextColor(getResources().getColor(
					R.color.tab_text_light));
			mTabText[1].setTextColor(getResources().getColor(
					R.color.tab_text_dark));
			mTabImage[0].setBackgroundResource(R.drawable.tab_home_light);
			mTabImage[1].setBackgroundResource(R.drawable.user_identity_dark);
			mSchool.setVisibility(View.VISIBLE);
			mArrow.setVisibility(View.VISIBLE);
			lyTitle[0].setVisibility(View.VISIBLE);
			lyTitle[1].setVisibility(View.VISIBLE);
			mTitleText[0].setVisibility(View.VISIBLE);
			mTitleText[1].setVisibility(View.VISIBLE);
			mTitleText[2].setVisibility(View.INVISIBLE);
			mEnvelope.setVisibility(View.VISIBLE);
			mLoginOut.setVisibility(View.INVISIBLE);
			break;
		case 1:
			mTabText[0].setTextColor(getResources().getColor(
					R.color.tab_text_dark));
			mTabText[1].setTextColor(getResources().getColor(
					R.color.tab_text_light));
			mTabImage[0].setBackgroundResource(R.drawable.tab_home_dark);
			mTabImage[1].setBackgroundResource(R.drawable.user_identity_light);
			mSchool.setVisibility(View.INVISIBLE);
			mArrow.setVisibility(View.INVISIBLE);
			lyTitle[0].setVisibility(View.INVISIBLE);
			lyTitle[1].setVisibility(View.INVISIBLE);
			mTitleText[0].setVisibility(View.INVISIBLE);
			mTitleText[1].setVisibility(View.INVISIBLE);
			mTitleText[2].setVisibility(View.VISIBLE);
			mEnvelope.setVisibility(View.INVISIBLE);
			mLoginOut.setVisibility(View.VISIBLE);
			break;
		default:

		}
	}

	/***************** jpush start ***********************/
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		// After returning to this screen, the title halves and isOrderRev are taken from
		// FragmentHome.flag, and the school title is refreshed from MySolution.school.
		setTitleSelect(FragmentHome.flag);
		isOrderRev = FragmentHome.flag;
		setSchool(MySolution.school);

		isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		isForeground = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with resumePush in onCreate.
		JPushInterface.stopPush(getApplicationContext());
		unregisterReceiver(mMessageReceiver);
	}

	private static final int MSG_RENEW = 2;
	static UpdataInfo update = null;

	/**
	 * Only logs: code 0 is success, 6002 is a timeout logged at info level, and any other code is
	 * logged as an error; nothing is retried.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i("mAliasCallback", logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i("mAliasCallback", logs);
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e("mAliasCallback", logs);
			}
		}

	};

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action is ignored; for the push action the user sees only the generic
			// new_message toast.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String message = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + message + "\n");
				if (!JpushUtil.isEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
				}
				Toast.makeText(getApplicationContext(),
						R.string.new_message, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

}
