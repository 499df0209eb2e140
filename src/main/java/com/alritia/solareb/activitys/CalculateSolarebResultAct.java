/*
 * Shows the result of a solar yield calculation. onCreate reads a CalculateBean from the launching
 * intent, binds the layout's TextViews and then copies the bean's fields into them, so the bean
 * and the views must both be ready before updateUI runs. The buttons go back, open
 * RooftopSubmitActivity, or take a screenshot and share a text summary built from the same bean
 * through ShareController.
 */
package com.alritia.solareb.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alritia.solareb.External;
import com.alritia.solareb.R;
import com.alritia.solareb.app.BaseActivity;
import com.alritia.solareb.app.RooftopSubmitActivity;
import com.alritia.solareb.bean.CalculateBean;
import com.alritia.solareb.util.ScreenShot;
import com.alritia.solareb.util.ShareController;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

public class CalculateSolarebResultAct extends BaseActivity implements View.OnClickListener {

    private Activity mContext = null;
    private TextView mTvAddress, mTvFenbuType, mTvInstallGuimo, mTvBestAngle, mTvNationSubsidy;
    private TextView mTvNationSubsidyY, mTvProSubside, mTvProSubsidyY, mTvCitySubside, mTvCitySubsidyY, mTvFirstInstallSubsidy;
    private TextView mTvBenchmarkprice, mTvDesulfurizationprice, mTvYearsunhours, mTvDaysunhours;
    private TextView mTvMaxdaysunhours, mTvYearDian, mTvDayDian, mTvYearIncome, mTvYearDianShouyi;
    private TextView mTvAllTouzi, mTvFeedbackYear, mTvCO2, mTvInfos;
    private Button btn_sendrs, btn_yixiang;
    private String text = "您好，欢迎使用Acme光伏收益计算器。";

    /**
     * The file name is fixed, so every share hands ScreenShot the same path under the cache root.
     */
    private String mPicPath = External.PATH_CACHE_ROOT + "result" + ".jpeg";

    /**
     * Stays null until initDatas runs; if it is still null, updateUI binds nothing and the layout
     * keeps its defaults.
     */
    private CalculateBean bean = null;
    private String mContentShare;

    public Bitmap bmp;
    public Bitmap bitmap1;

    /**
     * initDatas fills bean and initViews finds the TextViews; updateUI needs both, so this order
     * has to be kept.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculate_solareb_result02);
        mContext = this;
        initDatas();
        initViews();
        updateUI();
    }

    /**
     * Nearly every field is shown as the bean's raw string; the only added text is the degree sign
     * on the angle and the year units on the three subsidy rows.
     */
    private void updateUI() {
        if (bean != null) {
            mTvAddress.setText(bean.area);
            // Maps the category code to a label: "31" and "32" each pick their own label, and any
            // other value, including null or "33", falls through to the third label.
            if (bean.category != null && bean.category.equals("31")) mTvFenbuType.setText("地面集中式");
            else if (bean.category != null && bean.category.equals("32")) mTvFenbuType.setText("分布式(自发自用 余电上网)");
            else mTvFenbuType.setText("分布式(全额上网)");
            mTvInstallGuimo.setText(bean.square);
            mTvBestAngle.setText(bean.bestangle + "°");
            mTvNationSubsidy.setText(bean.countrys);
            // Each subsidy row pairs a rate field with a separate year field; for example,
            // countryears "20" puts 20 inside the per-kWh unit text.
            mTvNationSubsidyY.setText("元/kwh(" + bean.countryears + "年)");
            mTvProSubside.setText(bean.kww);
            mTvProSubsidyY.setText("元/kwh(" + bean.years + "年)");
            mTvCitySubside.setText(bean.citys);
            mTvCitySubsidyY.setText("元/kwh(" + bean.cityyears + "年)");
            mTvFirstInstallSubsidy.setText(bean.kwe);
            mTvBenchmarkprice.setText(bean.benchmarkprice);
            mTvDesulfurizationprice.setText(bean.desulfurizationprice);
            mTvYearsunhours.setText(bean.yearsunhours);
            mTvDaysunhours.setText(bean.daysunhours);
            mTvMaxdaysunhours.setText(bean.maxdaysunhours);
            mTvYearDian.setText(bean.yearPowerOutput);
            mTvDayDian.setText(bean.dayPowerOutput);
            mTvYearIncome.setText(bean.yearPowerProfit);
            mTvYearDianShouyi.setText(bean.income25);
            mTvAllTouzi.setText(bean.investmentAmount);
            mTvFeedbackYear.setText(bean.paybackPeriod);
            mTvCO2.setText(bean.carbonSink);
            // The two %s slots take groundprice and then distributedprice, in that order; a null
            // field is printed as the text "null" by String.format.
            String des = String.format("说明:\n地面集中式每瓦投资单价参照:%s元/w\n分布式每瓦投资单价参照:%s元/w", bean.groundprice, bean.distributedprice);
            mTvInfos.setText(des);
        }
    }

