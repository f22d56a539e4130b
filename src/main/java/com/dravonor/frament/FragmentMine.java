/*
 * Mine tab of the main pager. It shows the name and phone when a token is present, shows the login
 * and register buttons otherwise, and opens the user's other screens from its rows. The layout is
 * built once in onCreate and returned from every onCreateView call, and onResume checks the login
 * state each time the tab comes back. The text views and buttons are static so that loginOut can
 * switch to the logged-out look without a fragment reference; this needs onCreate to have run
 * first.
 */
package com.dravonor.frament;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravonor.R;
import com.dravonor.activity.home.CouponActivity;
import com.dravonor.activity.home.MainActivity;
import com.dravonor.activity.home.MessageActivity;
import com.dravonor.activity.home.OrderFinished;
import com.dravonor.activity.home.SuggestActivity;
import com.dravonor.activity.login.ActivityLogin;
import com.dravonor.activity.login.ActivityRegister;
import com.dravonor.activity.user.ContactList;
import com.dravonor.http.HttpConnection;
import com.dravonor.mine.MySolution;

/**
 * The Mine page: the user's name and phone when logged in, login and register buttons when not,
 * and the rows that open the user's other screens.
 */
public class FragmentMine extends Fragment {
    /**
     * Built once per fragment instance and reused each time the view is recreated.
     */
    private View mMainView;
    private static TextView txtName, txtPhone;
    private static View btnLogin, btnRegister;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inf = getActivity().getLayoutInflater();
        // Inflated against vpager2 with attachToRoot false, so layout params come from the pager
        // while the view stays unattached until onCreateView returns it.
        mMainView = inf.inflate(R.layout.fragment_mine, (ViewGroup) getActivity().findViewById(
                R.id.vpager2), false);

        txtName = (TextView) mMainView.findViewById(R.id.mine_name);
        txtPhone = (TextView) mMainView.findViewById(R.id.mine_phone);
        btnLogin = mMainView.findViewById(R.id.mine_login);
        btnRegister = mMainView.findViewById(R.id.mine_register);
        setOpen(btnLogin, ActivityLogin.class);
        setOpen(btnRegister, ActivityRegister.class);
        setOpen(mMainView.findViewById(R.id.ll_order), OrderFinished.class);
        setOpen(mMainView.findViewById(R.id.ll_message), MessageActivity.class);
        setOpen(mMainView.findViewById(R.id.rl_coupon), CouponActivity.class);
        setOpen(mMainView.findViewById(R.id.rl_suggestion), SuggestActivity.class);
        mMainView.findViewById(R.id.rl_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 管理模式：不返回选中的联系人
                Intent intent = new Intent(getActivity(), ContactList.class);
                intent.putExtra("flag", true);
                startActivity(intent);
            }
        });
        mMainView.findViewById(R.id.rl_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands HttpConnection.homepage as a URI to whichever app handles ACTION_VIEW for
                // it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpConnection.homepage)));
            }
        });
        ((TextView) mMainView.findViewById(R.id.version)).setText(MainActivity.versionName);
    }

    /**
     * Shared helper for rows that open a screen with no extras; the class is captured as final for
     * the listener.
     */
    private void setOpen(View view, final Class<?> cls) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), cls));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null token means logged out. StartActivity assigns it only when a non-empty token was
        // saved.
        if (HttpConnection.token != null) {
            txtName.setText(MySolution.name);
            txtPhone.setText(MySolution.account);
            txtName.setVisibility(View.VISIBLE);
            txtPhone.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
            btnRegister.setVisibility(View.GONE);
        } else {
            loginOut();
        }
    }

    /** 显示未登录状态 */
    public static void loginOut() {
        txtName.setVisibility(View.GONE);
        txtPhone.setVisibility(View.GONE);
        btnLogin.setVisibility(View.VISIBLE);
        btnRegister.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A view can have only one parent. When the pager recreates this page, the old container
        // is emptied before mMainView is returned again.
        ViewGroup viewGroup = (ViewGroup) mMainView.getParent();
        if (viewGroup != null) {
            viewGroup.removeAllViewsInLayout();
        }
        return mMainView;
    }
}
