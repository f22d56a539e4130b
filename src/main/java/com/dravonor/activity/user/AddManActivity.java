/*
 * Collects a new receiver's name, phone, province, city, district and street, sends them to the
 * server, and returns the saved contact to the caller. The three spinners form a cascade: the
 * province index picks a city list from CITIES, and the province and city indexes together pick a
 * district list from DISTRICTS. Submitting checks the text fields, runs the HTTP call on a worker
 * thread and posts the response to mHandler. On success the handler builds the result Intent and
 * finishes. isEnable stays false from submit until that response arrives, so a second tap during
 * the call sends nothing.
 */
package com.dravonor.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravonor.R;
import com.dravonor.http.HttpConnection;
import com.dravonor.http.HttpResult;
import com.dravonor.mine.MySolution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加收件人：姓名、电话、省市区和街道，成功后以结果码4返回新联系人
 */
public class AddManActivity extends Activity {
	/**
	 * Passed to setResult on success, so the caller can tell an added contact apart from a plain
	 * Back, which gives RESULT_CANCELED.
	 */
	public static final int RESULT_CODE = 4;

	// 各省的城市列表，与province_item的顺序一致
	private static final int[] CITIES = {
			R.array.beijin_province_item, R.array.tianjin_province_item, R.array.heibei_province_item,
			R.array.shanxi1_province_item, R.array.neimenggu_province_item, R.array.liaoning_province_item,
			R.array.jilin_province_item, R.array.heilongjiang_province_item, R.array.shanghai_province_item,
			R.array.jiangsu_province_item, R.array.zhejiang_province_item, R.array.anhui_province_item,
			R.array.fujian_province_item, R.array.jiangxi_province_item, R.array.shandong_province_item,
			R.array.henan_province_item, R.array.hubei_province_item, R.array.hunan_province_item,
			R.array.guangdong_province_item, R.array.guangxi_province_item, R.array.hainan_province_item,
			R.array.chongqing_province_item, R.array.sichuan_province_item, R.array.guizhou_province_item,
			R.array.yunnan_province_item, R.array.xizang_province_item, R.array.shanxi2_province_item,
			R.array.gansu_province_item, R.array.qinghai_province_item, R.array.linxia_province_item,
			R.array.xinjiang_province_item, R.array.hongkong_province_item, R.array.aomen_province_item,
			R.array.taiwan_province_item,
	};
	// 各城市的区县列表
	private static final int[][] DISTRICTS = {
			{ R.array.beijin_city_item },
			{ R.array.tianjin_city_item },
			{ R.array.shijiazhuang_city_item, R.array.tangshan_city_item,
					R.array.qinghuangdao_city_item, R.array.handan_city_item,
					R.array.xingtai_city_item, R.array.baoding_city_item,
					R.array.zhangjiakou_city_item, R.array.chengde_city_item,
					R.array.cangzhou_city_item, R.array.langfang_city_item,
					R.array.hengshui_city_item },
			{ R.array.taiyuan_city_item, R.array.datong_city_item,
					R.array.yangquan_city_item, R.array.changzhi_city_item,
					R.array.jincheng_city_item, R.array.shuozhou_city_item,
					R.array.jinzhong_city_item, R.array.yuncheng_city_item,
					R.array.xinzhou_city_item, R.array.linfen_city_item, R.array.lvliang_city_item },
			{ R.array.huhehaote_city_item, R.array.baotou_city_item, R.array.wuhai_city_item,
					R.array.chifeng_city_item, R.array.tongliao_city_item,
					R.array.eerduosi_city_item, R.array.hulunbeier_city_item,
					R.array.bayannaoer_city_item, R.array.wulanchabu_city_item,
					R.array.xinganmeng_city_item, R.array.xilinguolemeng_city_item,
					R.array.alashanmeng_city_item },
			{ R.array.shenyang_city_item, R.array.dalian_city_item, R.array.anshan_city_item,
					R.array.wushun_city_item, R.array.benxi_city_item, R.array.dandong_city_item,
					R.array.liaoning_jinzhou_city_item, R.array.yingkou_city_item,
					R.array.fuxin_city_item, R.array.liaoyang_city_item, R.array.panjin_city_item,
					R.array.tieling_city_item, R.array.zhaoyang_city_item, R.array.huludao_city_item },
			{ R.array.changchun_city_item, R.array.jilin_city_item, R.array.siping_city_item,
					R.array.liaoyuan_city_item, R.array.tonghua_city_item,
					R.array.baishan_city_item, R.array.songyuan_city_item,
					R.array.baicheng_city_item, R.array.yanbian_city_item },
			{ R.array.haerbing_city_item, R.array.qiqihaer_city_item, R.array.jixi_city_item,
					R.array.hegang_city_item, R.array.shuangyashan_city_item,
					R.array.daqing_city_item, R.array.heilongjiang_yichun_city_item,
					R.array.jiamusi_city_item, R.array.qitaihe_city_item,
					R.array.mudanjiang_city_item, R.array.heihe_city_item,
					R.array.suihua_city_item, R.array.daxinganling_city_item },
			{ R.array.shanghai_city_item },
			{ R.array.nanjing_city_item, R.array.wuxi_city_item, R.array.xuzhou_city_item,
					R.array.changzhou_city_item, R.array.nanjing_suzhou_city_item,
					R.array.nantong_city_item, R.array.lianyungang_city_item,
					R.array.huaian_city_item, R.array.yancheng_city_item,
					R.array.yangzhou_city_item, R.array.zhenjiang_city_item,
					R.array.jiangsu_taizhou_city_item, R.array.suqian_city_item },
			{ R.array.hangzhou_city_item, R.array.ningbo_city_item,
					R.array.wenzhou_city_item, R.array.jiaxing_city_item, R.array.huzhou_city_item,
					R.array.shaoxing_city_item, R.array.jinhua_city_item, R.array.quzhou_city_item,
					R.array.zhoushan_city_item, R.array.zejiang_taizhou_city_item,
					R.array.lishui_city_item },
			{ R.array.hefei_city_item, R.array.wuhu_city_item, R.array.bengbu_city_item,
					R.array.huainan_city_item, R.array.maanshan_city_item,
					R.array.huaibei_city_item, R.array.tongling_city_item,
					R.array.anqing_city_item, R.array.huangshan_city_item,
					R.array.chuzhou_city_item, R.array.fuyang_city_item,
					R.array.anhui_suzhou_city_item, R.array.chaohu_city_item,
					R.array.luan_city_item, R.array.haozhou_city_item, R.array.chizhou_city_item,
					R.array.xuancheng_city_item },
			{ R.array.fuzhou_city_item, R.array.xiamen_city_item, R.array.putian_city_item,
					R.array.sanming_city_item, R.array.quanzhou_city_item,
					R.array.zhangzhou_city_item, R.array.nanp_city_item, R.array.longyan_city_item,
					R.array.ningde_city_item },
			{ R.array.nanchang_city_item, R.array.jingdezhen_city_item,
					R.array.pingxiang_city_item, R.array.jiujiang_city_item,
					R.array.xinyu_city_item, R.array.yingtan_city_item, R.array.ganzhou_city_item,
					R.array.jian_city_item, R.array.jiangxi_yichun_city_item,
					R.array.jiangxi_wuzhou_city_item, R.array.shangrao_city_item },
			{ R.array.jinan_city_item, R.array.qingdao_city_item, R.array.zaobo_city_item,
					R.array.zaozhuang_city_item, R.array.dongying_city_item,
					R.array.yantai_city_item, R.array.weifang_city_item, R.array.jining_city_item,
					R.array.taian_city_item, R.array.weihai_city_item, R.array.rizhao_city_item,
					R.array.laiwu_city_item, R.array.linxi_city_item, R.array.dezhou_city_item,
					R.array.liaocheng_city_item, R.array.shandong_bingzhou_city_item,
					R.array.heze_city_item },
			{ R.array.zhenshou_city_item, R.array.kaifang_city_item,
					R.array.luoyang_city_item, R.array.kaipingshan_city_item,
					R.array.anyang_city_item, R.array.hebi_city_item, R.array.xinxiang_city_item,
					R.array.jiaozuo_city_item, R.array.buyang_city_item, R.array.xuchang_city_item,
					R.array.leihe_city_item, R.array.sanmenxia_city_item,
					R.array.nanyang_city_item, R.array.shangqiu_city_item,
					R.array.xinyang_city_item, R.array.zhoukou_city_item,
					R.array.zhumadian_city_item },
			{ R.array.wuhan_city_item, R.array.huangshi_city_item, R.array.shiyan_city_item,
					R.array.yichang_city_item, R.array.xiangpan_city_item,
					R.array.erzhou_city_item, R.array.jinmen_city_item, R.array.xiaogan_city_item,
					R.array.hubei_jinzhou_city_item, R.array.huanggang_city_item,
					R.array.xianning_city_item, R.array.suizhou_city_item, R.array.enshi_city_item,
					R.array.shenglongjia_city_item },
			{ R.array.changsha_city_item, R.array.zhuzhou_city_item,
					R.array.xiangtan_city_item, R.array.hengyang_city_item,
					R.array.shaoyang_city_item, R.array.yueyang_city_item,
					R.array.changde_city_item, R.array.zhangjiajie_city_item,
					R.array.yiyang_city_item, R.array.hunan_bingzhou_city_item,
					R.array.yongzhou_city_item, R.array.huaihua_city_item, R.array.loudi_city_item,
					R.array.xiangxi_city_item },
			{ R.array.guangzhou_city_item, R.array.shaoguan_city_item,
					R.array.shenzhen_city_item, R.array.zhuhai_city_item,
					R.array.shantou_city_item, R.array.foshan_city_item,
					R.array.jiangmen_city_item, R.array.zhangjiang_city_item,
					R.array.maoming_city_item, R.array.zhaoqing_city_item,
					R.array.huizhou_city_item, R.array.meizhou_city_item,
					R.array.shanwei_city_item, R.array.heyuan_city_item,
					R.array.yangjiang_city_item, R.array.qingyuan_city_item,
					R.array.dongguan_city_item, R.array.zhongshan_city_item,
					R.array.chaozhou_city_item, R.array.jiyang_city_item, R.array.yunfu_city_item },
			{ R.array.nanning_city_item, R.array.liuzhou_city_item, R.array.guilin_city_item,
					R.array.guangxi_wuzhou_city_item, R.array.beihai_city_item,
					R.array.fangchenggang_city_item, R.array.qinzhou_city_item,
					R.array.guigang_city_item, R.array.yuelin_city_item, R.array.baise_city_item,
					R.array.hezhou_city_item, R.array.hechi_city_item, R.array.laibing_city_item,
					R.array.chuangzuo_city_item },
			{ R.array.haikou_city_item, R.array.sanya_city_item },
			{ R.array.chongqing_city_item },
			{ R.array.chengdu_city_item, R.array.zigong_city_item,
					R.array.panzhihua_city_item, R.array.luzhou_city_item,
					R.array.deyang_city_item, R.array.mianyang_city_item,
					R.array.guangyuan_city_item, R.array.suining_city_item,
					R.array.neijiang_city_item, R.array.leshan_city_item,
					R.array.nanchong_city_item, R.array.meishan_city_item,
					R.array.yibing_city_item, R.array.guangan_city_item, R.array.dazhou_city_item,
					R.array.yaan_city_item, R.array.bazhong_city_item, R.array.ziyang_city_item,
					R.array.abei_city_item, R.array.ganmu_city_item, R.array.liangshan_city_item },
			{ R.array.guiyang_city_item, R.array.lupanshui_city_item,
					R.array.zhunyi_city_item, R.array.anshun_city_item, R.array.tongren_city_item,
					R.array.qingxinan_city_item, R.array.biji_city_item,
					R.array.qingdongnan_city_item, R.array.qingnan_city_item },
			{ R.array.kunming_city_item, R.array.qujing_city_item, R.array.yuexi_city_item,
					R.array.baoshan_city_item, R.array.zhaotong_city_item,
					R.array.lijiang_city_item, R.array.simao_city_item, R.array.lingcang_city_item,
					R.array.chuxiong_city_item, R.array.honghe_city_item,
					R.array.wenshan_city_item, R.array.xishuangbanna_city_item,
					R.array.dali_city_item, R.array.dehuang_city_item, R.array.nujiang_city_item,
					R.array.diqing_city_item },
			{ R.array.lasa_city_item, R.array.changdu_city_item, R.array.shannan_city_item,
					R.array.rgeze_city_item, R.array.naqu_city_item, R.array.ali_city_item,
					R.array.linzhi_city_item },
			{ R.array.xian_city_item, R.array.tongchuan_city_item, R.array.baoji_city_item,
					R.array.xianyang_city_item, R.array.weinan_city_item, R.array.yanan_city_item,
					R.array.hanzhong_city_item, R.array.yulin_city_item, R.array.ankang_city_item,
					R.array.shangluo_city_item },
			{ R.array.lanzhou_city_item, R.array.jiayuguan_city_item,
					R.array.jinchang_city_item, R.array.baiyin_city_item,
					R.array.tianshui_city_item, R.array.wuwei_city_item,
					R.array.zhangyue_city_item, R.array.pingliang_city_item,
					R.array.jiuquan_city_item, R.array.qingyang_city_item,
					R.array.dingxi_city_item, R.array.longnan_city_item, R.array.linxia_city_item,
					R.array.gannan_city_item },
			{ R.array.xining_city_item, R.array.haidong_city_item, R.array.haibai_city_item,
					R.array.huangnan_city_item, R.array.hainan_city_item, R.array.guluo_city_item,
					R.array.yushu_city_item, R.array.haixi_city_item },
			{ R.array.yinchuan_city_item, R.array.shizuishan_city_item,
					R.array.wuzhong_city_item, R.array.guyuan_city_item, R.array.zhongwei_city_item },
			{ R.array.wulumuqi_city_item, R.array.kelamayi_city_item,
					R.array.tulyfan_city_item, R.array.hami_city_item, R.array.changji_city_item,
					R.array.boertala_city_item, R.array.bayinguolen_city_item,
					R.array.akesu_city_item, R.array.kemuleisu_city_item, R.array.geshen_city_item,
					R.array.hetian_city_item, R.array.yili_city_item, R.array.tacheng_city_item,
					R.array.aleitai_city_item, R.array.shihezi_city_item, R.array.alaer_city_item,
					R.array.tumushihe_city_item, R.array.wujiaqu_city_item },
			{ R.array.hongkong_city_item },
			{ R.array.aomen_city_item },
			{ R.array.taiwan_city_item },
	};

