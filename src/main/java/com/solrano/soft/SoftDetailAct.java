/*
 * Shows a detail screen for either an app or a PF item, chosen by an intent extra, and drives a
 * download button from the shared download records. createView builds a ListView whose header
 * holds the info, menu, gallery and score views, then starts DetailTask. mTaskListener.onTaskEnd
 * sends the parsed result to initView or initPFView, or turns a tab's list result into a cached
 * adapter. Button state is read from RecodeInfo.myRecodeMap, keyed by the SOFT name value plus an
 * id, and setDownState redraws it on start and on every DownloadManager callback. In PF mode a
 * header height of 1 switches the list to the item's downloadable resources.
 */
package com.solrano.soft;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.account.LoginAct;
import com.solrano.base.account.bll.BllData;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.base.download.DownloadManager;
import com.solrano.base.download.FileSeed;
import com.solrano.base.download.RecodeInfo;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.ui.view.MenuBar;
import com.solrano.base.ui.window.SimpleDialog;
import com.solrano.base.utils.UMessage;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.adapter.BaseMultiAdapter;
import com.solrano.soft.adapter.PicAdapter;
import com.solrano.soft.adapter.PrettifyThreeAdapter;
import com.solrano.soft.adapter.ReplyAdapter;
import com.solrano.soft.adapter.SoftInfoAdapter;
import com.solrano.soft.bean.PFDetail;
import com.solrano.soft.bean.Prettify;
import com.solrano.soft.bean.SoftDetail;
import com.solrano.soft.bean.Software;
import com.solrano.soft.bll.BllAddRly;
import com.solrano.soft.bll.BllDetail;
import com.solrano.soft.bll.BllPDetail;
import com.solrano.soft.bll.BllPrettify;
import com.solrano.soft.bll.BllReply;
import com.solrano.soft.bll.BllSoftware;
import com.solrano.soft.control.AppLogicControl;
import com.solrano.soft.task.DetailTask;
import com.solrano.soft.task.PrettifyListTask;
import com.solrano.soft.task.SoftTask;
import com.solrano.soft.utils.AppInstallManager;
import com.solrano.soft.utils.ViewUtil;
import com.solrano.soft.view.FaceSelectView;
import com.solrano.soft.view.PageHintBar;

import java.util.ArrayList;

/**
 * Registers itself with DownloadManager in createView and unregisters in onDestroy, so download
 * callbacks reach it only while it exists.
 */
