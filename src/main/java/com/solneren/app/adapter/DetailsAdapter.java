/*
 * Binds each DetailsDataInfo record to one row of the activity_details_item layout. For each row,
 * BaseQuickAdapter calls convert, which builds five labeled lines whose label prefix is styled
 * dark gray at a fixed size. It then sets the corner label text from check_status. The adapter
 * keeps no fields of its own beyond the list handed to its constructor.
 */
package com.solneren.app.adapter;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.czy1121.view.CornerLabelView;
import com.solneren.app.R;
import com.solneren.app.bean.DetailsDataInfo;

import java.util.List;

public class DetailsAdapter extends BaseQuickAdapter<DetailsDataInfo,BaseViewHolder> {

    /**
     * data may be null, as the annotation allows, and every row uses the activity_details_item
     * layout.
     */
    public DetailsAdapter(@Nullable List<DetailsDataInfo> data) {
        super(R.layout.activity_details_item, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DetailsDataInfo item) {
        CornerLabelView cornerLabelView = helper.getView(R.id.cornerLabelView);
        String Card = "身份证号:"+"\u3000";
        Card =  Card +item.card_id;
        SpannableStringBuilder stringBuilderCard = new SpannableStringBuilder(Card);
        // The end index 6 is the prefix length, so changing a label's length means changing this
        // index, or the styling spills into the value or misses part of the label.
        // AbsoluteSizeSpan(50) is in pixels, so the label size does not scale with screen density.
        stringBuilderCard.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        stringBuilderCard.setSpan(new AbsoluteSizeSpan(50),0,6,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        String Phone = "联系电话:"+"\u3000";
        Phone = Phone+item.phone;
        SpannableStringBuilder stringBuilderPhone = new SpannableStringBuilder(Phone);
        stringBuilderPhone.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        stringBuilderPhone.setSpan(new AbsoluteSizeSpan(50),0,6,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        String Count = "投资数量:"+"\u3000";
        // num is an int, so it is appended as its decimal digits, while amount is a String and
        // appears exactly as received.
        Count = Count+item.num;
        SpannableStringBuilder stringBuilderCount = new SpannableStringBuilder(Count);
        stringBuilderCount.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        stringBuilderCount.setSpan(new AbsoluteSizeSpan(50),0,6,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        String Money = "投资金额:"+"\u3000";
        Money = Money+item.amount;
        SpannableStringBuilder stringBuilderMoney = new SpannableStringBuilder(Money);
        stringBuilderMoney.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        stringBuilderMoney.setSpan(new AbsoluteSizeSpan(50),0,6,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        String Time = "投资时间:"+"\u3000";
        Time = Time+item.create_time;
        SpannableStringBuilder stringBuilderTime  = new SpannableStringBuilder(Time);
        stringBuilderTime.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        stringBuilderTime.setSpan(new AbsoluteSizeSpan(50),0,6,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // setText returns the holder, so the five views are filled in one chain, and each receives
        // its spannable with the spans intact.
        helper.setText(R.id.detail_card, stringBuilderCard)
                .setText(R.id.detail_phone,stringBuilderPhone)
                .setText(R.id.detail_count,stringBuilderCount)
                .setText(R.id.detail_money,stringBuilderMoney)
                .setText(R.id.detail_time,stringBuilderTime);
        // Statuses 1, 2 and 3 have a text; any other value clears a recycled row's label.
        switch (item.check_status){
            case 1:
                cornerLabelView.setText1("待审核");
                break;
            case 2:
                cornerLabelView.setText1("审核通过");
                break;
            case 3:
                cornerLabelView.setText1("审核不通过");
                break;
            default:
                cornerLabelView.setText1("");
                break;
        }
    }
}
