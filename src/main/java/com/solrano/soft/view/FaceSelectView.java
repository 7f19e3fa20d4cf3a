/*
 * Emoticon picker with static helpers for face codes. paintFaces sizes a grid of 80px icons to the
 * screen, splits the 32 faces into pages and fills a WorkspaceView with one GridView per page,
 * while PageHintBar follows the current page. It runs at construction and again on each
 * configuration change. A tapped icon reaches the registered listener as its index across all
 * faces, which getIconCode turns back into a bracketed code. Face images are found by the resource
 * name "f_" plus a 1-based index.
 */
package com.solrano.soft.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrano.base.ui.view.WorkspaceView;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.app.SoftApp;

import java.util.ArrayList;
import java.util.List;

public class FaceSelectView extends LinearLayout
{
	
	/**
	 * The position of each code matches face resource f_(position + 1) in the lookups below.
	 */
	private static final String[] FaceCodeArray={"[胜利]","[摆酷]","[暴汗]","[晕了]",
		"[大笑]","[脸红]","[偷笑]","[流泪]","[色色]","[惊讶]",
		"[抽烟]","[疑问]","[调皮]","[飞吻]","[愤怒]",	"[害羞]",
		"[别吵]","[欢迎]","[微笑]","[睡觉]",	"[送花]",	"[闭嘴]",	
		"[再见]","[擦汗]","[发呆]","[可怜]","[抓狂]",	"[亲亲]",	
		"[鄙视]"	,	"[咒骂]","[好困]","[囧囧]"};
	static final int FACE_NUM = 32;//表情总数
	private final int ICON_WIDTH = 80 ;//表情图标宽高固定为80

	private PageHintBar mPageHintBar;
	private WorkspaceView mWorkspace;
	
	private int mRows;//表情行数
	private int mMaxFaceSumOnePage;// 每页允许的表情数
	private int mMaxFaceSumOneRow;// 每行允许的表情数
	private int mPageSum ;
	private List<int[]> mFaceIdsInPages;
	private GaAdapter mGaAdapter;
	

	public void free(){

	}
	
	public FaceSelectView(Context context)
	{
		super(context);
		initView();
		initData();
	}
	
	public FaceSelectView(Context context, AttributeSet attr)
	{
		super(context, attr);
		initView();
		initData();
	}
	
	public void initView(){
		
		setOrientation(LinearLayout.VERTICAL);
		mWorkspace = new WorkspaceView(getContext(), null);
		mWorkspace.setLayoutParams(ViewHelper.getLLParam(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		addView(mWorkspace);
		mPageHintBar = new PageHintBar(getContext());
		mPageHintBar.setLayoutParams(ViewHelper.getLLParam(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mPageHintBar);
		// 当表情翻页的时候改变点
		mWorkspace.setOnScreenChangeListener(new WorkspaceView.OnScreenChangeListener()
		{
			@Override
			public void toScreen(int currentScreen)
			{
				mPageHintBar.setLightUp(currentScreen);
			}
		});
	}
	
	public void initData(){
		paintFaces();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		paintFaces();
	}
	
	//根据当前屏幕布局来调整表情的显示布局
	public void paintFaces()
	{
	    Resources resources = getResources();
	    int screenWidth = resources.getDisplayMetrics().widthPixels;
	    // Two rows in landscape, three otherwise.
	    mRows = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 3;
		// 每行允许的表情数
		mMaxFaceSumOneRow = screenWidth / ICON_WIDTH;
		// 每页允许的表情数
		mMaxFaceSumOnePage = mMaxFaceSumOneRow * mRows;
		// Ceiling of FACE_NUM over faces per page. A 720px portrait screen gives 9 per row, 27 per
		// page, and (31 / 27) + 1 = 2 pages.
		mPageSum = (FACE_NUM - 1) / (mRows * mMaxFaceSumOneRow) + 1;
		mFaceIdsInPages = new ArrayList<int[]>();
		for (int i = 0; i < mPageSum; i++)
		{
			int start = mMaxFaceSumOnePage * i;
			// The last page holds the remainder. In the 720px example, page 1 starts at 27 and
			// gets min(27, 5) = 5 ids, f_28 to f_32.
			int[] tmpFaceIds = new int[Math.min(mMaxFaceSumOnePage, FACE_NUM
					- start)];
			for (int j = 1; j <= tmpFaceIds.length; j++)
			{
				tmpFaceIds[j - 1] = ViewHelper.getResourceId(getContext(),
						"f_" + (start + j));
			}
			mFaceIdsInPages.add(tmpFaceIds);
		}
		// Old pages are dropped before rebuilding, so repeated calls do not stack pages.
		mWorkspace.removeAllViews();
		// The height fits exactly mRows rows of icons.
		mWorkspace.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, mRows * ICON_WIDTH));
		mPageHintBar.setTotalPages(mPageSum);
		mGaAdapter = new GaAdapter(getContext(), mFaceIdsInPages);
		for(int i = 0 ; i < mGaAdapter.getCount(); i ++){
			 // A null convertView makes GaAdapter build a fresh GridView for each page.
			 mWorkspace.addView(mGaAdapter.getView(i, null, null));
		}
	}
	
	/**
	 * Receives the index across all faces, not the index within a page.
	 */
	private AdapterView.OnItemClickListener mFaceClickListener ;
	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener){
		mFaceClickListener = itemClickListener;
	}
	
