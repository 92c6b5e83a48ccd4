/*
 * Geocodes place names typed by the user within one city and lists the matches. Each edit of the
 * search box sends an asynchronous GeocodeSearch query. onGeocodeSearched fills the list through
 * showAddresses, which keeps addresses and the adapter's strings in the same order, so a tapped
 * row index picks its GeocodeAddress. The tapped place is wrapped with the typed name into an
 * AddressInfo and returned to the caller.
 */
package com.solneren.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.solneren.app.R;
import com.solneren.app.bean.AddressInfo;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址搜索
 * Looks the typed place up in the "city" extra. Tapping a place returns result 2 with an
 * AddressInfo under "info", and the map moves there.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * City from the caller's extra, sent as the city of every GeocodeQuery.
     */
    private String city;
    private String name;//搜索的地点名称
    private GeocodeSearch geocodeSearch;
    private ArrayAdapter<String> adapter;
    /**
     * Parallel to the adapter rows: index i here is row i in the list.
     */
    private final List<GeocodeAddress> addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_place);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        initView();
    }

    private void initView() {
        city = getIntent().getStringExtra("city");
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("搜索地点");
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView lvPlace = findViewById(R.id.lv_place);
        lvPlace.setAdapter(adapter);
        lvPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes addresses directly, which relies on showAddresses keeping the
                // two lists parallel.
                GeocodeAddress address = addresses.get(position);
                LatLonPoint point = address.getLatLonPoint();
                // name is the search text at the moment of the tap, paired with the tapped place's
                // formatted address and coordinates.
                AddressInfo info = new AddressInfo(name, address.getFormatAddress(),
                        point.getLatitude(), point.getLongitude());
                Intent intent = new Intent();
                intent.putExtra("info", info);
                // The caller reads result code 2; finishing right after this delivers it.
                setResult(2, intent);
                cancleActivity();
            }
        });

        // Each change of the text starts a new look-up; an empty text clears the list.
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so text made only of spaces counts as empty and clears the list without
                // a query.
                name = s.toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showAddresses(new ArrayList<GeocodeAddress>());
                } else {
                    // Answers come back through onGeocodeSearched, the listener registered above.
                    geocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(name, city));
                }
            }
        });
    }

    /**
     * Replaces both lists together. Clearing first means an empty list leaves no stale rows or
     * indexes.
     */
    private void showAddresses(List<GeocodeAddress> list) {
        addresses.clear();
        addresses.addAll(list);
        adapter.clear();
        for (GeocodeAddress address : list) {
            adapter.add(address.getFormatAddress());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Only code 1000 carries places; other codes show the search error.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            // A null result, a null list and an empty list are all treated as no match: the list
            // is emptied and a no-result toast is shown.
            if (result != null && result.getGeocodeAddressList() != null
                    && result.getGeocodeAddressList().size() > 0) {
                showAddresses(result.getGeocodeAddressList());
            } else {
                showAddresses(new ArrayList<GeocodeAddress>());
                ToastUtil.showCustomToast(this, getString(R.string.no_result));
            }
        } else {
            // Any other code goes to ToastUtil.showerror, and the current list is left as it is.
            ToastUtil.showerror(this, rCode);
        }
    }

    /**
     * Reverse geocoding is never requested here, so this callback stays empty.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            cancleActivity();
        }
    }

    /**
     * 关闭页面
     */
    private void cancleActivity() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancleActivity();
        }
        // Returns false for every key; back has already closed the screen through cancleActivity.
        return false;
    }
}
