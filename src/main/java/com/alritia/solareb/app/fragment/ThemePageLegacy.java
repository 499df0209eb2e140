/*
 * Shows a paged list of forum themes for one of several categories, picked through a row of
 * buttons, with pull-to-refresh, load-more, a filter entry point and a guide overlay. The menu id
 * in the fragment arguments picks the category set in initCategory, and initCategoryButtons builds
 * one button per category. Each refresh or load-more starts an UpdateThread that captures the
 * current category and page, fetches the filter list and then one theme page, and posts both
 * results to MyHandler. The handler drops results tagged with any category other than the current
 * one, then replaces or appends mListData, which ThemeListAdapter renders.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.app.ThemeDetails;
import com.alritia.solareb.app.ThemeFilterActvity;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.bean.ThemeFilter;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.net.parser.ThemeFilterParser;
import com.alritia.solareb.net.parser.ThemeParser;
import com.alritia.solareb.ui.XListView;
import com.alritia.solareb.ui.XListView.IXListViewListener;
import com.alritia.solareb.util.AsynImageLoader;
import com.alritia.solareb.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class ThemePageLegacy extends BaseFragment implements OnClickListener,
        IXListViewListener, OnItemClickListener
{
    /**
     * Forum id whose rows show all their attachments in a grid. For every other forum,
     * UpdateThread turns the first attachment into the row figure instead.
     */
    public static final int FORUMID_HUIYUANXIU = 42;

    /**
     * Message codes UpdateThread sends to MyHandler: page 0 finished, a later page finished, and
     * filter list received.
     */
    private final int MSG_REFRESH_THEME_END = 1;
    private final int MSG_LOADMORE_THEME_END = 2;
    private final int MSG_UPDATE_FILTER_DONE = 3;

    private Activity mContext = null;
    /**
     * Built with the fragment, so it runs its messages on the looper of the thread that constructs
     * the fragment. All list and view changes from loads happen there.
     */
    private MyHandler mHandler = new MyHandler();

    private DisplayMetrics mDM = null;

    /**
     * Page last requested. A refresh sets it to 0, load-more raises it by one, and the handler
     * lowers it again when that page fails.
     */
    private int mPageNo = 0;
    /**
     * The most recent worker. Load-more only starts a new one when this one exists and has
     * finished, so only one load-more runs at a time.
     */
    private UpdateThread mThread = null;

    private XListView mListView = null;
    private ThemeListAdapter mAdapter = new ThemeListAdapter();
    /**
     * Rows the adapter shows. Only the handler and a category switch change this list.
     */
    private List<Theme> mListData = new ArrayList<Theme>();

    private LinearLayout mContainerCategory = null;
    /**
     * The category whose results are accepted. initCategory sets it to the first entry of
     * mListCategory, and each category button click replaces it.
     */
    private ThemeCategory mCurCategory = null;
    private List<ThemeCategory> mListCategory = new ArrayList<ThemeCategory>();

    private GlobalConfig gConfig = GlobalConfig.getInstance();
    /**
     * Filter list for the current category. It stays null until UpdateThread delivers one, and
     * while it is null the filter button does nothing.
     */
    private List<ThemeFilter> mListThemeFilter = null;
    /**
     * Replaced in onCreate by the "extra_menu_item_id" argument. initCategory gives the values 13,
     * 14 and 18 their own category sets; any other value gets all nine categories.
     */
    private int mMenuId = -1;
    private String mMenuName = "";

    private View mLayoutCategory = null;
    private Button mBtnFilter = null;
    private View mIvUserGuide = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // getArguments() is dereferenced below, so the fragment must be created with arguments.
        // The display metrics are kept to turn dp sizes into pixels when the category buttons are
        // built.
        mContext = getActivity();
        mDM = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(mDM);

        mMenuId = this.getArguments().getInt("extra_menu_item_id");
        mMenuName = this.getArguments().getString("extra_menu_item_name");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Stops a running load and every image task, so no network work continues for a destroyed
        // fragment.
        if (mThread != null && mThread.isAlive())
        {
            // cancel http request
            Transport.getInstance().cancelLastRequest();
            mThread.interrupt();
            mThread = null;
        }
        // Runs even when no load is active, because image loads started by the adapter can outlive
        // the worker thread.
        gConfig.getImageLoader().stopAllTask();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.theme_page, null);
        
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText(mMenuName);

        mListView = (XListView) view.findViewById(R.id.list_theme_page_themes);
        mListView.setOnItemClickListener(this);
        mListView.setXListViewListener(this);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setAdapter(mAdapter);

        mContainerCategory = (LinearLayout) view
                .findViewById(R.id.container_theme_page_category);

        mLayoutCategory = view
                .findViewById(R.id.layout_theme_page_category);

        mBtnFilter = (Button) view.findViewById(R.id.btn_theme_page_filter);
        mBtnFilter.setOnClickListener(this);
        view.findViewById(R.id.btn_theme_page_suishoupai).setOnClickListener(
                this);
        view.findViewById(R.id.btn_theme_page_touzi).setOnClickListener(this);
        mIvUserGuide = view.findViewById(R.id.iv_user_guide_home);
        mIvUserGuide.setOnClickListener(this);

        // The guide overlay is shown only when GlobalConfig.firstInit(true) returns true. A tap on
        // the overlay hides it, in onClick.
        if (GlobalConfig.getInstance().firstInit(true))
        {
            mIvUserGuide.setVisibility(View.VISIBLE);
        }
        else
        {
            mIvUserGuide.setVisibility(View.GONE);
        }

        // initCategory uses mLayoutCategory and mBtnFilter, which are looked up above.
        // initCategoryButtons needs the mCurCategory that initCategory sets. This order must
        // therefore stay as it is.
        initCategory();
        initCategoryButtons();

        // Asks the list to start loading the first page. Load-more stays off (set above) until the
        // handler receives a non-empty page 0.
        mListView.startRefresh();

        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Every category button shares this id (set in initCategoryButtons) and carries its
            // ThemeCategory as its tag. ThemeCategory does not override equals, so this is an
            // identity check, and clicking the current category does nothing.
            case R.id.btn_home_page_category:
            {
                ThemeCategory category = (ThemeCategory) v.getTag();
                if (!mCurCategory.equals(category))
                {
                    // mCurCategory is switched first. Any result the old thread still posts
                    // carries the old forum id in arg1, so the handler will drop it.
                    mCurCategory = category;

                    // Only the newly chosen button gets the scroll2x background; every other
                    // button's background is cleared.
                    for (ThemeCategory item : mListCategory)
                    {
                        if (mCurCategory.equals(item))
                        {
                            item.button
                                    .setBackgroundResource(R.drawable.scroll2x);
                        }
                        else
                        {
                            item.button.setBackgroundDrawable(null);
                        }
                    }

                    // The filter button is shown only while the category named "电站" is current.
                    if (mCurCategory.name.equals("电站"))
                    {
                        mBtnFilter.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mBtnFilter.setVisibility(View.GONE);
                    }

                    // The image tasks and the running load both belong to the old category, so
                    // they are stopped before the new load starts.
                    gConfig.getImageLoader().stopAllTask();

                    if (mThread != null && mThread.isAlive())
                    {
                        // cancel http request
                        Transport.getInstance().cancelLastRequest();
                        mThread.interrupt();
                        mThread = null;
                    }
                    // Dropping the old filter keeps the filter button inert until the new
                    // category's filter list arrives.
                    if (mListThemeFilter != null)
                    {
                        mListThemeFilter.clear();
                        mListThemeFilter = null;
                    }

                    // The old rows are cleared and the adapter notified, so stale rows never show
                    // under the new category while its first page loads.
                    mListData.clear();

                    // force redraw
                    mAdapter.notifyDataSetChanged();
                    // Resets both indicators, which the cancelled thread may have left running,
                    // before a fresh refresh begins.
                    mListView.stopRefresh();
                    mListView.stopLoadMore();

                    // Load-more is turned off, so no later page can be requested for the new
                    // category before its page 0 arrives.
                    mListView.setPullLoadEnable(false);
                    mListView.startRefresh();
                }
                break;
            }
            case R.id.btn_theme_page_touzi:
                SlidingActivity.showCenter(4);
                break;
            case R.id.btn_theme_page_filter:
                // Opens the filter screen only once a filter list has arrived. The intent carries
                // no data.
                if (mListThemeFilter != null)
                {
                    Intent filter = new Intent(mContext,
                            ThemeFilterActvity.class);
                    mContext.startActivity(filter);
                }
                break;
            case R.id.btn_theme_page_suishoupai:
                SlidingActivity.showCenter(2);
                break;
            case R.id.iv_user_guide_home:
                mIvUserGuide.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        Theme theme = (Theme) parent.getAdapter()
                .getItem(position);
        if (theme != null)
        {
            // Uses the same "extra_theme_parcel" key as the row's own click listener in getView.
            Intent intent = new Intent(mContext, ThemeDetails.class);
            intent.putExtra("extra_theme_parcel", theme);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onRefresh(XListView listView)
    {
        refreshThemeList();
    }

    @Override
    public void onLoadMore(XListView listView)
    {
        loadMoreThemeList();
    }

    private void initCategory()
    {
        // Menu 13 gets a single category with the category bar hidden. Menu 14 gets seven
        // categories. Menu 18 gets a single category with both the bar and the filter button
        // hidden. Any other id gets all nine categories.
        if (mMenuId == 13)
        {
            mListCategory.add(new ThemeCategory(2, "电站", true));
            mLayoutCategory.setVisibility(View.GONE);
        }
        else if (mMenuId == 14)
        {
            mListCategory.add(new ThemeCategory(39, "动向", true));
            mListCategory.add(new ThemeCategory(38, "观点", true));
            mListCategory.add(new ThemeCategory(64, "企业财报", true));
            mListCategory.add(new ThemeCategory(36, "招投标", true));
            mListCategory.add(new ThemeCategory(37, "价格", true));
            mListCategory.add(new ThemeCategory(51, "政策", true));
            mListCategory.add(new ThemeCategory(58, "供求", true));
            mBtnFilter.setVisibility(View.GONE);
        }
        else if (mMenuId == 18)
        {
            mListCategory.add(new ThemeCategory(FORUMID_HUIYUANXIU, "会员秀", true));
            mLayoutCategory.setVisibility(View.GONE);
            mBtnFilter.setVisibility(View.GONE);
        }
        else
        {
            mListCategory.add(new ThemeCategory(FORUMID_HUIYUANXIU, "会员秀", true));
            mListCategory.add(new ThemeCategory(2, "电站", true));
            mListCategory.add(new ThemeCategory(39, "动向", true));
            mListCategory.add(new ThemeCategory(38, "观点", true));
            mListCategory.add(new ThemeCategory(64, "企业财报", true));
            mListCategory.add(new ThemeCategory(36, "招投标", true));
            mListCategory.add(new ThemeCategory(37, "价格", true));
            mListCategory.add(new ThemeCategory(51, "政策", true));
            mListCategory.add(new ThemeCategory(58, "供求", true));
            mBtnFilter.setVisibility(View.GONE);
        }

        // Every branch above adds at least one category, so mCurCategory is always set here.
        // onClick, getView and the handler all dereference it.
        if (mListCategory.size() > 0)
        {
            mCurCategory = mListCategory.get(0);
        }
    }

    private void initCategoryButtons()
    {
        for (int i = 0; i < mListCategory.size(); i++)
        {
            ThemeCategory item = mListCategory.get(i);

            Button button = new Button(mContext);
            // The shared id routes all category buttons to a single case in onClick, where the tag
            // tells them apart.
            button.setId(R.id.btn_home_page_category);
            button.setText(item.name);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setOnClickListener(this);
            button.setTag(item);
            // Five dp of padding on each side; for example, at density 2 this is 10 px.
            button.setPadding((int) (mDM.density * 5), 0,
                    (int) (mDM.density * 5), 0);

            item.button = button;

            // Measures the label in pixels at the button's text size. Any width under 128 px is
            // raised to 128. For example, at density 2 a label of 90 px becomes 128, and the
            // button is 10 + 128 + 10 = 148 px wide and 80 px tall.
            Paint paint = new Paint();
            paint.setTextSize(button.getTextSize() * button.getTextScaleX());
            int width = (int) paint.measureText(button.getText().toString());
            if (width < 128)
            {
                width = 128;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    button.getPaddingLeft() + width + button.getPaddingRight(),
                    (int) (40 * mDM.density));
            params.gravity = Gravity.CENTER_VERTICAL;
            // Each button gets a 5 dp left margin. Only the last one also gets a 5 dp right
            // margin, which closes the row.
            if (i == mListCategory.size() - 1)
            {
                params.setMargins((int) (mDM.density * 5), 0,
                        (int) (mDM.density * 5), 0);
            }
            else
            {
                params.setMargins((int) (mDM.density * 5), 0, 0, 0);
            }
            mContainerCategory.addView(button, params);
            // Highlights the starting category the same way onClick highlights a new choice.
            if (mCurCategory.equals(item))
            {
                item.button.setBackgroundResource(R.drawable.scroll2x);
            }
            else
            {
                item.button.setBackgroundDrawable(null);
            }
        }
    }

    private void refreshThemeList()
    {
        // Page 0 makes the worker send a refresh message, which replaces the list instead of
        // appending to it.
        mPageNo = 0;
        mThread = new UpdateThread();
        mThread.start();
    }

    private void loadMoreThemeList()
    {
        // mPageNo is raised before the thread is built, because the thread captures mPageNo in its
        // field initializer. For example, 0 becomes 1, and the thread asks for page 1.
        if (mThread != null && !mThread.isAlive())
        {
            mPageNo++;
            mThread = new UpdateThread();
            mThread.start();
        }
    }

    class ThemeListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mListData.size();
        }

        @Override
        public int getViewTypeCount()
        {
            // Position 0 has its own view type. Its recycled view is therefore only reused for
            // position 0, and views from other rows are never reused for it.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            // the first item uses its own view type
            return (position == 0) ? 0 : 1;
        }

        @Override
        public Object getItem(int position)
        {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // Listeners are attached once per inflated view. They read the theme from tags that
            // are set again on every bind, so a recycled row acts on the theme it currently shows.
            if (convertView == null)
            {
                convertView = mContext.getLayoutInflater().inflate(
                        R.layout.theme_page_list_item, null);
                holder = new ViewHolder();

                holder.parent = convertView
                        .findViewById(R.id.container_theme_page_list_item);
                holder.parent.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Theme theme = (Theme) v.getTag();
                        Intent intent = new Intent(mContext,
                                ThemeDetails.class);
                        intent.putExtra("extra_theme_parcel", theme);
                        mContext.startActivity(intent);
                    }
                });

                holder.ivFigure = (ImageView) convertView
                        .findViewById(R.id.iv_theme_page_list_img);
                holder.tvSubject = (TextView) convertView
                        .findViewById(R.id.tv_theme_page_list_subject);
                holder.tvMessage = (TextView) convertView
                        .findViewById(R.id.tv_theme_page_list_message);
                holder.tvIssuer = (TextView) convertView
                        .findViewById(R.id.tv_theme_page_list_issuer);
                holder.tvComCount = (TextView) convertView
                        .findViewById(R.id.tv_theme_page_list_commentCount);
                holder.gridAttach = (GridView) convertView
                        .findViewById(R.id.grid_theme_page_list_attach);
                holder.gridAttach
                        .setOnItemClickListener(new OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(
                                    AdapterView<?> adapterView, View view,
                                    int position, long id)
                            {
                                // The grid's tag holds the bound theme. The click position indexes
                                // attachList in the same order AttachAdapter uses.
                                final Theme theme = (Theme) adapterView
                                        .getTag();
                                final ThemeAttach attach = theme.attachList
                                        .get(position);

                                final Dialog dialog = new Dialog(mContext,
                                        R.style.Dialog_Fullscreen);
                                dialog.setContentView(R.layout.full_screen_imageview);
                                ImageView ivImage = (ImageView) dialog
                                        .findViewById(R.id.iv_full_screen_imageview);
                                // Only a valid URL is loaded, and only a non-null bitmap is set
                                // here. A tap on the full-screen image closes the dialog.
                                if (attach.filepath != null
                                        && URLUtil.isValidUrl(attach.filepath))
                                {
                                    Bitmap bit = gConfig.getImageLoader()
                                            .loadDrawableFromNetOrigin(
                                                    ivImage, attach.filepath);
                                    if (bit != null)
                                    {
                                        ivImage.setImageBitmap(bit);
                                    }
                                }
                                ivImage.setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Theme theme = mListData.get(position);
            // With a valid figure URL, the loader's result is set exactly as returned, null
            // included. Without one, the default head image is used, so a recycled row never keeps
            // the previous row's figure.
            if (theme.figure != null && URLUtil.isValidUrl(theme.figure))
            {
                Bitmap bitFigure = gConfig.getImageLoader().loadDrawableFromNet(
                        holder.ivFigure, theme.figure);

                holder.ivFigure.setImageBitmap(bitFigure);
            }
            else
            {
                holder.ivFigure.setImageResource(R.drawable.head_default);
            }
            holder.tvSubject.setText(theme.subject);
            holder.tvMessage.setText(theme.message);
            // Both labels are built from theme fields: the client type and the comment count.
            holder.tvIssuer.setText("来自" + theme.clientType + "客户端");
            holder.tvComCount.setText("评论数：" + theme.commentCount);

            // The attachment grid appears only while the current category is that forum, and each
            // bind gives it a new AttachAdapter for the theme. The tag lets the grid's click
            // listener find that theme.
            if (mCurCategory.forumId == FORUMID_HUIYUANXIU)
            {
                holder.gridAttach.setVisibility(View.VISIBLE);
                holder.gridAttach.setAdapter(new AttachAdapter(theme));

                holder.gridAttach.setTag(theme);
            }
            else
            {
                holder.gridAttach.setVisibility(View.GONE);
            }

            // The tag is refreshed on every bind, so a tap on a recycled row opens the theme it
            // shows now.
            holder.parent.setTag(theme);

            return convertView;
        }

        class ViewHolder
        {
            View parent;
            ImageView ivFigure;
            TextView tvSubject;
            TextView tvMessage;
            TextView tvIssuer;
            TextView tvComCount;
            GridView gridAttach;
        }
    }

    /**
     * One entry in the category bar. initCategoryButtons fills in button; it is null until then.
     */
    class ThemeCategory
    {
        int forumId;
        String name;
        boolean visible;

        Button button;

        public ThemeCategory(int _forumId, String _name, boolean _visible)
        {
            forumId = _forumId;
            name = _name;
            visible = _visible;
            button = null;
        }
    }

    class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Each message carries the forum id of the category its load was started for. A load
            // of another category than the current one (a category switch dropped it) is ignored,
            // so its rows and filter never reach the new category.
            if (msg.arg1 != mCurCategory.forumId)
            {
                return;
            }
            switch (msg.what)
            {
                case MSG_REFRESH_THEME_END:
                    // Only the failure path sends a null obj. In that case the current rows stay,
                    // and only the refresh indicator stops.
                    if (msg.obj != null)
                    {
                        mListData.clear();
                        mListData.addAll((List<Theme>) msg.obj);
                        // Load-more is turned on only when page 0 returned rows. An empty page 0
                        // leaves it as it was.
                        if (mListData.size() > 0)
                        {
                            mListView.setPullLoadEnable(true);
                        }

                        mAdapter.notifyDataSetChanged();
                    }

                    mListView.stopRefresh();
                    break;
                // Pages are appended in arrival order. A failed page (its number in arg2) stops
                // the load-more indicator and, unless a refresh has reset the count since, is asked
                // for again by the next load-more.
                case MSG_LOADMORE_THEME_END:
                    if (msg.obj != null)
                    {
                        mListData.addAll((List<Theme>) msg.obj);

                        mAdapter.notifyDataSetChanged();
                    }
                    else if (mPageNo == msg.arg2)
                    {
                        mPageNo--;
                    }

                    mListView.stopLoadMore();
                    break;
                case MSG_UPDATE_FILTER_DONE:
                    // Replaces any earlier list. The filter message is sent before the page
                    // message from the same thread, so it is handled first.
                    mListThemeFilter = (List<ThemeFilter>) msg.obj;
                    break;
            }
        }
    }

    class AttachAdapter extends BaseAdapter
    {
        /**
         * The shared loader that onDestroy and a category switch stop.
         */
        private AsynImageLoader _ImageLoader = GlobalConfig.getInstance().getImageLoader();
        private Theme _theme;

        public AttachAdapter(Theme theme)
        {
            _theme = theme;
        }

        @Override
        public int getCount()
        {
            return _theme.attachList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _theme.attachList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A fresh view is inflated on every call, and convertView is never reused.
            View view = mContext.getLayoutInflater().inflate(
                    R.layout.theme_details_attach_grid_item, null);
            ImageView ivImage = (ImageView) view
                    .findViewById(R.id.iv_theme_details_attach_item_img);
            ThemeAttach attach = _theme.attachList.get(position);
            // Only a valid URL is loaded, and only a non-null result is set.
            if (attach.filepath != null
                    && URLUtil.isValidUrl(attach.filepath))
            {
                Bitmap bit = _ImageLoader.loadDrawableFromNet(ivImage,
                        attach.filepath);
                if (bit != null)
                {
                    ivImage.setImageBitmap(bit);
                }
            }
            return view;
        }
    }

    /**
     * Loads one page for the current category. On every run it first fetches the filter list, then
     * the theme page given by mPageNo when the thread was created. Page 0 results replace the list
     * and later pages are appended.
     */
    class UpdateThread extends Thread
    {
        /**
         * Both values are captured when the thread is constructed. Later clicks that change
         * mPageNo or mCurCategory do not affect this run.
         */
        int pageNo = mPageNo;
        ThemeCategory category = mCurCategory;

        @Override
        public void run()
        {
            // get filter
            BaseParserResult res = Transport.getInstance().getThemeFilter(
                    category.forumId, 0);
            if (res.code >= 0)
            {
                Message msg = new Message();
                msg.what = MSG_UPDATE_FILTER_DONE;

                List<ThemeFilter> list = ThemeFilterParser.parse(res.data);
                msg.obj = list;
                // arg1 tags each message with this run's forum id, which the handler compares with
                // the current category.
                msg.arg1 = category.forumId;
                mHandler.sendMessage(msg);
            }

            res = Transport.getInstance().getThemeList(category.forumId,
                    pageNo, "", "", "");
            if (res.code >= 0)
            {
                List<Theme> list = ThemeParser.parse(res.data);
                // The loop dereferences attachList, so every parsed theme must have a non-null
                // attachList.
                for (Theme theme : list)
                {
                    theme.forumId = category.forumId;
                    // Outside that forum, a theme with attachments takes the first attachment's
                    // path as its figure, overwriting any figure it already had.
                    if (category.forumId != FORUMID_HUIYUANXIU
                            && theme.attachList.size() > 0)
                    {
                        theme.figure = theme.attachList.get(0).filepath;
                    }
                }
                // Page 0 is reported as a refresh, which replaces the rows. Any later page is
                // reported as load-more, which appends them.
                if (pageNo == 0)
                {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_THEME_END;
                    msg.obj = list;
                    msg.arg1 = category.forumId;
                    mHandler.sendMessage(msg);
                }
                else
                {
                    Message msg = new Message();
                    msg.what = MSG_LOADMORE_THEME_END;
                    msg.obj = list;
                    msg.arg1 = category.forumId;
                    mHandler.sendMessage(msg);
                }
            }
            else
            {
                // On failure no obj is sent, and arg2 carries the page. For example, if page 3
                // fails while mPageNo is 3, the handler sets mPageNo to 2, so the next load-more
                // asks for page 3 again.
                if (pageNo == 0)
                {
                    mHandler.obtainMessage(MSG_REFRESH_THEME_END, category.forumId, pageNo).sendToTarget();
                }
                else
                {
                    mHandler.obtainMessage(MSG_LOADMORE_THEME_END, category.forumId, pageNo).sendToTarget();
                }
                // Shows the server's message from the failed result.
                Utility.showToast(mContext, res.message);
            }
        }
    }
}
