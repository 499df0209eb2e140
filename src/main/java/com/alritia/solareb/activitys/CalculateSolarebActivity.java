/*
 * Runs a solar installation calculator screen: the user picks a province and city on two linked
 * wheels, enters an installed scale with a unit label, picks one of three calculation types and,
 * for the second type, a self-use rate and a price. Confirming a location starts a background
 * fetch at once. Its subsidy and sunlight figures reach the TextViews through MyHandler on the
 * main thread. Submitting checks the location and scale, then runs a second background request
 * with the real scale and opens CalculateSolarebResultAct with the parsed CalculateBean. Both
 * worker threads read the shared pro, city and mCategory fields that the dialogs and type buttons
 * set.
 */
package com.alritia.solareb.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.BaseActivity;
import com.alritia.solareb.bean.CalculateBean;
import com.alritia.solareb.db.AreaCodeDB;
import com.alritia.solareb.db.ExDatabase;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.pickview.ArrayWheelAdapter;
import com.alritia.solareb.pickview.OnWheelChangedListener;
import com.alritia.solareb.pickview.WheelView;
import com.alritia.solareb.util.Utility;

import org.json.JSONObject;

/**
 * Acts as its own click listener; onClick dispatches by view id to the dialogs, the type toggle,
 * back and the submit action.
 */