    /**
     * The activity must be started with extras that contain "cal_result" holding a CalculateBean;
     * with no extras at all, getExtras() returns null and this line throws.
     */
    private void initDatas() {
        bean = (CalculateBean) getIntent().getExtras().getSerializable("cal_result");
    }

    /**
     * The back button is wired without a field, and the two action buttons are kept in fields; all
     * three use this activity as their click listener.
     */
    private void initViews() {
        mTvAddress = (TextView) findViewById(R.id.result_pro_city);
        mTvFenbuType = (TextView) findViewById(R.id.result_fenbu_type);
        mTvInstallGuimo = (TextView) findViewById(R.id.result_guimo_tv);
        mTvBestAngle = (TextView) findViewById(R.id.result_best_angle);
        mTvNationSubsidy = (TextView) findViewById(R.id.result_state_subsidies_tv);
        mTvNationSubsidyY = (TextView) findViewById(R.id.result_state_subsidies_yeartv);
        mTvProSubside = (TextView) findViewById(R.id.result_provice_subsidies_tv);
        mTvProSubsidyY = (TextView) findViewById(R.id.result_provice_subsidies_yeartv);
        mTvCitySubside = (TextView) findViewById(R.id.result_city_subsidies_tv);
        mTvCitySubsidyY = (TextView) findViewById(R.id.result_city_subsidies_yeartv);
        mTvFirstInstallSubsidy = (TextView) findViewById(R.id.result_first_install_tv);
        mTvBenchmarkprice = (TextView) findViewById(R.id.result_model_price);
        mTvDesulfurizationprice = (TextView) findViewById(R.id.result_area_desulfurization_tv);
        mTvYearsunhours = (TextView) findViewById(R.id.result_year_cumulative_sun_tv);
        mTvDaysunhours = (TextView) findViewById(R.id.result_year_sun_hours_tv);
        mTvMaxdaysunhours = (TextView) findViewById(R.id.result_peak_sun_hours_tv);
        mTvYearDian = (TextView) findViewById(R.id.result_year_fadianliang_tv);
        mTvDayDian = (TextView) findViewById(R.id.result_day_fadianliang_tv);
        mTvYearIncome = (TextView) findViewById(R.id.result_year_income_tv);
        mTvYearDianShouyi = (TextView) findViewById(R.id.result_year_fadian_income_tv);
        mTvAllTouzi = (TextView) findViewById(R.id.result_invest_sum_tv);
        mTvFeedbackYear = (TextView) findViewById(R.id.result_invest_huibao_tv);
        mTvCO2 = (TextView) findViewById(R.id.result_year_CO2_reduce_tv);
        mTvInfos = (TextView) findViewById(R.id.calculate_result_infor_tv);
        findViewById(R.id.btn_back).setOnClickListener(this);
        btn_sendrs = (Button) findViewById(R.id.sendrs);
        btn_yixiang = (Button) findViewById(R.id.yixiang);
        btn_sendrs.setOnClickListener(this);
        btn_yixiang.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.yixiang:
                Intent it = new Intent(mContext, RooftopSubmitActivity.class);
                startActivity(it);
                break;
            case R.id.sendrs:
                // The screenshot is taken before the text is built, and shareText receives null as
                // its last argument, where the web screen passes its page URL.
                ScreenShot.shoot(mContext, mPicPath);
                InitShareMsg();
                // Uses the same service descriptor string as CommonWebActivity.
                UMSocialService controller = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share",
                        RequestType.SOCIAL);
                ShareController.shareText(controller, mContext, mContentShare, null);
                break;
        }
    }

    /**
     * Inserts area, square, investmentAmount and yearPowerProfit into fixed promotional text; it
     * reads bean without a null check, so bean must have been loaded.
     */
    private void InitShareMsg() {
        mContentShare = "我在" + bean.area + "投建" + bean.square + "MW光伏电站，投资试算约 "
                + bean.investmentAmount + "万元，年收益" + bean.yearPowerProfit + "万元。我也推荐您下载光伏云APP，永久免费瞬间提升效率。猛戳链接下载安装光伏云APP: http://app.pvcloud.example";
    }
}