	/**
	 * Adapter over pages, where each position is one page rendered as a GridView with
	 * mMaxFaceSumOneRow columns.
	 */
	public class GaAdapter extends BaseAdapter
	{
		private Context mContext = null;
		private List<int[]> mFaceIdsInPages = new ArrayList<int[]>();

		public GaAdapter(Context context, List<int[]> faceIdsInPages)
		{
			this.mContext = context;
			this.mFaceIdsInPages = faceIdsInPages;
		}

		@Override
		public int getCount()
		{
			return mFaceIdsInPages.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			GridView gridView = null;
			if (convertView == null)
			{
				gridView = new GridView(mContext);
				gridView.setLayoutParams(new Gallery.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				gridView.setColumnWidth(ICON_WIDTH);
				gridView.setVerticalFadingEdgeEnabled(false);
				gridView.setNumColumns(mMaxFaceSumOneRow);
			}
			else
			{
				gridView = (GridView) convertView;
			}
			gridView.setAdapter(new FacesAdapter(mFaceIdsInPages.get(position),
					position));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int itemPosition, long id)
				{
					// 回调时换算为全部表情中的索引
					if(mFaceClickListener!=null){
						// With 27 faces per page, item 2 on page 1 is reported as 29.
						mFaceClickListener.onItemClick(parent, view, position*mMaxFaceSumOnePage+itemPosition, id);
					}
				}
			});
			return gridView;
		}
	}

	/**
	 * Adapter over one page's resource ids, showing each as a centred, unscaled ImageView at least
	 * 80px square.
	 */
	public class FacesAdapter extends BaseAdapter
	{
		int mPage = 0;
		int[] mIconResourceIds = null;

		public FacesAdapter(int[] iconResourceIds, int page)
		{
			this.mIconResourceIds = iconResourceIds;
			this.mPage = page;
		}

		@Override
		public int getCount()
		{
			return mIconResourceIds.length;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (null == convertView)
			{
				ImageView imageView = new ImageView(getContext());
				imageView.setMinimumHeight(ICON_WIDTH);
				imageView.setMinimumWidth(ICON_WIDTH);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				convertView = imageView;
			}
			((ImageView) convertView).setImageResource(mIconResourceIds[position]);
			return convertView;
		}
	}


	/**
	 * Takes a 0-based face index; a failed lookup result of 0 is returned as -1.
	 */
	public static final int getResourceId(int position) {
		int id = ViewHelper.getResourceId(SoftApp.getContext(),
				"f_" + String.valueOf(position + 1));
		if (id == 0) {
			id = -1;
		}
		return id;
	}

	 /**
	  * 获取表情code
	  */
	public static  String[] getFacecodearray(){
		return FaceCodeArray;
	}
	 /**
	  * 判断片段是否为表情开始
	  * 是返回表情索引，不是返回-1
	  * @param str
	  */
	 public static  int isFaceBegin(String str){
			// Only the start of the string is examined, and the first matching code wins, so
			// "[大笑]ok" gives 4 while "ok[大笑]" gives -1.
			int prefacePosition = -1;
			if (!TextUtils.isEmpty(str) && str.startsWith("[") ) {
				String[] facecode=FaceCodeArray;
				boolean startWithFace = false;
				for (int iter = 0,iterlen=facecode.length;iter<iterlen;iter++) {
					String prefaceCode = facecode[iter];
					if (str.startsWith(prefaceCode)) {
						startWithFace = true;
						prefacePosition = iter;
						break;
					}
				}

				if (!startWithFace) {
					prefacePosition = -1;
				}
			}
			return prefacePosition;
		}
	/*
	 * 处理字符串以显示表情
	 */
	public static  SpannableString transFaceStr(String str) {
		// Only a leading code becomes an ImageSpan covering its characters. Codes later in the
		// text stay plain, and nothing changes if the resource lookup does not return a positive
		// id.
		SpannableString sp = new SpannableString(str);
		String[] faceCodeArray = FaceCodeArray;
		int prefacePosition = isFaceBegin(str);//是否以表情开头
		if(-1!=prefacePosition){
			String preFaceCode = faceCodeArray[prefacePosition];
			int faceId = ViewHelper.getResourceId(SoftApp.getContext(), "f_"
					+ (prefacePosition + 1));
			if (faceId > 0) {
				sp.setSpan(new ImageSpan(SoftApp.getContext(), faceId), 0, preFaceCode.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return sp;
	}

	 /**
	  * 根据表情索引获取表情名
	  * @param position
	  */
	 public static  String getIconCode(int position){
		 // An out-of-range index gives an empty string.
		 return position >= 0 && position < FACE_NUM ? FaceCodeArray[position] : "";
	}
}
