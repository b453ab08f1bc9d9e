/*
 * Shows template cards in a pull-to-refresh staggered grid, filled by LingModule.getTemplatesList.
 * One callback may report a local list, which is appended, and a network list, which replaces the
 * shown list when it reports an update. Pulling down clears the grid and reloads when the network
 * is available; tapping a card logs an analytics event and opens TemplateActivity with that
 * template.
 */
package com.talderel.xiaoling.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TemplateActivity;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.TemplateInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.NetUtil;
import com.talderel.xiaoling.view.PullToRefreshStaggeredGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 精选模板
 *
 */
public class TemplatesSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener,
    PullToRefreshBase.OnRefreshListener2<StaggeredGridView> {

  private LingModule mLingModule;
  private StaggeredGridView mStaggeredGV;
  private StaggeredGVAdapter mAdapter;
  private List<TemplateInfo> mTemplatesList;
  private PullToRefreshStaggeredGridView mPullableView;
  /**
   * Start page passed with each request; refresh resets it to 0.
   */
  private int mStartPage = 0;
  /**
   * Page size passed with every request.
   */
  private static final int PAGE_COUNT_PER_LOAD = 100;
  private ImageLoader mImageLoader;
  private DisplayImageOptions options;
  /**
   * Reads the mTemplatesList field on every call instead of holding its own list, so it follows
   * the field even after the network callback replaces it.
   */
  private class StaggeredGVAdapter extends BaseAdapter {

    private class ViewHolder {
      DynamicHeightImageView ivPic;
      TextView tvTitle;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
      ViewHolder holder;

      if (converView == null) {
        converView = LayoutInflater.from(getActivity()).inflate(R.layout.item_staggered_gv_templates, parent, false);
        holder = new ViewHolder();
        holder.ivPic = (DynamicHeightImageView) converView.findViewById(R.id.tv_template);
        holder.tvTitle = (TextView) converView.findViewById(R.id.tv_title);
        converView.setTag(holder);
      } else {
        holder = (ViewHolder) converView.getTag();
      }

      TemplateInfo info = mTemplatesList.get(position);
      // The height ratio is set before the image so the cell keeps its shape while a remote image
      // is still loading.
      holder.ivPic.setHeightRatio(info.heightRatio);
      // A template that already holds a bitmap is shown directly; otherwise the loader fetches
      // webUrl.
      if(info.image==null){
        mImageLoader.displayImage(info.webUrl, holder.ivPic,options);
      }else{
        holder.ivPic.setImageBitmap(info.image);	  
      }
      holder.tvTitle.setText(info.title);
      return converView;
    }

    @Override
    public int getCount() {
      return mTemplatesList.size();
    }

    @Override
    public Object getItem(int position) {
      // getItem and getItemId return fixed values; onItemClick indexes mTemplatesList by position
      // instead.
      return null;
    };

    @Override
    public long getItemId(int position) {
      return 0;
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mImageLoader=ImageLoader.getInstance();
    options=ImageTools.getImageLoaderOptions(getActivity(), 8);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.fragment_template_select, container, false);

    mLingModule = new LingModule(getActivity());
    // The list and adapter must exist before loadTemplates, whose callbacks write to them.
    mTemplatesList = new ArrayList<TemplateInfo>();
    mAdapter = new StaggeredGVAdapter();

    mPullableView = (PullToRefreshStaggeredGridView) layout.findViewById(R.id.pgv_myling_templates);
    // Only pull-down is enabled, so refreshes arrive through onPullDownToRefresh.
    mPullableView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    mPullableView.setOnRefreshListener(this);

    mStaggeredGV = mPullableView.getRefreshableView();
    mStaggeredGV.setAdapter(mAdapter);
    mStaggeredGV.setOnItemClickListener(this);

    loadTemplates();

    return layout;
  }

  private void loadTemplates() {
    mLingModule.getTemplatesList(1, 1, mStartPage, PAGE_COUNT_PER_LOAD,
        new ApiCallback() {
          @Override
          public void onGetLocalTemplatesComplete(boolean success, List<TemplateInfo> list) {
            if (success) {
              // Local results are added to what is already shown.
              mTemplatesList.addAll(list);
              mAdapter.notifyDataSetChanged();
            }
          }

          @Override
          public void onGetNetworkTemplatesComplete(boolean success, boolean hasUpdate, List<TemplateInfo> list,
              String errStr) {
            // Runs for every network result, so the pull indicator stops whether the request
            // succeeds or not.
            mPullableView.onRefreshComplete();

            // An update with an empty list leaves the current templates in place; an error toast
            // appears only when nothing is shown, e.g. after a failed first load.
            if (success && hasUpdate) {
              if (list.size() == 0) {
              } else {
                mTemplatesList = list;
                mAdapter.notifyDataSetChanged();
              }
            } else if (!success && mTemplatesList.isEmpty()) {
              // Nothing to show, so the user is told why.
              TipTools.shortToast(getActivity(), errStr);
            }
          }
        });
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    TemplateInfo info=mTemplatesList.get(position);
    Map<String, String> map_value=new HashMap<String, String>();
    map_value.put("templateId", String.valueOf(info.id));
    map_value.put("templateName", info.title);
    // Records a TEMPLATE event with the template id and title, with value 1.
    MobclickAgent.onEventValue(getActivity(), "TEMPLATE", map_value, 1);
    TemplateActivity.actionStart(getActivity(),info);
  }

  @Override
  public void onPullDownToRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
    refresh();
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
    loadTemplates();
  }
  
  /**
   * 下拉刷新
   */
  @Override
  public void refresh() {
    // Without a network the indicator stops and the current templates stay; with one the grid is
    // emptied before the reload so old cards do not linger.
    if (NetUtil.isNetworkAvailable(getActivity())) {
      mTemplatesList.clear();
      mAdapter.notifyDataSetChanged();
      mStartPage = 0;
      loadTemplates();
    } else {
      mPullableView.onRefreshComplete();
      TipTools.shortToast(getActivity(), "网络不给力哦！");
    }
  }

}