	/**
	 * These fields are read again in mHandler after the call. Edits made while the request runs
	 * therefore reach the returned Intent but not the server.
	 */
	private EditText edtName, edtPhone, edtAddress;
	/**
	 * Index 0 is the province, 1 the city and 2 the district; getSelected takes the same index.
	 */
	private Spinner[] spinner = new Spinner[3];
	/**
	 * Guards against duplicate submits. It is cleared on submit and set back in mHandler for any
	 * response, successful or not.
	 */
	private boolean isEnable = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_man);
		setTitle();
		edtName = (EditText) findViewById(R.id.add_edt_name);
		edtPhone = (EditText) findViewById(R.id.add_edt_phone);
		edtAddress = (EditText) findViewById(R.id.add_edt_address);
		spinner[0] = (Spinner) findViewById(R.id.address_spinner_1);
		spinner[1] = (Spinner) findViewById(R.id.address_spinner_2);
		spinner[2] = (Spinner) findViewById(R.id.address_spinner_3);

		// Setting the province adapter selects position 0. Android reports that initial selection
		// to the listener below, which fills the city spinner, and that in turn fills the district
		// spinner, so all three lists load without user action.
		setItems(spinner[0], R.array.province_item);
		// 选择省份后换城市列表，选择城市后换区县列表
		spinner[0].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Example: picking the third province (position 2) loads
				// R.array.heibei_province_item into the city spinner. The new adapter again starts
				// at its first item, which fires the city listener.
				setItems(spinner[1], CITIES[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinner[1].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The row is chosen by the current province and the column by the city, so row i
				// of DISTRICTS needs one entry per item in CITIES[i], in the same order. Example:
				// province 2 and city 0 give DISTRICTS[2][0], the shijiazhuang list. Province 0
				// has a single city, so only column 0 exists in that row.
				setItems(spinner[2],
						DISTRICTS[spinner[0].getSelectedItemPosition()][position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button btn = (Button) findViewById(R.id.btn_add_store);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed values are captured as final, so the worker thread sends exactly what
				// was checked here.
				final String name = edtName.getText().toString().trim();
				final String phone = edtPhone.getText().toString().trim();
				final String address = edtAddress.getText().toString().trim();
				// Checks run in order, empty fields first and then the phone format. Each failure
				// shows a toast and leaves isEnable untouched, so the user can fix the input and
				// tap again.
				if (name.equals("") || phone.equals("") || address.equals("")) {
					Toast.makeText(AddManActivity.this, R.string.add_dialog,
							Toast.LENGTH_SHORT).show();
				} else if (!MySolution.isMobileNO(phone)) {
					Toast.makeText(AddManActivity.this, R.string.number_error,
							Toast.LENGTH_SHORT).show();
				} else if (isEnable) {
					// Cleared on the UI thread before the thread starts, so any later click
					// handled before the response is ignored.
					isEnable = false;
					// Spinner text is read now, on the UI thread; an empty spinner gives "" rather
					// than null.
					final String province = getSelected(0), city = getSelected(1),
							place = getSelected(2);
					new Thread(new Runnable() {
						public void run() {
							// Arguments go in the order phone, name, province, city, district,
							// street.
							String result = new HttpConnection().getResultContactAdd(phone,
									name, province, city, place, address);
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("http", result);
							msg.setData(data);
							// what is left at its default because this handler handles only one
							// kind of reply.
							mHandler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Builds a new adapter from a string-array resource and replaces the spinner's list. The
	 * spinner then starts again at the first item, which also triggers the cascade below it.
	 */
	private void setItems(Spinner view, int array) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		view.setAdapter(adapter);
	}

	private String getSelected(int i) {
		Object item = spinner[i].getSelectedItem();
		// Returns "" when the spinner has no selected item, so neither the request nor the
		// returned address contains "null".
		return item == null ? "" : item.toString();
	}

	/**
	 * Created on the main thread, so replies arrive there. This is the only place that re-enables
	 * submitting.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reset first, so the button works again even when the call failed.
			isEnable = true;
			HttpResult mResult = new HttpResult(AddManActivity.this,
					msg.getData().getString("http"));
			// On failure nothing else happens here, and the screen stays open with the typed data.
			if (mResult.isSuccessful()) {
				Toast.makeText(AddManActivity.this, R.string.add_success,
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				try {
					// The new contact's id comes from the "obj" field. If that field is not valid
					// JSON, the Intent simply has no "id" extra.
					JSONObject obj = new JSONObject(mResult.getResult("obj"));
					intent.putExtra("id", obj.optString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Name and phone are read from the fields again, not taken from the values that
				// were sent.
				intent.putExtra("name", edtName.getText().toString().trim());
				intent.putExtra("phone", edtPhone.getText().toString().trim());
				// 与联系人列表相同：省市区和街道直接相连
				intent.putExtra("address", getSelected(0) + getSelected(1) + getSelected(2)
						+ edtAddress.getText().toString().trim());
				// The address extra has no separators, so selections A, B and C with the street
				// "Road 1" give "ABCRoad 1". setResult must come before finish so that the caller
				// receives it.
				setResult(RESULT_CODE, intent);
				finish();
			}
		}
	};

	/**
	 * Wires the shared title bar: the back arrow closes the screen without a result, and the text
	 * shows the add-contact title.
	 */
	private void setTitle() {
		ImageView imageBack = (ImageView) findViewById(R.id.title_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView textTitle = (TextView) findViewById(R.id.title_text);
		textTitle.setText(getString(R.string.add_man));
	}
}
