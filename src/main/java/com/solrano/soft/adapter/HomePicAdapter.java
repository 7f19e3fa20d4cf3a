/*
 * Lays out a list of Software entries as a repeating mosaic of picture tiles. Each list row holds
 * two or five tiles, and every five rows use sixteen entries. getCount turns the entry count into
 * a row count with caculatorClumn. bindView maps a row back to its first entry with
 * caculatorIndex, picks the row's shape from position % 5, then shows and sizes the tiles and
 * fills each one through setValue. Every tile size comes from mNormalWidth, a third of the screen
 * width after two gaps, which reCalculatePic keeps current. Tapping a tile opens SoftDetailAct for
 * the entry stored in that tile's tag.
 */
package com.solrano.soft.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.image.DefaultImageProcessor;
import com.solrano.base.image.ImageProcessor;
import com.solrano.base.ui.view.AsyncImageView;
import com.solrano.base.utils.ViewHelper;
import com.solrano.soft.SoftDetailAct;
import com.solrano.soft.bean.Software;

import java.util.ArrayList;

public class HomePicAdapter extends BaseBllAdapter {

	ArrayList<Software> mList;

	/**
	 * Bit flags: a tile type combines one size bit with one category bit, and small is zero, so a
	 * small tile is just the absence of PIC_SIZE_BIG.
	 */
	static final int PIC_SIZE_SMALL = 0;
	static final int PIC_SIZE_BIG = 1 << 0;
	static final int PIC_ORIENTION_HORIZONTAL = 1 << 1;
	static final int PIC_CATE_SOFT = 1 << 2;
	static final int PIC_CATE_GAME = 1 << 3;
	static final int PIC_CATE_PRETTIFY = 1 << 4;

	static final int PIC_SIZE_SMALL_PIC_SOFT = PIC_SIZE_SMALL|PIC_CATE_SOFT;
	static final int PIC_SIZE_SMALL_PIC_GAME = PIC_SIZE_SMALL|PIC_CATE_GAME;
	static final int PIC_SIZE_BIG_PIC_GAME = PIC_SIZE_BIG|PIC_CATE_GAME;
	static final int PIC_SIZE_BIG_PIC_PRETTIFY = PIC_SIZE_BIG|PIC_CATE_PRETTIFY;

	/**
	 * Two dp in pixels, the space between the three columns.
	 */
	final int mGap;
	int mNormalWidth;
	/**
	 * Background colours of a tile's text strip: index 0 for soft (the default), 1 for game, 2 for
	 * prettify.
	 */
	int[] mTxtColors = { 0xff8fc31f, 0xfffd8900, 0xff31bcfe };

	public HomePicAdapter(Context context, ArrayList<Software> list) {
		super(context, null);
		mList = list;
		// Must be set before reCalculatePic, which subtracts two gaps from the screen width.
		mGap = (int) ViewHelper.getDimension(context, 2f);
		reCalculatePic();
		// Built after mNormalWidth is known because it is sized at twice that width, the longest
		// tile side; findViews gives this one instance to every image view.
		mProcessor = new DefaultImageProcessor(mNormalWidth * 2, mNormalWidth * 2, 0);
	}

