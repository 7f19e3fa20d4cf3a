/*
 * Loads the replies to one topic and parses each rly element into a Reply kept in myReplys.
 * getRlyList formats the topic id, calls BllObject.Get with the page, and returns the result or
 * this object when Get gives null. startTag fills the open reply from its child tags, and endTag
 * adds it to the list.
 */
package com.solrano.soft.bll;

import android.content.Context;

import com.solrano.base.bll.BllObject;
import com.solrano.base.bll.BllXmlPull;
import com.solrano.base.bll.CPage;
import com.solrano.soft.bean.Reply;
import com.solrano.soft.config.UrlCfg;

import java.util.ArrayList;

/**
 *  回复列表
 */
public class BllReply extends BllXmlPull {
	private static final long serialVersionUID = 9160519441785792695L;
	/**
	 * Reply under construction; transient, so it is not serialized.
	 */
	transient Reply reply;
	public ArrayList<Reply> myReplys = new ArrayList<Reply>(20);
	
	@Override
	public boolean isEmpty() {
		// Empty means no rly element was parsed.
		return myReplys.isEmpty();
	}
	
	public BllReply getRlyList(Context context, int topicId, CPage page){
		// topicId 42 gives "topicid=42".
		String urlParam = String.format("topicid=%d", topicId);
		BllReply b = (BllReply) BllObject.Get(this, context, UrlCfg.URL_RLY_LIST, urlParam, page);
		return b!=null?b:this;
	}

	@Override
	public void startTag(String tagName) throws Exception {
		if ("rly".equals(tagName)) {
			reply = new Reply();
		} else if(reply != null){
			// Child tags count only inside an open rly element; otherwise the superclass handles
			// them.
			if("rid".equals(tagName)){
				reply.rlyId = getTextInt();
			}else if("userid".equals(tagName)){
				reply.userId = getTextInt();
			}else if("nick".equals(tagName)){
				reply.userNick = getText();
			}else if("star".equals(tagName)){
				reply.score = getTextInt();
			}else if("content".equals(tagName)){
				reply.content = getText();
			}else if("writetime".equals(tagName)){
				reply.rTime = getText();
			}else if("vsname".equals(tagName)){
				reply.rVersion = getText();
			}else if("floors".equals(tagName)){
				reply.floor = getText();
			}else {
				super.startTag(tagName);
			}
		}else {
			super.startTag(tagName);
		}
	}
	
	@Override
	protected void endTag(String tagName) throws Exception {
		// Only closing an open rly element stores it, and the field is reset so the next rly
		// starts fresh.
		if(reply != null && "rly".equals(tagName)){
			myReplys.add(reply);
			reply = null;
		}else {
			super.endTag(tagName);
		}
	}
	
}