public class CalculateSolarebActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Activity reference used as the Context for dialogs, toasts, database lookups and Intents,
     * including from inside the worker threads.
     */
    private Activity mContext = this;
    
    /**
     * Request code passed to startActivityForResult when opening the result screen and matched in
     * onActivityResult.
     */
    private final int REQUEST_CAL_RESULT = 1;
    private EditText mEditInstallGuimo = null;
    private TextView mTvScaleKwMw;
    private TextView mTvProCity;
    private TextView mTvCalType01;
    private TextView mTvCalType02;
    private TextView mTvCalType03;
    /**
     * Selected calculation type, 1 to 3; starts at 1 to match the initial mCategory of 31.
     */
    private int mCurrentType = 1;
    /**
     * Category code sent to both server calls as a string; updateTypeBtn sets it to 31, 32 or 33
     * for types 1, 2 and 3.
     */
    private int mCategory = 31;
    /**
     * Installed scale parsed in doCalculateAction; divided by 1000 when the unit label reads KW,
     * so 1500 typed with KW becomes 1.5.
     */
    private double mArea = 0;
    
    private LinearLayout mllFenbushi;
    private EditText mEditFenbuRate;
    private EditText mEditFenbuPrice;
    
    /**
     * Province names loaded from ExDatabase each time the location dialog opens; indexed by the
     * province wheel position.
     */
    private String[] mProvinces;
    /**
     * City names for the province now on the wheel; replaced whenever the province wheel changes
     * and indexed by the city wheel position.
     */
    private String[] mCities; 
    
    /**
     * Chosen province and city, written by the wheel listeners and the OK button, and read by the
     * background threads to look up the area code.
     */
    private String pro;
    private String city;
    private TextView mTvStateSubPrice;  //国家补贴：价格
    private TextView mTvStateSubYear; //国家补贴：年限
    private TextView mTvProviceSubPrice; //省份补贴：价格
    private TextView mTvProviceSubYear; //省份补贴：年限
    private TextView mTvCitySubPrice; //市补贴：价格
    private TextView mTvCitySubYear; //市补贴：年限
    private TextView mTvFirstInsPrice; //首次安装补贴：价格
    private TextView mTvBestAngle; //最佳倾斜角
    private TextView mTvYearCumSun; //年累积辐射量
    private TextView mTvYearSunHours; //年平均日照时数
    private TextView mTvPeakSunHours; //峰值日照时数
    private TextView mTvModelPrice; //标杆上网电价
    private TextView mTvAreaDeslfurYear; //年脱硫小时数
    /**
     * Message code telling MyHandler that a location fetch has produced a CalculateBean in
     * msg.obj.
     */
    private final int MSG_FINISH_FETCH = 2;
    /**
     * Last parsed result; each successful request replaces it with a fresh bean before filling it.
     */
    private CalculateBean calBen = new CalculateBean();
    /**
     * Built during field initialisation, so it binds to the Looper of the thread that creates the
     * activity, the main thread; worker threads post results through it.
     */
    private MyHandler mHandler = new MyHandler();

    /**
     * Copies the subsidy, sunlight and price strings of a fetched CalculateBean into their
     * TextViews; other message codes fall through to the superclass.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH_FETCH:
                    CalculateBean bean = (CalculateBean)msg.obj;
                    mTvStateSubPrice.setText(bean.countrys);
                    mTvStateSubYear.setText(bean.countryears);
                    mTvProviceSubPrice.setText(bean.kww);
                    mTvProviceSubYear.setText(bean.years);
                    mTvCitySubPrice.setText(bean.citys);
                    mTvCitySubYear.setText(bean.cityyears);
                    mTvFirstInsPrice.setText(bean.kwe);
                    mTvBestAngle.setText(bean.bestangle);
                    mTvYearCumSun.setText(bean.yearsunhours);
                    mTvYearSunHours.setText(bean.daysunhours);
                    mTvPeakSunHours.setText(bean.maxdaysunhours);
                    mTvModelPrice.setText(bean.benchmarkprice);
                    mTvAreaDeslfurYear.setText(bean.desulfurizationprice);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculate_solareb02);
        
        // Keeps the soft keyboard closed when the screen opens, even though the layout contains
        // EditTexts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // Must run after setContentView, since every findViewById lookup depends on the inflated
        // layout.
        initViews();
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        
        mTvProCity = (TextView)this.findViewById(R.id.calculate_provice_city_tv);
        findViewById(R.id.select_pro_city_rl).setOnClickListener(this);
        
        mEditInstallGuimo = (EditText)this.findViewById(R.id.calculate_guimo_et);
        mTvScaleKwMw = (TextView)this.findViewById(R.id.calculate_guimo_tv);
        findViewById(R.id.calculate_dropdown_kw).setOnClickListener(this);;
        
        mTvCalType01 = (TextView)this.findViewById(R.id.calclate_type_select01);
        mTvCalType02 = (TextView)this.findViewById(R.id.calclate_type_select02);
        mTvCalType03 = (TextView)this.findViewById(R.id.calclate_type_select03);
        mTvCalType01.setOnClickListener(this);
        mTvCalType02.setOnClickListener(this);
        mTvCalType03.setOnClickListener(this);
        
        // Holds the self-use rate and price inputs; updateTypeBtn shows it only for type 2.
        mllFenbushi = (LinearLayout)this.findViewById(R.id.calculate_fenbushi_ll);
        findViewById(R.id.distributed_dropdown_iv).setOnClickListener(this);;
        mEditFenbuRate = (EditText)this.findViewById(R.id.distributed_rate_et);
        mEditFenbuPrice = (EditText)this.findViewById(R.id.distributed_price_et);
        
        mTvStateSubPrice = (TextView)this.findViewById(R.id.state_subsidies_price);
        mTvStateSubYear = (TextView)this.findViewById(R.id.state_subsidies_year);
        mTvProviceSubPrice = (TextView)this.findViewById(R.id.provice_subsidies_price);
        mTvProviceSubYear = (TextView)this.findViewById(R.id.provice_subsidies_year);
        mTvCitySubPrice = (TextView)this.findViewById(R.id.city_subsidies_price);
        mTvCitySubYear = (TextView)this.findViewById(R.id.city_subsidies_year);
        mTvFirstInsPrice = (TextView)this.findViewById(R.id.first_install_subsidies_price);
        mTvBestAngle = (TextView)this.findViewById(R.id.best_angle_tv);
        mTvYearCumSun = (TextView)this.findViewById(R.id.year_cumulative_sun_tv);
        mTvYearSunHours = (TextView)this.findViewById(R.id.year_sun_hours_tv);
        mTvPeakSunHours = (TextView)this.findViewById(R.id.peak_sun_hours_tv);
        mTvModelPrice = (TextView)this.findViewById(R.id.model_price_tv);
        mTvAreaDeslfurYear = (TextView)this.findViewById(R.id.area_desulfurization_tv);
        
        findViewById(R.id.calculate_submit).setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            
            //省市选择
            case R.id.select_pro_city_rl:
                address_select(mContext);
                break;
                
            case R.id.calculate_dropdown_kw:
                selectKwMw(mContext);
                break;
                
            case R.id.calclate_type_select01:
                // Clicking the type that is already selected returns early, leaving the colours
                // and mCategory untouched.
                if (mCurrentType == 1) {
                    return;
                }
                mCurrentType = 1;
                updateTypeBtn(mCurrentType);
                break;
                
            case R.id.calclate_type_select02:
                if (mCurrentType == 2) {
                    return;
                }
                mCurrentType = 2;
                updateTypeBtn(mCurrentType);
                break;
                
            case R.id.calclate_type_select03:
                if (mCurrentType == 3) {
                    return;
                }
                mCurrentType = 3;
                updateTypeBtn(mCurrentType);
                break;
                
            case R.id.distributed_dropdown_iv:
                selectRate(mContext);
                break;
                
            case R.id.calculate_submit:
                doCalculateAction();
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Restyles the three type buttons so the chosen one has white text on green and the other two
     * the reverse, toggles the distributed-input panel and sets mCategory; a type outside 1 to 3
     * changes nothing.
     */
    private void updateTypeBtn(int type) {
        switch (type) {
            case 1:
                mTvCalType01.setTextColor(getResources().getColor(R.color.white));
                mTvCalType02.setTextColor(getResources().getColor(R.color.color_55b825));
                mTvCalType03.setTextColor(getResources().getColor(R.color.color_55b825));
                mTvCalType01.setBackgroundColor(getResources().getColor(R.color.color_55b825));
                mTvCalType02.setBackgroundColor(getResources().getColor(R.color.white));
                mTvCalType03.setBackgroundColor(getResources().getColor(R.color.white));
                mllFenbushi.setVisibility(View.GONE);
                mCategory = 31;
                break;
                
            case 2:
                mTvCalType01.setTextColor(getResources().getColor(R.color.color_55b825));
                mTvCalType02.setTextColor(getResources().getColor(R.color.white));
                mTvCalType03.setTextColor(getResources().getColor(R.color.color_55b825));
                mTvCalType01.setBackgroundColor(getResources().getColor(R.color.white));
                mTvCalType02.setBackgroundColor(getResources().getColor(R.color.color_55b825));
                mTvCalType03.setBackgroundColor(getResources().getColor(R.color.white));
                mllFenbushi.setVisibility(View.VISIBLE);
                mCategory = 32;
                break;
                
            case 3:
                mTvCalType01.setTextColor(getResources().getColor(R.color.color_55b825));
                mTvCalType02.setTextColor(getResources().getColor(R.color.color_55b825));
                mTvCalType03.setTextColor(getResources().getColor(R.color.white));
                mTvCalType01.setBackgroundColor(getResources().getColor(R.color.white));
                mTvCalType02.setBackgroundColor(getResources().getColor(R.color.white));
                mTvCalType03.setBackgroundColor(getResources().getColor(R.color.color_55b825));
                mllFenbushi.setVisibility(View.GONE);
                mCategory = 33;
                break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAL_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    data.getIntExtra("extra_cal_result_finish", 0);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * This holds the last picked rate index. It persists between dialogs, and the dialog opens with
     * it checked.
     */
    private int selectedIndex = 0;
    /**
     * Shows the self_use_rates array as a single-choice list; tapping an item only records its
     * index, and the text is written to mEditFenbuRate on confirm. Cancel keeps the tapped index,
     * so the next open preselects it even if it was never confirmed.
     */
    private void selectRate(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setSingleChoiceItems(
                R.array.self_use_rates, 
                selectedIndex, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int pos) {
                        selectedIndex = pos;
                    }
                });
        builder.setPositiveButton("确认",
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Looks up the string by the stored index rather than the which
                            // argument, which for the positive button is a button constant, not a
                            // list position.
                            String msg = getResources().getStringArray(R.array.self_use_rates)[selectedIndex];
                            mEditFenbuRate.setText(msg);
                        }
        });
        
        builder.setNegativeButton("取消",
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
        }).create();
        
        builder.show();
    }
    
    /**
     * Index of the last tapped unit in guimo_scale; like selectedIndex it persists between dialogs
     * and preselects the list.
     */
    private int selectedScale = 0;
    /**
     * Same single-choice pattern as selectRate, writing the chosen unit label to mTvScaleKwMw;
     * doCalculateAction converts the scale only when that label, trimmed, is exactly KW.
     */
    private void selectKwMw(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setSingleChoiceItems(
                R.array.guimo_scale, 
                selectedScale, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int pos) {
                        selectedScale = pos;
                    }
                });
        builder.setPositiveButton("确认",
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String msg = getResources().getStringArray(R.array.guimo_scale)[selectedScale];
                            mTvScaleKwMw.setText(msg);
                        }
        });
        
        builder.setNegativeButton("取消",
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
        }).create();
        
        builder.show();
    }
    
    /**
     * Builds a bottom-anchored province and city picker from two WheelViews; the city wheel's
     * adapter is set only inside the province listener, so its contents follow the province shown.
     */
    private void address_select(final Context context) {
        AlertDialog dialog;
        // One-element arrays let the anonymous listeners store values, since Java lets them
        // capture only effectively final locals.
        final String[] province_name = new String[1];
        final String[] city_name = new String[1];

        // Fetched again on every open; the province listener indexes this array by wheel position.
        mProvinces = ExDatabase.provinceselect(context);
        View address_select = LayoutInflater.from(context).inflate(R.layout.city_picker, null);
        Button btn_ok = (Button)address_select.findViewById(R.id.btn_city_picker_ok);
        Button btn_cancel = (Button)address_select.findViewById(R.id.btn_city_picker_cancel);
        WheelView prosel = (WheelView)address_select.findViewById(R.id.province);
        final WheelView citysel = (WheelView)address_select.findViewById(R.id.city);
        prosel.setVisibleItems(7);
        prosel.setAdapter(new ArrayWheelAdapter<String>(mProvinces));
        prosel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                province_name[0] = mProvinces[newValue];
                pro = province_name[0];
                // The four municipalities are not looked up in ExDatabase; the city wheel gets a
                // single entry, the name without 市, so 北京市 becomes 北京.
                if (pro.equals("北京市") || pro.equals("上海市") || pro.equals("天津市") || pro.equals("重庆市")){
                    mCities = new String[]{pro.replace("市","")};
                }
                else {
                    mCities = ExDatabase.cityselect(context, pro);
                }
                citysel.setAdapter(new ArrayWheelAdapter<String>(mCities));
            }

        });
        // Starts the province wheel at index 2; pro and the city list are set only once the
        // province listener runs.
        prosel.setCurrentItem(2);
        citysel.setVisibleItems(7);
        citysel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                city_name[0] = mCities[newValue];
                city = city_name[0];
            }

        });
        citysel.setCurrentItem(0);
        dialog = new AlertDialog.Builder(context).create();
        dialog.setView(address_select);
        dialog.show();
        // Gravity and width are applied to the window after show(), placing the picker full width
        // along the bottom of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        final AlertDialog dialog1 = dialog;
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resolves the final city: municipalities use the stripped province name, names
                // containing 香港, 澳门 or 台湾 get an empty city, and every other province reads the
                // city wheel's current item from mCities.
                if (pro.equals("北京市") || pro.equals("上海市") || pro.equals("天津市") || pro.equals("重庆市")){
                    mCities = new String[]{pro.replace("市","")};
                    city = mCities[0];
                } else if (pro.contains("香港") || pro.contains("澳门") || pro.contains("台湾")) {
                    city = "";
                } else {
                    int i = citysel.getCurrentItem();
                    city = mCities[i];
                }
                // Shown as province,city, for example 广东省,广州市; doCalculateAction checks this text
                // to decide whether a location has been chosen.
                mTvProCity.setText(pro+","+city);

                dialog1.dismiss();
                
                // Each confirmed location immediately refreshes the subsidy and sunlight panel for
                // the current category.
                getCalculateInfos();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        
    }
    
    /**
     * Validates location and scale, then requests the full calculation off the main thread and
     * opens the result screen with the parsed bean.
     */
    private void doCalculateAction() {
        String strAddress = mTvProCity.getText().toString().trim();
        // Empty text or the prompt text means no location has been confirmed yet.
        if (strAddress.length() == 0 || strAddress.equals("请选择省、市")) {
            Utility.showToast(mContext, "请选择城市");
            return;
        }
        
        String s = mEditInstallGuimo.getText().toString().trim();
        try {
            // Strips everything but digits and dots before parsing, so 1,500 becomes 1500; empty
            // input or several dots such as 1.2.3 make parseDouble throw and land in the catch.
            s = s.replaceAll("[^0-9.]", "");
            mArea = Double.parseDouble(s);
            // Example: 1500 with the KW label gives 1500 / 1000.0 = 1.5; any other label keeps the
            // value as typed.
            if (mTvScaleKwMw.getText().toString().trim().equals("KW")) {
                mArea /= 1000.0;
            }
        } catch (Exception e) {
            Utility.showToast(mContext, "请输入装机规模");
            return;
        }
        
        // Rejects zero, such as 0 or 0.0, which parses cleanly but gives no scale.
        if (mArea == 0) {
            Utility.showToast(mContext, "请输入装机规模");
            return;
        }
        
        // The worker dismisses this dialog once the network call returns, before it examines the
        // result.
        final ProgressDialog dialog = ProgressDialog.show(mContext, "","请稍后，云计算执行中");
        new Thread() {
            @Override
            public void run() {
                // Province and city lose 省 and 市 before the area code lookup: 广东省 becomes 广东, 北京市
                // becomes 北京, 广州市 becomes 广州.
                String qPro = pro.replace("省", "").replace("市", "");
                String qCity = city.replace("市", "");
                String areaCode = AreaCodeDB.queryAreaCode(mContext, qPro, qCity);
                
                // Both inputs are sent whatever the type; for types 1 and 3 the panel is hidden,
                // but any text entered earlier is still read.
                String selfRatio = mEditFenbuRate.getText().toString().trim();
                String userPrice = mEditFenbuPrice.getText().toString().trim();
                // mArea is sent as its decimal string, e.g. 1.5, with the category code and the
                // raw self-use ratio and price text.
                BaseParserResult res = Transport.getInstance().getPowerCalculateNew(
                        "" + mCategory,
                        areaCode,
                        String.valueOf(mArea),
                        selfRatio,
                        userPrice);
                dialog.dismiss();
                // A negative code marks a transport failure described by res.message; otherwise
                // res.data must carry ErrCode and ErrMsg, and a nonzero ErrCode means the server
                // reported a failure.
                if (res.code < 0) {
                    Utility.showToast(mContext, "计算错误：" + res.message);
                } else {
                    try {
                        JSONObject jObject = res.data;
                        int errCode = jObject.getInt("ErrCode");
                        String errMsg = jObject.getString("ErrMsg");
                        if (errCode != 0) {
                            Utility.showToast(mContext, "计算失败：" + errCode + ", " + errMsg);
                        } else {
                            // A fresh bean is filled from the JSON; a missing key makes getString
                            // throw, and the whole result is dropped in the catch.
                            calBen = new CalculateBean();
                            calBen.investmentAmount = jObject.getString("investmentAmount");
                            calBen.yearPowerOutput = jObject.getString("yearPowerOutput");
                            calBen.dayPowerOutput = jObject.getString("dayPowerOutput");
                            calBen.yearPowerProfit = jObject.getString("yearPowerProfit");
                            calBen.paybackPeriod = jObject.getString("paybackPeriod");
                            calBen.carbonSink = jObject.getString("carbonSink");
                            calBen.totalcapacity = jObject.getString("totalCapacity");
                            calBen.income25 = jObject.getString("income25");
                            calBen.incomeYearOfAgro = jObject.getString("incomeYearOfAgro");
                            
                            calBen.area = jObject.getString("area");
                            calBen.category = jObject.getString("category");
                            calBen.countrys = jObject.getString("countrys");
                            calBen.countryears = jObject.getString("countryears");
                            calBen.kww = jObject.getString("kww");
                            calBen.years = jObject.getString("years");
                            calBen.citys = jObject.getString("citys");
                            calBen.cityyears = jObject.getString("cityyears");
                            calBen.kwe = jObject.getString("kwe");
                            calBen.bestangle = jObject.getString("bestangle");
                            calBen.yearsunhours = jObject.getString("yearsunhours");
                            calBen.daysunhours = jObject.getString("daysunhours");
                            calBen.maxdaysunhours = jObject.getString("maxdaysunhours");
                            calBen.groundprice = jObject.getString("groundprice");
                            calBen.distributedprice = jObject.getString("distributedprice");
                            calBen.benchmarkprice = jObject.getString("benchmarkprice");
                            calBen.square = jObject.getString("square");
                            calBen.desulfurizationprice = jObject.getString("desulfurizationprice");
                            
                            // The bean travels to CalculateSolarebResultAct as a Serializable
                            // extra under cal_result, and the request code ties the reply to
                            // onActivityResult.
                            Intent intent = new Intent(mContext, CalculateSolarebResultAct.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("cal_result", calBen);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, REQUEST_CAL_RESULT);
                        }
                    } catch (Exception e) {
                        Utility.showToast(mContext, "计算异常：" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        
    }
    
    /**
     * Fetches the location-specific figures for the current category, passing a fixed "1" where
     * doCalculateAction passes the scale, then hands the bean to MyHandler instead of opening a
     * new screen.
     */
    private void getCalculateInfos() {
        String strAddress = mTvProCity.getText().toString();
        // Only the empty check applies here, since the OK button sets the text just before calling
        // this.
        if (strAddress.trim().length() == 0) {
            Utility.showToast(mContext, "请选择城市");
            return;
        }
        
        final ProgressDialog dialog = ProgressDialog.show(mContext, "","请稍后，云计算执行中");
        new Thread() {
            @Override
            public void run() {
                String qPro = pro.replace("省", "").replace("市", "");
                String qCity = city.replace("市", "");
                String areaCode = AreaCodeDB.queryAreaCode(mContext, qPro, qCity);
                // Uses getPowerCalculate, which takes no self-use ratio or price, unlike the
                // submit path.
                BaseParserResult res = Transport.getInstance().getPowerCalculate(
                        "" + mCategory,
                        areaCode,
                        "1");
                dialog.dismiss();
                if (res.code < 0) {
                    Utility.showToast(mContext, "计算错误：" + res.message);
                } else {
                    try {
                        JSONObject jObject = res.data;
                        int errCode = jObject.getInt("ErrCode");
                        String errMsg = jObject.getString("ErrMsg");
                        if (errCode != 0) {
                            Utility.showToast(mContext, "计算失败：" + errCode + ", " + errMsg);
                        } else {
                            // Parsing matches doCalculateAction, so the same keys are required
                            // even though MyHandler shows only some of them.
                            calBen = new CalculateBean();
                            calBen.investmentAmount = jObject.getString("investmentAmount");
                            calBen.yearPowerOutput = jObject.getString("yearPowerOutput");
                            calBen.dayPowerOutput = jObject.getString("dayPowerOutput");
                            calBen.yearPowerProfit = jObject.getString("yearPowerProfit");
                            calBen.paybackPeriod = jObject.getString("paybackPeriod");
                            calBen.carbonSink = jObject.getString("carbonSink");
                            calBen.totalcapacity = jObject.getString("totalCapacity");
                            calBen.income25 = jObject.getString("income25");
                            calBen.incomeYearOfAgro = jObject.getString("incomeYearOfAgro");
                            
                            calBen.area = jObject.getString("area");
                            calBen.category = jObject.getString("category");
                            calBen.countrys = jObject.getString("countrys");
                            calBen.countryears = jObject.getString("countryears");
                            calBen.kww = jObject.getString("kww");
                            calBen.years = jObject.getString("years");
                            calBen.citys = jObject.getString("citys");
                            calBen.cityyears = jObject.getString("cityyears");
                            calBen.kwe = jObject.getString("kwe");
                            calBen.bestangle = jObject.getString("bestangle");
                            calBen.yearsunhours = jObject.getString("yearsunhours");
                            calBen.daysunhours = jObject.getString("daysunhours");
                            calBen.maxdaysunhours = jObject.getString("maxdaysunhours");
                            calBen.groundprice = jObject.getString("groundprice");
                            calBen.distributedprice = jObject.getString("distributedprice");
                            calBen.benchmarkprice = jObject.getString("benchmarkprice");
                            calBen.square = jObject.getString("square");
                            calBen.desulfurizationprice = jObject.getString("desulfurizationprice");
                            
                            // The view updates happen in MyHandler on the main thread; this worker
                            // only builds and sends the message.
                            Message msg = mHandler.obtainMessage(MSG_FINISH_FETCH);
                            msg.obj = calBen;
                            mHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        Utility.showToast(mContext, "计算异常：" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
