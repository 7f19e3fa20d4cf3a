/*
 * Collects a feedback message, checks its length and sends it with the app id through FeedTask.
 * The screen thanks the user and closes as soon as the task starts, and a toast reports the server
 * result afterwards.
 */
package com.solrano.soft;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talnotor.soft.R;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.config.BaseAppParam;
import com.solrano.base.net.UHttp;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.BaseActivity;
import com.solrano.base.utils.UMessage;
import com.solrano.soft.bll.BllFeedback;

/**
 * 用户反馈界面
 * 
 */
public class FeedbackAct extends BaseActivity
{

	@Override
	protected void createView()
	{
		setContentView(R.layout.act_feedback);

		// 加载UI
		final TextView tv = (TextView) findViewById(R.id.feed_edit);
		findViewById(R.id.feed_btn).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{// 意见提交监听
				String str = tv.getText().toString();
				// Empty input and text longer than 255 characters are rejected with a message and
				// nothing is sent; exactly 255 characters is accepted.
				if (TextUtils.isEmpty(str))
				{
					UMessage.show(FeedbackAct.this, R.string.feed_error_empty);
				}
				else if (str.length() > 255)
				{
					UMessage.show(FeedbackAct.this, R.string.feed_error_full);
				}
				else
				{// 执行请求任务
					// The text is URL-encoded because it is joined into a parameter string with
					// the app id.
					String param = "&content=" + UHttp.UrlEncode(str)
							+ "&appid=" + BaseAppParam.getSoftId();
					new FeedTask(FeedbackAct.this, param).exec();
				}
			}
		});
	}

	class FeedTask extends BaseTask
	{

		String mContent;
		BllXmlPull mBll;

		public FeedTask(Context context, String content)
		{
			super(context);
			mContent = content;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			UMessage.show(mContext, R.string.feed_thx_support);
			// The activity finishes before the request runs, so the result toast in onPostExecute
			// is shown through mContext after this screen has closed.
			finish();
		}

		@Override
		protected String doInBackground(String... params)
		{
			mBll = new BllFeedback().postFeedback(mContext, mContent);
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// A null Bll and a result not marked as succeeded both count as a failed send.
			if (mBll == null || !mBll.mResult.isSucceed())
			{
				UMessage.show(mContext, R.string.feed_error_send);
			}
			else
			{
				UMessage.show(mContext, R.string.feed_suc_send);
			}
		}
	}
}
