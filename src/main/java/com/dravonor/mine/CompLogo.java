/*
 * Picks a logo drawable for a courier company name by testing whether the name contains each
 * company's key text. The first match wins, and the generic logo is returned when the name is null
 * or nothing matches. Most keys come from string resources read through the stored Context, while
 * EMS is matched as a literal.
 */
package com.dravonor.mine;

import android.content.Context;

import com.dravonor.R;

public class CompLogo {

	/**
	 * Used only to look up the company key strings in getDrawable.
	 */
	private Context	context	= null;

	public CompLogo(Context context) {
		this.context = context;
	}

	/**
	 * 通过快递公司全称获取相应快递公司logo
	 */
	public int getDrawable(String company) {
		// 默认是其它公司logo
		int drawable = R.drawable.express_others;
		// 如果没有该快递则使用默认logo
		
		if (company != null) {
			
			// Branches are tested in this order, so a name containing two keys gets the earlier
			// one's logo; a name holding "EMS" gets the EMS logo before any resource key is
			// checked.
			if (company.contains("EMS")) {
				drawable = R.drawable.express_ems;
			} else if (company.contains(context
					.getString(R.string.express_jd))) {
				drawable = R.drawable.express_jd;
			} else if (company.contains(context
					.getString(R.string.express_qf))) {
				drawable = R.drawable.express_qf;
			} else if (company.contains(context
					.getString(R.string.express_sto))) {
				drawable = R.drawable.express_sto;
			} else if (company.contains(context
					.getString(R.string.express_zto))) {
				drawable = R.drawable.express_zto;
			} else if (company.contains(context
					.getString(R.string.express_sf))) {
				drawable = R.drawable.express_sf;
			} else if (company.contains(context
					.getString(R.string.express_tt))) {
				drawable = R.drawable.express_tt;
			} else if (company.contains(context
					.getString(R.string.express_uc))) {
				drawable = R.drawable.express_uc;
			} else if (company.contains(context
					.getString(R.string.express_yt))) {
				drawable = R.drawable.express_yt;
			}else if (company.contains(context
					.getString(R.string.express_yd))) {
				drawable = R.drawable.express_yd;
			}else if (company.contains(context
					.getString(R.string.express_tm))) {
				drawable = R.drawable.express_tm;
			}else if (company.contains(context
					.getString(R.string.express_ht))) {
				drawable = R.drawable.express_ht;
			}
		} 
		return drawable;
	}
}