public class SoftDetailAct extends NetBaseActivity implements
		DownloadManager.OnTaskStateChangeListener {
	/**
	 * Int extra naming the item to load; a missing extra reads as 0.
	 */
	public final static String EXTRA_SOFT_ID = "softid";
	/**
	 * Boolean extra; true selects the PF layout, menu, tasks and button behaviour for the whole
	 * life of the activity.
	 */
	public final static String EXTRA_TYPE_PF = "typepf";

	ProgressBar mDownProgress;
	ImageView mDownIv, mDownDel;
	TextView mDownPTv;
	Button mDownbtn;
	View mListHeader, mDetailView, mScoreView;
	ListView mListView;
	Gallery mGallery;
	TextView mDesTv, mDesControlTv;
	AsyncImageView mIconView;
	WebView mWebView;

	View mLoadView;
	EditText mEditTv;
	PageHintBar mPageHintBar;
	MenuBar mMenu;
	FaceSelectView mFaceSelectView;
	PicAdapter mGalleryAdapter;
	SoftInfoAdapter mSoftAdapter;
	ReplyAdapter mReplyAdapter, mEmptyAdapter;
	PrettifyThreeAdapter mPreAdapter;
	boolean mIsPF;
	/**
	 * mFaceId holds the face chosen in the face picker, derived from its grid position.
	 */
	int mAppId, mFaceId;
	/**
	 * Only the detail that matches mIsPF is filled. Both stay null until DetailTask succeeds, and
	 * several handlers return early while they are null.
	 */
	SoftDetail mSoftDetail;
	PFDetail mPfDetail;
	/**
	 * Fetched lazily by the first keyboard show or hide call.
	 */
	InputMethodManager mIMM;

	@Override
	protected void createView() {
		setContentView(R.layout.act_detail);

		mAppId = getIntent().getIntExtra(EXTRA_SOFT_ID, 0);
		mIsPF = getIntent().getBooleanExtra(EXTRA_TYPE_PF, false);
		mListView = (ListView) findViewById(R.id.listview);
		// A ReplyAdapter with no data acts as the placeholder adapter, so the header still shows
		// while a tab has nothing loaded.
		mEmptyAdapter = new ReplyAdapter(this, null);
		mListHeader = LayoutInflater.from(this).inflate(
				R.layout.layout_detail, mListView, false);

		// addHeaderView is called before setAdapter, which older Android versions require. The
		// header is not selectable.
		mListView.addHeaderView(mListHeader, null, false);
		mListView.setAdapter(mEmptyAdapter);
		mListView.setHeaderDividersEnabled(true);

		mMenu = (MenuBar) mListHeader.findViewById(R.id.sub_menu);
		mMenu.setBackgroundResource(R.drawable.bg_menu_bar2);
		// The label array follows mIsPF. The click handler below treats positions 0, 1 and 2 as
		// the detail, reply or web and list tabs.
		mMenu.setAdapter(getResources().getStringArray(
				mIsPF ? R.array.detail_pf_menu : R.array.detail_menu),
				R.drawable.btn_menu_triangle);
		mMenu.setDefaultView(0);
		// PF mode swaps the header block, title and category text and removes list dividers.
		// switchList turns the dividers back on for the resource list.
		if (mIsPF) {
			findViewById(R.id.layout_app_detail).setVisibility(View.GONE);
			findViewById(R.id.layout_pf_detail).setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.title_text);
			tv.setBackgroundResource(R.drawable.btn_game);
			tv.setText(R.string.preffity_title);
			((TextView) findViewById(R.id.title_cate))
					.setText(R.string.preffity_cate);
			mListView.setDividerHeight(0);
		}

		mLoadView = mListHeader.findViewById(R.id.layout_load);
		// The small loading view stays hidden until a list task starts.
		mLoadView.setVisibility(View.GONE);
		mDetailView = mListHeader.findViewById(R.id.layout_info);
		mScoreView = mListHeader.findViewById(R.id.layout_score);
		mWebView = (WebView) mListHeader.findViewById(R.id.webview);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");

		mPageHintBar = (PageHintBar) mListHeader.findViewById(R.id.pagebar);
		mFaceSelectView = (FaceSelectView) mListHeader
				.findViewById(R.id.faceview);
		mFaceSelectView.setOnItemClickListener(mFaceIconClickListener);

		mScoreView.setVisibility(View.GONE);
		mIconView = (AsyncImageView) mListHeader.findViewById(R.id.icon);
		mIconView.setDefaultImageResource(R.drawable.ic_app_default);
		mDesTv = (TextView) mListHeader.findViewById(R.id.soft_desc);
		// LinkMovementMethod makes links in the HTML description clickable.
		mDesTv.setMovementMethod(LinkMovementMethod.getInstance());
		mDesControlTv = (TextView) mListHeader.findViewById(R.id.text_show);
		mEditTv = (EditText) findViewById(R.id.soft_edit);
		mGallery = (Gallery) findViewById(R.id.gallery);
		mDownbtn = (Button) findViewById(R.id.btn_down);
		mDownIv = (ImageView) findViewById(R.id.btn_downiv);
		mDownDel = (ImageView) findViewById(R.id.btn_down_del);
		mDownPTv = (TextView) findViewById(R.id.btn_downp);
		mDownProgress = (ProgressBar) findViewById(R.id.btn_progress);

		mDesControlTv.setOnClickListener(mClickListener);
		mDownDel.setOnClickListener(mClickListener);
		mDownbtn.setOnClickListener(mClickListener);
		mDownIv.setOnClickListener(mClickListener);
		mDesTv.setOnClickListener(mClickListener);
		mListHeader.findViewById(R.id.btn_face).setOnClickListener(
				mClickListener);
		mListHeader.findViewById(R.id.soft_history).setOnClickListener(
				mClickListener);
		mListHeader.findViewById(R.id.btn_rcd).setOnClickListener(
				mClickListener);
		findViewById(R.id.title_search).setOnClickListener(mClickListener);
		findViewById(R.id.title_text).setOnClickListener(mClickListener);

		// Each tab first resets the list to the empty adapter, so a list from another tab never
		// shows while a task runs. A cached adapter is reused when one exists; otherwise a task
		// builds it.
		mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mMenu.setClickedView(view);
				mWebView.setVisibility(View.GONE);
				switch (position) {
				case 0:
					mDetailView.setVisibility(View.VISIBLE);
					mScoreView.setVisibility(View.GONE);
					mListView.setAdapter(mEmptyAdapter);
					mListView.setVisibility(View.VISIBLE);
					break;
				case 1:
					mDetailView.setVisibility(View.GONE);
					mListView.setAdapter(mEmptyAdapter);
					if (!mIsPF) {
						mScoreView.setVisibility(View.VISIBLE);
						// Replies are fetched only once the detail, and therefore its topic id, is
						// known. ReplyTask installs its adapter itself if tab 1 is still current
						// when it ends.
						if (mReplyAdapter == null && mSoftDetail != null) {
							new ReplyTask(SoftDetailAct.this,
									mSoftDetail.mTopicId, null).exec();
						} else
							mListView.setAdapter(mReplyAdapter);
					} else
						mWebView.setVisibility(View.VISIBLE);
					break;
				case 2:
					mDetailView.setVisibility(View.GONE);
					mScoreView.setVisibility(View.GONE);
					mListView.setAdapter(mEmptyAdapter);
					if (!mIsPF) {
						if (mSoftAdapter == null) {
							new SoftTask(SoftDetailAct.this, mAppId, 2)
									.setTaskListener(mTaskListener).exec();
						} else
							mListView.setAdapter(mSoftAdapter);
					} else {
						// PF tab 2 reuses mPreAdapter once built. The first visit starts
						// PrettifyListTask, whose onTaskEnd installs the adapter only if the menu
						// is still on tab 2.
						if (mPreAdapter != null)
							mListView.setAdapter(mPreAdapter);
						else
							new PrettifyListTask(SoftDetailAct.this, mAppId,
									true, null).setTaskListener(mTaskListener)
									.exec();
					}
					break;
				default:
					break;
				}
			}
		});

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// PreviewAct is opened only when real pictures are loaded, so placeholder cells do
				// nothing.
				if (!mGalleryAdapter.isEmptyData()) {
					Intent it = new Intent(SoftDetailAct.this,
							PreviewAct.class);
					it.putExtra(PreviewAct.EXTRA_PREVIEW, mGalleryAdapter.mList);
					it.putExtra(PreviewAct.EXTRA_SELECT_INDEX, position);
					startActivity(it);
				}
			}
		});
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Keeps the page indicator on the picture the gallery currently shows.
				mPageHintBar.setLightUp(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In resource list mode a row opens only if its name ends in ".apk". For example,
				// "x.apk" opens its detail and "x.zip" does nothing. On app tab 2 every row opens.
				boolean isResList = isResListView();
				if (isResList
						|| (!mIsPF && mMenu.getCurrentPos() == 2)) {
					Software sw = (Software) parent.getItemAtPosition(position);
					if (!isResList
							|| (!TextUtils.isEmpty(sw.mName) && sw.mName
									.endsWith(".apk")))
						ViewUtil.goSoftDetail(SoftDetailAct.this, sw);
				}
			}
		});
		// Paired with the unregister call in onDestroy.
		DownloadManager.getInstance().regesterTaskListener(this);

		// The detail load reports with key 0, which mTaskListener uses to tell it apart from list
		// tasks.
		new DetailTask(this, mAppId, mIsPF).setTaskListener(mTaskListener)
				.exec();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws the button each time the screen starts, since the shared records can change
		// while it is in the background.
		setDownState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DownloadManager.getInstance().unregesterTaskListener(this);
	}

	/**
	 * Keeps the detail for later handlers and fills the header. A detail whose mPid is 1 gets the
	 * soft title background, and any other value gets the game one.
	 */
	void initView(SoftDetail detail) {
		if (detail != null) {
			mSoftDetail = detail;
			if (!TextUtils.isEmpty(detail.mIconUrl))
				mIconView.setUrl(detail.mIconUrl);
			TextView tv = (TextView) findViewById(R.id.title_text);
			tv.setText(detail.mPName);
			if (detail.mPid == 1)
				tv.setBackgroundResource(R.drawable.btn_soft);
			else
				tv.setBackgroundResource(R.drawable.btn_game);
			((TextView) findViewById(R.id.title_cate))
					.setText(detail.mCateName);
			tv = (TextView) findViewById(R.id.soft_title);
			tv.setText(detail.mName + " V" + detail.mVersion);
			tv.setSelected(true);
			((TextView) findViewById(R.id.soft_time)).setText(detail.mTime);
			((TextView) findViewById(R.id.soft_version)).setText(String.format(
					getString(R.string.item_version), detail.mVersion));
			((TextView) findViewById(R.id.soft_size)).setText(String.format(
					getString(R.string.item_size), detail.mSize));
			((TextView) findViewById(R.id.soft_count)).setText(String.format(
					getString(R.string.item_count), detail.mLoadCount));
			// INVISIBLE hides the history entry but keeps its space in the header layout.
			if (detail.mSofts.size() == 0)
				findViewById(R.id.soft_history).setVisibility(View.INVISIBLE);

			// The description is the comment label followed by the description, info and update
			// text, rendered as HTML.
			StringBuffer sb = new StringBuffer(
					getString(R.string.detail_comment));
			sb.append(detail.mDesc).append("\n").append(detail.mInfo)
					.append("\n");
			sb.append(detail.mUpInfo).append("\n");
			mDesTv.setText(Html.fromHtml(sb.toString()));
			// The expand toggle is hidden only when the text is known to fit within 5 lines.
			// getLineCount returns 0 before layout, and in that case the toggle stays visible.
			if (mDesTv.getLineCount() > 0 && mDesTv.getLineCount() <= 5)
				mDesControlTv.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			setDownState();
		}
	}

	/**
	 * Fills the PF header and loads the item's HTML content into the WebView that tab 1 shows.
	 */
	void initPFView(PFDetail detail) {
		if (detail != null) {
			mPfDetail = detail;
			((TextView) findViewById(R.id.pf_title)).setText(detail.myName);
			((TextView) findViewById(R.id.pf_time)).setText(detail.myTime);
			((RatingBar) findViewById(R.id.pf_score))
					.setRating(detail.myScore);
			((TextView) findViewById(R.id.pf_count)).setText(String.format(
					getString(R.string.item_count), detail.myCount));
			mDesTv.setText(Html.fromHtml(detail.myDesc));
			if (mDesTv.getLineCount() > 0 && mDesTv.getLineCount() <= 5)
				mDesControlTv.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);

			// The base URL makes relative links and images in the content resolve against the
			// download site.
			mWebView.loadDataWithBaseURL("http://down.appsite.example/",
					detail.myContent, "text/html", "utf-8", null);
			setDownState();
		}
	}

	@Override
	protected void exeLoadTask(int pos, boolean fresh) {
	}

	@Override
	protected void changeAdapter(int pos, boolean task) {
	}

	@Override
	protected void setAdapter(BllXmlPull bll, int position, boolean fresh) {
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_text:
				// The title text works as a back button.
				finish();
				break;
			case R.id.title_search:
				if (!mIsPF) {
					if (mSoftDetail != null)
						ViewUtil.showShareMenu(SoftDetailAct.this, mSoftDetail,
								mIsPF);
				} else if (mPfDetail != null)
					ViewUtil.showShareMenu(SoftDetailAct.this, mPfDetail, mIsPF);
				break;
			case R.id.btn_down:
			case R.id.btn_downiv:
				down();
				break;
			case R.id.btn_down_del:
				// Uses the same key as setDownState, so the delete icon acts on the record whose
				// progress is shown.
				String key = FileSeed.FileType.SOFT.getNameValue() + getId();
				FileSeed fs = RecodeInfo.myRecodeMap.get(key);
				if (fs != null)
					DownloadManager.getInstance().deleteFileDialog(
							SoftDetailAct.this, fs);
				break;
			case R.id.soft_history:
				if (mSoftDetail == null)
					break;
				// Builds one "name Vversion" label for each older version in the detail.
				String[] his = new String[mSoftDetail.mSofts.size()];
				for (int i = 0; i < his.length; i++)
					his[i] = mSoftDetail.mSofts.get(i).mName + " V"
							+ mSoftDetail.mSofts.get(i).mVersion;
				SimpleDialog sd = new SimpleDialog(SoftDetailAct.this);
				sd.setTitle(getString(R.string.detail_history_version), -1,
						R.drawable.ic_history)
						.setItems(his,
								new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {

									}
								});
				sd.setSingleCancel(true);
				sd.show();
				break;
			case R.id.btn_face: {
				switchFaceIconsPanel();
			}
				break;
			case R.id.btn_rcd: {
				// Checks run in order: detail loaded, user logged in, a score chosen, text
				// entered. The first failure shows its message and stops.
				if (mSoftDetail == null) {
					UMessage.show(SoftDetailAct.this, R.string.args_error);
					break;
				}
				if (!BllData.IsLogin()) {
					startActivity(new Intent(SoftDetailAct.this,
							LoginAct.class));
					UMessage.show(SoftDetailAct.this, R.string.login_please);
					break;
				}
				// The rating bar's progress is 0 when no star is set, so any selection passes the
				// check below.
				int score = ((RatingBar) findViewById(R.id.btn_score))
						.getProgress();
				if (score <= 0) {
					UMessage.show(SoftDetailAct.this, R.string.score_please);
					break;
				}
				String content = mEditTv.getText().toString();
				if (TextUtils.isEmpty(content)) {
					UMessage.show(SoftDetailAct.this,
							R.string.command_not_empty);
					break;
				}
				new AddRlyTask(SoftDetailAct.this, content, score,
						mSoftDetail.mId).exec();
			}
				break;
			case R.id.soft_desc: {
				// Tapping the description does the same as tapping the expand toggle.
				mDesControlTv.performClick();
			}
				break;
			case R.id.text_show: {
				// The tag stores whether the text is expanded. It is null before the first tap,
				// which counts as collapsed, so the first tap expands.
				Boolean flag = (Boolean) mDesControlTv.getTag();
				if (flag != null && flag) {
					mDesTv.clearFocus();
					mDesTv.setMaxLines(5);
					mDesControlTv.setText(R.string.detail_expend);
					mDesControlTv.setTag(false);
				} else {
					// Integer.MAX_VALUE lifts the line cap so the whole description shows.
					mDesTv.setMaxLines(Integer.MAX_VALUE);
					mDesControlTv.setText(R.string.detail_packup);
					mDesControlTv.setTag(true);
				}
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Works only in PF mode after the detail loads, and toggles between the normal header view and
	 * the resource list. Entering builds a fresh SoftInfoAdapter from myDownRes each time. Leaving
	 * restores the header height and the tab 2 adapter when one exists.
	 */
	void switchList() {
		AbsListView.LayoutParams al = (AbsListView.LayoutParams) mListHeader
				.getLayoutParams();
		if (mIsPF && mPfDetail != null) {
			if (!isResListView()) {
				// a header height of 1 marks the resource list mode
				al.height = 1;
				String title = String.format(
						getString(R.string.detail_pf_list),
						mPfDetail.myDownRes.size());
				TextView tv = (TextView) findViewById(R.id.pf_text);
				tv.setText(title);
				tv.setVisibility(View.VISIBLE);
				mListView.setDividerHeight(1);
				// Wraps the resources in a BllSoftware so the ordinary software list adapter can
				// show them.
				BllSoftware bll = new BllSoftware();
				bll.mySofts.addAll(mPfDetail.myDownRes);
				mListView.setAdapter(new SoftInfoAdapter(SoftDetailAct.this,
						bll));
			} else {
				findViewById(R.id.pf_text).setVisibility(View.GONE);
				mListView.setDividerHeight(0);
				al.height = AbsListView.LayoutParams.WRAP_CONTENT;
				if (mMenu.getCurrentPos() == 2
						&& mPreAdapter != null) {
					mListView.setAdapter(mPreAdapter);
					setDownState();
					return;
				} else
					mListView.setAdapter(mEmptyAdapter);
			}
			// Applies the changed params so the header lays out again. isResListView reads the
			// same height value.
			mListHeader.setLayoutParams(al);
			setDownState();
		}
	}

	/**
	 * Returns 0 if some resource is not downloaded, 1 if some is still
	 * loading, 2 if all are loaded (or there are none).
	 */
	int checkPFLoadState() {
		// Returns 0 when not in PF mode or before the detail loads.
		int result = 0;
		if (!mIsPF || mPfDetail == null) {
			return result;
		}
		ArrayList<Software> list = mPfDetail.myDownRes;
		if (list.isEmpty()) {
			result = 2;
		} else {
			String key;
			FileSeed fs;
			// -1 means "no resource seen yet". Any loading resource forces 1. A missing one gives
			// 0 unless 1 is already set. Finished ones give 2 only while nothing else was seen.
			// For example, [missing, finished] gives 0, [finished, loading] gives 1, and [loading,
			// missing] gives 1.
			result = -1;
			for (Software sw : list) {
				key = FileSeed.FileType.SOFT.getNameValue()
						+ ViewUtil.getSoftId(sw);
				fs = RecodeInfo.myRecodeMap.get(key);
				if (fs == null) {
					if (result != 1) {
						result = 0;
					}
					continue;
				}
				if (!fs.isLoadFinish()) {
					result = 1;
					continue;
				}
				if (result == -1) {
					result = 2;
				}
			}
		}

		return result;
	}

	/**
	 * Inflating the header with mListView as its root gives it AbsListView.LayoutParams, so this
	 * cast holds.
	 */
	boolean isResListView() {
		AbsListView.LayoutParams al = (AbsListView.LayoutParams) mListHeader
				.getLayoutParams();
		return al.height == 1;
	}

	/**
	 * Does nothing until a detail loads. In PF mode the first press opens the resource list and a
	 * press inside it downloads every resource. For an app, an installed package is launched.
	 * Otherwise its record decides whether to open the file, pause, resume or start a new
	 * download.
	 */
	public void down() {
		if (mSoftDetail == null && mPfDetail == null)
			return;
		if (mIsPF) {
			if (isResListView())
				loadAllRes();
			else
				switchList();
			return;
		}
		String id = getId();
		if (mIsPF || !AppInstallManager.getInstance().isInstalled(id)) {
			FileSeed fs = RecodeInfo.myRecodeMap.get(
					FileSeed.FileType.SOFT.getNameValue() + id);
			// A record in DOWNLOAD_ERROR is treated like no record and starts a new download.
			if (fs != null && !fs.isState(FileSeed.DOWNLOAD_ERROR)) {
				if (fs.isLoadFinish())
					DownloadManager.getInstance().openFile(this, fs);
				else if (fs.isState(FileSeed.DOWNLOADING)) {
					// Pauses by setting the record's state to DOWNLOAD_STOP, then redraws the
					// button to show play and delete.
					fs.setState(FileSeed.DOWNLOAD_STOP);
					setDownState();
				} else {
					// A paused record is handed back to DownloadManager to resume.
					DownloadManager.getInstance().downLoad(this, fs, true);
					setDownState();
				}
			} else {
				// The icon stays empty when the detail has no icon URL. The version and label come
				// from whichever detail is loaded.
				String icon = "", version = "", label;
				if (mSoftDetail != null) {
					if (!TextUtils.isEmpty(mSoftDetail.mIconUrl))
						icon = mSoftDetail.mIconUrl;
					version = mSoftDetail.mVersion;
					label = mSoftDetail.mName;
				} else
					label = mPfDetail.myName;
				String url = getLoadUrl();
				DownloadManager.getInstance().downLoad(this, url, label,
						FileSeed.FileType.SOFT, id, icon, version);
			}
		} else {
			Intent it = AppInstallManager.getLaunchIntent(id);
			if (it != null) {
				startActivity(it);
			}
		}
	}

	/**
	 * Goes through every resource of the PF item and applies the rule below to each one's record,
	 * found by the same key format as checkPFLoadState.
	 */
	void loadAllRes() {
		if (!mIsPF || mPfDetail == null) {
			return;
		}
		ArrayList<Software> list = mPfDetail.myDownRes;
		if (!list.isEmpty()) {
			String key;
			FileSeed fs;
			for (Software sw : list) {
				key = FileSeed.FileType.SOFT.getNameValue()
						+ ViewUtil.getSoftId(sw);
				fs = RecodeInfo.myRecodeMap.get(key);
				// Missing resources start new downloads and those in DOWNLOAD_ERROR or DOWNLOAD_STOP are restarted;
				// finished or running ones are left as they are.
				if (fs == null) {
					DownloadManager.getInstance().downLoad(this, sw.mLoadUrl,
							sw.mName, FileSeed.FileType.SOFT, ViewUtil.getSoftId(sw),
							sw.mIconUrl, sw.mVersion);
				} else if (fs.isState(FileSeed.DOWNLOAD_ERROR)
						|| fs.isState(FileSeed.DOWNLOAD_STOP)) {
					DownloadManager.getInstance().downLoad(this, fs, true);
				}
			}
		}
	}

	/**
	 * In PF mode only the button text changes: "all" inside the resource list, otherwise text that
	 * follows checkPFLoadState. For apps the full-width button and the progress row take turns to
	 * be visible.
	 */
	void setDownState() {
		if (mSoftDetail == null && mPfDetail == null)
			return;
		if (mIsPF) {
			if (isResListView())
				mDownbtn.setText(R.string.item_pf_all);
			else {
				switch (checkPFLoadState()) {
				case 0:
					mDownbtn.setText(R.string.detail_pf_see);
					break;
				case 1:
					mDownbtn.setText(getString(R.string.item_loading) + " "
							+ getString(R.string.item_pf_see));
					break;
				case 2:
					mDownbtn.setText(getString(R.string.item_loaded) + " "
							+ getString(R.string.item_pf_see));
					break;

				default:
					break;
				}
			}
			return;
		}
		String id = getId();
		mDownbtn.setVisibility(View.VISIBLE);
		if (mIsPF || !AppInstallManager.getInstance().isInstalled(id)) {

			String key = FileSeed.FileType.SOFT.getNameValue() + id;
			FileSeed fs = RecodeInfo.myRecodeMap.get(key);
			// No record, a finished record or DOWNLOAD_ERROR shows the full-width button as download,
			// install or reload; any other state shows the progress row.
			if (fs == null || fs.isLoadFinish() || fs.isState(FileSeed.DOWNLOAD_ERROR)) {
				mDownIv.setVisibility(View.GONE);
				mDownDel.setVisibility(View.GONE);
				mDownPTv.setVisibility(View.GONE);
				mDownProgress.setVisibility(View.GONE);
				mDownbtn.setBackgroundResource(R.drawable.btn_down);
				mDownbtn.setLayoutParams(ViewHelper.getLLParam(
						AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				if (fs == null)
					mDownbtn.setText(R.string.download);
				else if (fs.isLoadFinish())
					mDownbtn.setText(R.string.item_install);
				else
					mDownbtn.setText(R.string.item_reload);
			} else {
				mDownbtn.setVisibility(View.GONE);
				mDownDel.setVisibility(View.GONE);
				mDownIv.setVisibility(View.VISIBLE);
				mDownProgress.setVisibility(View.VISIBLE);
				// Waiting shows an indeterminate bar with status text. Downloading shows real
				// progress. Stopped shows play and delete and hides the text.
				if (fs.isState(FileSeed.DOWNLOAD_WAITING)) {
					mDownIv.setImageResource(R.drawable.btn_stop);
					mDownPTv.setVisibility(View.VISIBLE);
					mDownProgress.setIndeterminate(true);
					AppLogicControl.getInstance().setFreshText(mDownPTv, fs);
				} else if (fs.isState(FileSeed.DOWNLOADING)) {
					mDownProgress.setIndeterminate(false);
					mDownIv.setImageResource(R.drawable.btn_stop);
					AppLogicControl.getInstance().setFreshText(mDownPTv, fs);
					AppLogicControl.getInstance().setFreshProgress(
							mDownProgress, fs);
					mDownPTv.setVisibility(View.VISIBLE);
				} else if (fs.isState(FileSeed.DOWNLOAD_STOP)) {
					mDownIv.setImageResource(R.drawable.btn_play);
					mDownDel.setVisibility(View.VISIBLE);
					mDownPTv.setVisibility(View.GONE);
				}
			}
		} else {
			// An installed app shows a launch label, which matches down() starting its launch
			// intent.
			mDownbtn.setText(R.string.item_launch);
		}
	}

	/**
	 * Uses the id from the loaded detail when there is one, and otherwise the intent's id as a
	 * string. The record key in down, setDownState and delete comes from here.
	 */
	String getId() {
		return mSoftDetail != null ? ViewUtil.getSoftId(mSoftDetail) : String
				.valueOf(mAppId);
	}

	/**
	 * Expects one detail to be loaded, which down() checks before it calls this.
	 */
	String getLoadUrl() {
		return mSoftDetail != null ? mSoftDetail.mLoadUrl : mPfDetail.myLoadUrl;
	}

	/**
	 * Each state-changing download callback below redraws the button from the current record.
	 */
	@Override
	public void onTaskWait(FileSeed fs) {
		setDownState();
	}

	@Override
	public void onTaskStart(FileSeed fs) {
		setDownState();
	}

	@Override
	public void onTaskInfoUpdate(FileSeed fs) {
	}

	@Override
	public void onTaskPasue(FileSeed fs) {
		setDownState();
	}

	@Override
	public void onTaskSuc(FileSeed fs) {
		setDownState();
	}

	/**
	 * Task results arrive as a BllXmlPull in msg.obj. A null or failed result shows the error view
	 * and nothing else changes.
	 */
	BaseTask.TaskListener mTaskListener = new BaseTask.TaskListener() {
		// key 0 is the detail task, anything else a list task
		public void onTaskStart(int key, boolean isReload) {
			// preperLoad starts the full-screen loading state for the detail. List tasks show only
			// the small view in the header.
			if (key == 0)
				preperLoad();
			else
				mLoadView.setVisibility(View.VISIBLE);
		}

		public void onTaskEnd(int key, boolean isReload, Message msg) {
			if (key == 0)
				finishLoad();
			else {
				mLoadView.setVisibility(View.GONE);
			}
			BllXmlPull xbll = (BllXmlPull) msg.obj;
			if (xbll == null || !xbll.mResult.isSucceed()) {
				showLoadErrorView();
				return;
			}
			if (key == 0) {
				// The gallery thumbnails are 135 by 240, converted through
				// ViewHelper.getDimension.
				int width = (int) ViewHelper.getDimension(SoftDetailAct.this,
						135);
				int height = (int) ViewHelper.getDimension(SoftDetailAct.this,
						240);
				if (!mIsPF) {
					// DetailTask was created with mIsPF, so the result type matches the branch
					// chosen here.
					BllDetail bll = (BllDetail) msg.obj;
					initView(bll.softDetail);
					mGalleryAdapter = new PicAdapter(SoftDetailAct.this,
							bll.softDetail.mPics, width, height);
				} else {
					BllPDetail bll = (BllPDetail) msg.obj;
					initPFView(bll.pfDetail);
					mGalleryAdapter = new PicAdapter(SoftDetailAct.this,
							bll.pfDetail.myPics, width, height);
				}
				mGallery.setAdapter(mGalleryAdapter);
				mPageHintBar.setTotalPages(mGalleryAdapter.getCount());
			} else if (!mIsPF) {
				BllSoftware bll = (BllSoftware) msg.obj;
				mSoftAdapter = new SoftInfoAdapter(SoftDetailAct.this, bll);
				// The adapter is always cached, but it is put on the list only if the user is
				// still on tab 2.
				if (mMenu.getCurrentPos() == 2)
					mListView.setAdapter(mSoftAdapter);
			} else {
				BllPrettify bll = (BllPrettify) msg.obj;
				mPreAdapter = new PrettifyThreeAdapter(SoftDetailAct.this, bll);
				mPreAdapter
						.setOnItemClickListener(new BaseMultiAdapter.OnItemClickListener() {

							@Override
							public void onItemClick(BaseMultiAdapter adapter,
									View view, int px, int py) {
								Prettify pf = (Prettify) adapter.getItem(px,
										py);
								// Tapping a related PF item opens another instance of this
								// activity in PF mode.
								Intent it = new Intent(SoftDetailAct.this,
										SoftDetailAct.class);
								it.putExtra(SoftDetailAct.EXTRA_SOFT_ID,
										pf.myId);
								it.putExtra(SoftDetailAct.EXTRA_TYPE_PF, true);
								startActivity(it);
							}
						});
				if (mMenu.getCurrentPos() == 2)
					mListView.setAdapter(mPreAdapter);
			}
		}
	};

	@Override
	protected void hideContent() {
		// Hides the list and the download bar together. showContent below shows both again.
		mListView.setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_down).setVisibility(View.GONE);
	}

	@Override
	protected void showContent() {
		mListView.setVisibility(View.VISIBLE);
		findViewById(R.id.layout_down).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the disable call in onPause.
		WebView.enablePlatformNotifications();
	}

	@Override
	protected void onPause() {
		super.onPause();
		WebView.disablePlatformNotifications();
	}

	/**
	 * The face panel and the soft keyboard take turns: showing faces hides the keyboard, and
	 * showing the keyboard hides the faces.
	 */
	public void switchFaceIconsPanel() {
		if (mFaceSelectView.getVisibility() == View.VISIBLE)
			hideFaceIconsPanel();
		else
			showFaceIconsPanel();
	}

	public boolean showFaceIconsPanel() {
		hideInputPanel();
		mFaceSelectView.setVisibility(View.VISIBLE);
		return false;
	}

	public boolean hideFaceIconsPanel() {
		mFaceSelectView.setVisibility(View.GONE);
		return false;
	}

	public boolean showInputPanelCall() {
		if (mIMM == null) {
			mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		mIMM.showSoftInput(mEditTv, 0);
		hideFaceIconsPanel();
		return true;
	}

	public boolean hideInputPanel() {
		if (mIMM == null) {
			mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		mIMM.hideSoftInputFromWindow(mEditTv.getWindowToken(), 0);
		return true;
	}

	/**
	 * Keeps at most one face code at the start of the text. A face code already at the front is
	 * replaced, and if there is none the new code is prepended. An ImageSpan over just the code's
	 * characters draws the face, and the cursor moves to the end.
	 */
	public AdapterView.OnItemClickListener mFaceIconClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			String content = mEditTv.getText().toString();
			String[] faceCodeArray = FaceSelectView.getFacecodearray();
			String curFaceCode = faceCodeArray[pos];
			int prefacePosition = FaceSelectView.isFaceBegin(content);
			if (-1 != prefacePosition) {
				String preFaceCode = faceCodeArray[prefacePosition];
				// Strips the old code's length from the front before adding the new code, so the
				// rest of the text is kept unchanged.
				content = curFaceCode
						+ content.substring(preFaceCode.length());
			} else {
				content = curFaceCode + content;
			}
			{
				SpannableString sp = new SpannableString(content);
				int faceId = FaceSelectView.getResourceId(pos);
				sp.setSpan(new ImageSpan(SoftDetailAct.this, faceId), 0,
						curFaceCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mEditTv.setText(sp);
				mEditTv.setSelection(content.length());
			}
			// Positions start at 0, so the face id is the position plus one.
			mFaceId = pos + 1;
			// face id 32 is mapped to 35
			if (32 == mFaceId) {
				mFaceId = 35;
			}
		}
	};

	/**
	 * Posts a reply with its score and text. On success, and only while the activity is not
	 * finishing, it clears the input and reloads the reply list from the first page.
	 */
	class AddRlyTask extends BaseTask {

		int mSoftId, mScore;
		String mContent;

		public AddRlyTask(Context context, String content, int score, int id) {
			super(context);
			mSoftId = id;
			mScore = score;
			mContent = content;
		}

		BllAddRly mBll;

		protected String doInBackground(String... params) {
			// Runs on the task's background thread. The result is kept in mBll for onPostExecute
			// to check.
			mBll = new BllAddRly().addRly(mContext, 0, 0, mScore, mSoftId, 1,
					mContent);
			return super.doInBackground(params);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mBll != null && mBll.mResult.isSucceed() && !isFinishing()) {
				mEditTv.setText("");
				new ReplyTask(SoftDetailAct.this, mSoftDetail.mTopicId, null)
						.setReload(true).exec();
			}
		}
	}

	/**
	 * A null page, or page 1, replaces mReplyAdapter with a new one, installed only if tab 1 is
	 * current. A later page is appended to the existing adapter.
	 */
	class ReplyTask extends BaseTask {
		int myTopId;
		CPage myPage;
		BllReply mBll;

		public ReplyTask(Context context, int topicId, CPage page) {
			super(context);
			myTopId = topicId;
			myPage = page;
		}

		protected String doInBackground(String... params) {
			mBll = new BllReply().getRlyList(mContext, myTopId, myPage);
			return super.doInBackground(params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the header's small loading view for the length of the request, and
			// onPostExecute hides it.
			mLoadView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mLoadView.setVisibility(View.GONE);
			if (mReplyAdapter != null && myPage != null && myPage.getP() > 1) {
				mReplyAdapter.addBll(mBll);
				mReplyAdapter.notifyDataSetChanged();
			} else {
				mReplyAdapter = new ReplyAdapter(mContext, mBll);
				if (mMenu.getCurrentPos() == 1)
					mListView.setAdapter(mReplyAdapter);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back inside the resource list returns to the header view instead of leaving. Checking
		// for repeat count 0 stops a held key from also closing the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
				&& isResListView()) {
			switchList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onFresh() {
		// A refresh re-runs the detail task with the same id and mode, reporting again under key
		// 0.
		super.onFresh();
		new DetailTask(this, mAppId, mIsPF).setTaskListener(mTaskListener)
				.exec();
	}
}
