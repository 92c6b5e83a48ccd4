package com.solneren.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.bean.RechargeChildInfo;
import com.solneren.app.util.ArithUtils;

import java.util.List;

/**
 * ListView adapter for account records (top-ups, deposits, cards and awards); each row shows
 * what the record is, its time, how it was paid or refunded, and the amount.
 */
public class RechargeAdapter extends BaseAdapter {

    private Context context;
    private List<RechargeChildInfo> lists;

    public RechargeAdapter(Context context, List<RechargeChildInfo> lists) {
        this.context = context;
        this.lists = lists;
    }

    /**
     * Replaces the reference without copying and redraws the rows.
     */
    public void updateList(List<RechargeChildInfo> newLists) {
        lists = newLists;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_recharge, null);
            viewHolder.tvType = convertView.findViewById(R.id.tv_rechargeType);
            viewHolder.tvTime = convertView.findViewById(R.id.tv_rechargeTime);
            viewHolder.tvWay = convertView.findViewById(R.id.tv_rechargeWay);
            viewHolder.tvMoney = convertView.findViewById(R.id.tv_rechargeMoney);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        RechargeChildInfo info = lists.get(position);
        viewHolder.tvType.setText(typeName(info));
        viewHolder.tvTime.setText(info.create_time);
        viewHolder.tvWay.setText(wayName(info));
        viewHolder.tvMoney.setText((info.money > 0 ? "+" : "") + ArithUtils.round2(info.money) + "元");
        return convertView;
    }

    /**
     * An award that came from an invited user names that user's phone; otherwise the type names
     * the order kind (the same codes the order call sends: 1 amount, 2 deposit, 4/5/6 week, month
     * and season card), 3 is a riding award, 7 a deposit refund, 8 an investment and 9 a ride fee.
     */
    private static String typeName(RechargeChildInfo info) {
        if (!TextUtils.isEmpty(info.from_user_phone)) {
            return "邀请奖励(" + info.from_user_phone + ")";
        }
        switch (info.type) {
            case 1:
                return "余额充值";
            case 2:
                return "押金充值";
            case 3:
                return "骑行奖励";
            case 4:
                return "周卡";
            case 5:
                return "月卡";
            case 6:
                return "季卡";
            case 7:
                return "押金退款";
            case 8:
                return "共享投资";
            case 9:
                return "骑行消费";
            default:
                return "其他";
        }
    }

    /**
     * A refunded record shows its refund time; otherwise pay_way 1 is Alipay and 2 WeChat.
     */
    private static String wayName(RechargeChildInfo info) {
        if (info.return_status == 1) {
            return "已退款 " + (info.return_time == null ? "" : info.return_time);
        }
        switch (info.pay_way) {
            case 1:
                return "支付宝";
            case 2:
                return "微信";
            default:
                return "";
        }
    }

    class ViewHolder {
        TextView tvType, tvTime, tvWay, tvMoney;
    }
}
