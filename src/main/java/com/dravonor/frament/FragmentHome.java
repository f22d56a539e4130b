/*
 * Shows the user's received and sent orders in one pull-to-refresh list, toggled by the static
 * flag. setThread starts two background requests whose replies go to the static handler, which
 * parses each with getJson into revList or sendList. Once both replies are in, adapterChange turns
 * the selected list into orderList through getlist, and setChange updates the empty-list
 * placeholder and the adapter. All list and view state is static and shared by every instance. The
 * handler, adapterChange and clear dereference views assigned in onCreate, so onCreate must run
 * before any of them.
 */
package com.dravonor.frament;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dravonor.R;
import com.dravonor.activity.user.OrderRevInfo;
import com.dravonor.activity.user.OrderSendInfo;
import com.dravonor.http.HttpConnection;
import com.dravonor.mine.CompLogo;
import com.dravonor.mine.ItemOrder;
import com.dravonor.mine.MySolution;
import com.dravonor.mine.OrderDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment {
    private View mMainView;
    /**
     * Message codes telling the handler which of the two replies it is receiving.
     */
    private static final int MSG_REV = 0x1;
    private static final int MSG_SEND = 0x2;
    /**
     * Assigned in onCreate and used by the static handler and static methods, which therefore
     * depend on a fragment having been created.
     */
    private static Context context;
    private static PullToRefreshListView mPullListView;
    private static View noneOrder;
    private static MyAdapter myadapter = null;

    /**
     * Parsed orders per direction; orderList is the one the adapter shows, rebuilt from either of
     * these.
     */
    private static List<OrderDetail> revList = new ArrayList<OrderDetail>();
    private static List<OrderDetail> sendList = new ArrayList<OrderDetail>();
    private static List<ItemOrder> orderList = new ArrayList<ItemOrder>();

    /**
     * True shows received orders and false shows sent ones; adapterChange writes it, and the click
     * listener reads it to index the matching list.
     */
    public static boolean flag = true;
    /**
     * Holds the id of the order last tapped, set just before its detail screen opens.
     */
    public static String expressId = null;

    /**
     * Join flags: each is set when its reply is handled, and both are cleared before a new pair of
     * requests.
     */
    private static boolean revFinished = false;
    private static boolean sendFinished = false;
    /**
     * A handler built with no looper argument binds to the looper of the thread that first loads
     * this class, and the view updates run on that thread.
     */
    private static Handler mHandler = new Handler() {
        // refreshes the list once both the received and sent lists have arrived
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                String result;
                JSONObject object;
                String message;
                switch (msg.what) {
                    case MSG_REV:
                        // The flag is set before parsing so that a null or malformed reply still
                        // counts as arrived; otherwise the join would never fire and the refresh
                        // indicator would keep spinning.
                        revFinished = true;
                        result = msg.getData().getString("rev");
                        Log.d("home-rev", result + " ");
                        if (result != null) {
                            object = new JSONObject(result);
                            result = object.getString("result");
                            // "S" replaces revList, and "F" shows the server's message; any other
                            // result leaves the previous list in place.
                            if (result.equals("S")) {
                                revList = getJson(object.getString("array"));
                            } else if (result.equals("F")) {
                                message = object.getString("message");
                                Toast.makeText(context,
                                        message, Toast.LENGTH_SHORT).show();
                                // A failure whose message equals the not-logged-in string also
                                // drops the token and logs the user out.
                                if (message.equals(context.getString(R.string.not_login))) {
                                    HttpConnection.token = null;
                                    FragmentMine.loginOut();
                                }
                            }
                        }
                        break;
                    case MSG_SEND:
                        sendFinished = true;
                        result = msg.getData().getString("send");
                        Log.d("home-send", result + " ");
                        if (result != null) {
                            object = new JSONObject(result);
                            // Only success is handled here; a failed sent-list reply keeps the
                            // earlier sendList without any toast.
                            if (object.getString("result").equals("S")) {
                                sendList = getJson(object.getString("array"));
                            }
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This check sits outside the try, so it also runs after a parse error. For example,
            // if the send reply comes first, only sendFinished is true and nothing happens; when
            // the rev reply follows, both flags are reset, the current tab is redrawn and the
            // spinner stops.
            if (revFinished && sendFinished) {
                revFinished = false;
                sendFinished = false;
                adapterChange(flag);
                mPullListView.onRefreshComplete();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inf = getActivity().getLayoutInflater();
        // Inflated once with vpager2 as the parent for layout parameters but not attached;
        // onCreateView hands back this cached view.
        mMainView = inf.inflate(R.layout.fragment_home, (ViewGroup) getActivity().findViewById(
                R.id.vpager2), false);
        context = getActivity();

        noneOrder = mMainView.findViewById(R.id.none_order);
        mPullListView = (PullToRefreshListView) mMainView.findViewById(R.id.order_list);
        ListView listview = mPullListView.getRefreshableView();
        // The adapter gets the application context, while the handler's toasts use the activity
        // stored in context.
        myadapter = new MyAdapter(getActivity().getApplicationContext());
        listview.setAdapter(myadapter);

        // item click事件
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The refreshable list puts a header row before the orders, so the clicked
                // position is one higher than the index in revList or sendList.
                position = position - 1;
                if (flag) {
                    Intent intent = new Intent(getActivity(),
                            OrderRevInfo.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("order", revList.get(position));
                    expressId = revList.get(position).getOrderId();
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(
                            getActivity(),
                            OrderSendInfo.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("order", sendList.get(position));
                    expressId = sendList.get(position).getOrderId();
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The time of this pull, abbreviated with date and time, becomes the "last
                // updated" label shown on the next pull.
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                setThread();
            }
        });
        // Without a token nothing is fetched at creation, and the list stays empty until setThread
        // runs.
        if (HttpConnection.token != null) {
            setThread();
        }

    }

    /**
     * Starts two independent requests, one per list; their replies may arrive in either order and
     * are joined by the finished flags in the handler, which each new pair starts cleared.
     */
    public static void setThread() {
        revFinished = false;
        sendFinished = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each thread uses its own connection, and the result may be null; the handler
                // skips parsing in that case.
                String result = new HttpConnection().getResultRevList();
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("rev", result);
                message.setData(bundle);
                message.what = MSG_REV;
                mHandler.sendMessage(message);
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = new HttpConnection().getResultSendList();
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("send", result);
                message.setData(bundle);
                message.what = MSG_SEND;
                mHandler.sendMessage(message);
            }
        }).start();

    }

    /**
     * Builds one OrderDetail per array element, taking the user fields from HttpConnection.userid
     * and MySolution rather than from the reply. A bad array gives an empty list, and an error
     * partway through returns the orders parsed so far.
     */
    private static ArrayList<OrderDetail> getJson(String result) {
        ArrayList<OrderDetail> mylist = new ArrayList<OrderDetail>();
        try {
            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    OrderDetail order = new OrderDetail();
                    order.setUserid(HttpConnection.userid);
                    // company
                    String company = obj.optString("express_company");
                    if (company == null || company.equals("")) {
                        String sendCompany = obj.optString("send_express_company");
                        if (sendCompany == null || sendCompany.equals("")) {
                            company= "Unkown";
                        }else{
                            company = sendCompany;
                        }
                    }
                    order.setCompany(company);
                    // person
                    order.setName(MySolution.name);
                    order.setSchool(MySolution.school);
                    order.setDormity(MySolution.dormity);
                    order.setOrderId(obj.optString("id"));
                    // The receive time uses the same fallback: express_time_bond, then
                    // send_time_period, then "Unkown".
                    String time = obj.optString("express_time_bond");
                    if (time == null || time.isEmpty()) {
                        String sendTime = obj.optString("send_time_period");
                        if (sendTime == null || sendTime.equals("")) {
                            time="Unkown";
                        }else{
                            time = sendTime;
                        }
                    }
                    order.setTimeRev(time);
                    order.setTimeOrder(obj.optString("naddtime"));
                    mylist.add(order);
                }
                return mylist;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mylist;
    }

    /**
     * Converts each order to its row item in the same order, so adapter positions line up with
     * revList or sendList indexes.
     */
    private static List<ItemOrder> getlist(List<OrderDetail> orgList) {
        List<ItemOrder> orderList = new ArrayList<ItemOrder>();
        for (OrderDetail order : orgList) {
            orderList.add(order.getItem());
        }
        return orderList;
    }

    /**
     * Stores isRev into flag, keeping the click listener's choice of list consistent with what is
     * displayed.
     */
    public static void adapterChange(boolean isRev) {
        if (isRev) {
            orderList = getlist(revList);
        } else {
            orderList = getlist(sendList);
        }
        flag = isRev;
        setChange();
    }

    /**
     * INVISIBLE hides the placeholder but keeps its space in the layout.
     */
    private static void setChange() {
        if (orderList.isEmpty()) {
            noneOrder.setVisibility(View.VISIBLE);
        } else {
            noneOrder.setVisibility(View.INVISIBLE);
        }
        myadapter.notifyDataSetChanged();
    }

    /**
     * Swaps in fresh empty lists instead of emptying the old ones and leaves flag unchanged, so
     * the next fetch still fills the same tab.
     */
    public static void clear() {
        orderList = new ArrayList<ItemOrder>();
        revList = new ArrayList<OrderDetail>();
        sendList = new ArrayList<OrderDetail>();
        setChange();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // 缓存的mMainView
        ViewGroup viewGroup = (ViewGroup) mMainView.getParent();
        // 判断mMainView是否已经被加载过了，如果已经被加载过，就得先将其移除
        if (viewGroup != null) {
            viewGroup.removeAllViewsInLayout();
        }
        return mMainView;
    }

    /**
     * Reads the static orderList directly, so replacing orderList and calling notifyDataSetChanged
     * is enough to refresh the rows.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private CompLogo logo = null;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            logo = new CompLogo(context);
        }

        @Override
        public int getCount() {
            return orderList.size();
        }

        @Override
        public Object getItem(int position) {
            return orderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled; only a new row is inflated and gets its holder stored as its
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_order, null);
                holder.txtHead = convertView.findViewById(R.id.order_list_head);
                holder.txtName = (TextView) convertView
                        .findViewById(R.id.order_list_name);
                holder.txtTime = (TextView) convertView
                        .findViewById(R.id.order_list_time);
                holder.txtAddress = (TextView) convertView
                        .findViewById(R.id.order_list_address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row's header background is looked up by company name through CompLogo.
            holder.txtHead.setBackgroundResource(logo
                    .getDrawable(orderList.get(position).getCompany()));
            holder.txtName.setText(orderList.get(position).getCompany());
            holder.txtTime.setText(orderList.get(position).getTime());
            holder.txtAddress.setText(orderList.get(position).getAddress());
            // extra line under the last item of a longer list
            if (position > 5 && position == orderList.size() - 1) {
                holder.txtAddress.append("\n ");
            }
            return convertView;
        }

    }

    /**
     * Caches a row's child views so that rebinding skips findViewById.
     */
    private final class ViewHolder {
        public View txtHead = null;
        public TextView txtName = null;
        public TextView txtAddress = null;
        public TextView txtTime = null;
    }

}