	public void reCalculatePic() {
		// Example: a 1080 px screen with a 6 px gap gives (1080 - 12) / 3 = 356.
		int width = (mContext.getResources().getDisplayMetrics().widthPixels - mGap * 2) / 3;
		// Only a changed width refreshes the list, so repeated calls on an unchanged screen rebind
		// nothing.
		if (width != mNormalWidth) {
			mNormalWidth = width;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// A null list gives no rows.
		return (mList == null) ? 0 : caculatorClumn(mList.size());
	}

	@Override
	public Object getItem(int position) {
		// A row shows several entries, so the row position itself is returned.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	ImageProcessor mProcessor;

	class ViewHolder {
		/**
		 * Six slots match the tiles item_layout to item_layout5 in one row layout; each row shape
		 * shows only a subset.
		 */
		RelativeLayout[] layouts = new RelativeLayout[6];
		AsyncImageView[] imgs = new AsyncImageView[6];
		RatingBar[] ratings = new RatingBar[6];
		TextView[] texts = new TextView[6];
	}

	@Override
	public View createView(LayoutInflater inflate, int position) {
		// Every row inflates the same six-tile layout and bindView picks the shape, so a recycled
		// row can take any shape.
		View convertView = inflate.inflate(R.layout.item_home_pic, null);
		ViewHolder vh = new ViewHolder();
		findViews(convertView, vh);
		convertView.setTag(vh);
		return convertView;
	}

	@Override
	public void bindView(View convertView, int position) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		// The five shapes repeat: 0 and 4 show a big game tile and a small soft tile, 1 and 3 show
		// five tiles, and 2 shows a small soft tile and a big game tile. That is 2 + 5 + 2 + 5 + 2
		// = 16 entries per cycle.
		int type = position % 5;
		int start = caculatorIndex(position);
		// Same two dp as mGap; it is subtracted from tiles that sit beside or above another tile,
		// so tiles plus gaps fill the row.
		int gap = (int) ViewHelper.getDimension(mContext, 2f);
		if (type == 0) {
			setLayoutState(vh, new int[] { 0, 1 });
			// With mNormalWidth 356 and a 6 px gap, the big tile is 706 wide, and 706 + 6 + 356
			// fills the 1068 px the three columns span.
			setLayoutParams(vh.layouts[0], mNormalWidth * 2 - gap, mNormalWidth);
			setLayoutParams(vh.layouts[1], mNormalWidth, mNormalWidth);
			setValue(vh, start, 0, PIC_SIZE_BIG_PIC_GAME);
			setValue(vh, start + 1, 1, PIC_SIZE_SMALL_PIC_SOFT);
		} else if (type == 1) {
			setLayoutState(vh, new int[] { 0, 1, 2, 3, 4 });
			setLayoutParams(vh.layouts[0], mNormalWidth - gap, mNormalWidth);
			setLayoutParams(vh.layouts[1], mNormalWidth - gap, mNormalWidth);
			// Tile 2 is one column wide and two cells tall; the other four are single cells, and
			// the lower two are also one gap shorter.
			setLayoutParams(vh.layouts[2], mNormalWidth, mNormalWidth * 2);
			setLayoutParams(vh.layouts[3], mNormalWidth - gap, mNormalWidth - gap);
			setLayoutParams(vh.layouts[4], mNormalWidth - gap, mNormalWidth - gap);
			setValue(vh, start, 0, PIC_SIZE_SMALL_PIC_SOFT);
			setValue(vh, start + 1, 1, PIC_SIZE_SMALL_PIC_SOFT);
			setValue(vh, start + 2, 2, PIC_SIZE_BIG_PIC_PRETTIFY);
			setValue(vh, start + 3, 3, PIC_SIZE_SMALL_PIC_GAME);
			setValue(vh, start + 4, 4, PIC_SIZE_SMALL_PIC_GAME);
		} else if (type == 2) {
			setLayoutState(vh, new int[] { 0, 1 });
			setLayoutParams(vh.layouts[0], mNormalWidth - gap, mNormalWidth);
			setLayoutParams(vh.layouts[1], mNormalWidth * 2, mNormalWidth);
			setValue(vh, start, 0, PIC_SIZE_SMALL_PIC_SOFT);
			setValue(vh, start + 1, 1, PIC_SIZE_BIG_PIC_GAME);
		} else if (type == 3) {
			// Shape 3 skips slot 3, so entries start + 3 and start + 4 go into view slots 4 and 5.
			setLayoutState(vh, new int[] { 0, 1, 2, 4, 5 });
			setLayoutParams(vh.layouts[0], mNormalWidth - gap, mNormalWidth * 2);
			setLayoutParams(vh.layouts[1], mNormalWidth - gap, mNormalWidth);
			setLayoutParams(vh.layouts[2], mNormalWidth, mNormalWidth);
			setLayoutParams(vh.layouts[4], mNormalWidth - gap, mNormalWidth - gap);
			setLayoutParams(vh.layouts[5], mNormalWidth, mNormalWidth - gap);
			setValue(vh, start, 0, PIC_SIZE_BIG_PIC_PRETTIFY);
			setValue(vh, start + 1, 1, PIC_SIZE_SMALL_PIC_SOFT);
			setValue(vh, start + 2, 2, PIC_SIZE_SMALL_PIC_SOFT);
			setValue(vh, start + 3, 4, PIC_SIZE_SMALL_PIC_GAME);
			setValue(vh, start + 4, 5, PIC_SIZE_SMALL_PIC_GAME);
		} else {
			setLayoutState(vh, new int[] { 0, 1 });
			setLayoutParams(vh.layouts[0], mNormalWidth * 2 - gap, mNormalWidth);
			setLayoutParams(vh.layouts[1], mNormalWidth, mNormalWidth);
			setValue(vh, start, 0, PIC_SIZE_BIG_PIC_GAME);
			setValue(vh, start + 1, 1, PIC_SIZE_SMALL_PIC_SOFT);
		}
	}

	void setValue(ViewHolder vh, int index, int viewInd, int type) {
		// Past the end of the list the tile becomes INVISIBLE rather than GONE, so it keeps its
		// space and the last row keeps its shape.
		if (index >= mList.size()) {
			vh.layouts[viewInd].setVisibility(View.INVISIBLE);
		} else {
			Software sw = mList.get(index);
			if ((type & PIC_CATE_PRETTIFY) == PIC_CATE_PRETTIFY) {
				// The -1 marks the entry as a prettify item; the click listener in findViews reads
				// it to add the "typepf" extra. The mark is written on the shared Software object
				// and stays there.
				sw.mLoadCount = -1;
			}
			vh.layouts[viewInd].setTag(sw);
			// Big tiles load mTime as the image URL and show the score. Small soft tiles also load
			// mTime, while small game tiles load mIconUrl. All small tiles hide the rating.
			if ((type & PIC_SIZE_BIG) == PIC_SIZE_BIG) {
				vh.imgs[viewInd].setUrl(sw.mTime);
				vh.ratings[viewInd].setVisibility(View.VISIBLE);
				vh.ratings[viewInd].setRating(sw.mScore);
			} else {
				if ((type & PIC_CATE_SOFT) == PIC_CATE_SOFT) {
					vh.imgs[viewInd].setUrl(sw.mTime);
				} else {
					vh.imgs[viewInd].setUrl(sw.mIconUrl);
				}
				vh.ratings[viewInd].setVisibility(View.GONE);
			}
			vh.texts[viewInd].setText(sw.mName);
			// The text's parent must be a LinearLayout; its colour and orientation are set by
			// category.
			LinearLayout layout = (LinearLayout) vh.texts[viewInd].getParent();
			// Soft tiles keep colour 0 and leave the orientation unchanged; game tiles get
			// horizontal and colour 1, prettify tiles vertical and colour 2.
			int color = mTxtColors[0];
			if ((type & PIC_CATE_GAME) == PIC_CATE_GAME) {
				color = mTxtColors[1];
				layout.setOrientation(LinearLayout.HORIZONTAL);
			} else if ((type & PIC_CATE_PRETTIFY) == PIC_CATE_PRETTIFY) {
				color = mTxtColors[2];
				layout.setOrientation(LinearLayout.VERTICAL);
			}
			layout.setBackgroundColor(color);
		}
	}

	void findViews(View parent, ViewHolder vh) {
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is set by setValue; a tile that was never bound has a null tag, and the
				// click does nothing.
				Software sw = (Software) v.getTag();
				if (sw != null) {
					Intent it = new Intent(v.getContext(), SoftDetailAct.class);
					it.putExtra("softid", sw.mId);
					if (sw.mLoadCount == -1) {
						it.putExtra("typepf", true);
					}
					v.getContext().startActivity(it);
				}
			}
		};
		// One listener serves all six tiles, since it reads the entry from the clicked view.
		for (int i = 0; i < 6; i++) {
			vh.layouts[i] = (RelativeLayout) parent.findViewById(getId(i, "item_layout"));
			vh.layouts[i].setOnClickListener(clickListener);
			vh.imgs[i] = (AsyncImageView) parent.findViewById(getId(i, "item_image"));
			vh.imgs[i].setDefaultImageResource(R.drawable.ic_paper_default);
			vh.imgs[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.FIT_XY);
			vh.imgs[i].setImageProcessor(mProcessor);
			vh.texts[i] = (TextView) parent.findViewById(getId(i, "item_text"));
			vh.ratings[i] = (RatingBar) parent.findViewById(getId(i, "item_rating"));
		}
	}

	int getId(int index, String pre) {
		// Index 0 maps to the bare name and the others append the digit, e.g. (2, "item_text")
		// gives "item_text2".
		return ViewHelper.getResourceId(mContext, pre + (index == 0 ? "" : index), "id");
	}

	/**
	 * Counts the rows needed for a number of entries, where the first five rows hold 2, 7, 9, 14
	 * and 16 entries in total. Each full 16 adds five rows and the remainder is looked up; a
	 * partial row counts whole. Example: 20 gives 5 + caculatorClumn(4) = 5 + 2 = 7.
	 */
	int caculatorClumn(int remain) {
		int i = 0;
		if (remain <= 0) {
			i = 0;
		} else if (remain <= 2) {
			i = 1;
		} else if (remain <= 7) {
			i = 2;
		} else if (remain <= 9) {
			i = 3;
		} else if (remain <= 14) {
			i = 4;
		} else if (remain <= 16) {
			i = 5;
		} else {
			i = (remain / 16) * 5 + caculatorClumn(remain % 16);
		}
		return i;
	}

	/**
	 * Inverse of caculatorClumn: the first entry of a row. Example: row 7 gives 16 +
	 * caculatorIndex(2) = 23, and row 7 is shape 2, so it shows entries 23 and 24.
	 */
	int caculatorIndex(int position) {
		int i = 0;
		if (position == 0) {
			i = 0;
		} else if (position == 1) {
			i = 2;
		} else if (position == 2) {
			i = 7;
		} else if (position == 3) {
			i = 9;
		} else if (position == 4) {
			i = 14;
		} else {
			i = (position / 5) * 16 + caculatorIndex(position % 5);
		}
		return i;
	}

	void setLayoutState(ViewHolder vh, int[] shows) {
		int i;
		// Everything is hidden first, so tiles left over from a recycled row's earlier shape are
		// not shown.
		for (i = 0; i < vh.layouts.length; i++) {
			vh.layouts[i].setVisibility(View.GONE);
		}
		for (i = 0; i < shows.length; i++) {
			vh.layouts[shows[i]].setVisibility(View.VISIBLE);
		}
	}

	void setLayoutParams(RelativeLayout layout, int width, int height) {
		// The cast requires each tile's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		rlp.width = width;
		rlp.height = height;
		layout.setLayoutParams(rlp);
	}
}
