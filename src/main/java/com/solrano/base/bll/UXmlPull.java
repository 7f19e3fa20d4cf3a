/*
 * Runs an Android XmlPullParser over mInStream and turns each pull event into a callback that
 * subclasses override. read() decodes the stream as UTF-8, dispatches the current event, then
 * advances, until END_DOCUMENT. It then calls endDocument and closes the stream. The name, text
 * and attribute getters read the parser's current position, so they only work inside callbacks
 * while read() is running.
 */
package com.solrano.base.bll;

import android.util.Xml;

import com.solrano.base.utils.UConvert;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 描述:XmlPull（xml解析）
 * 说明: xml 标签规划:
 *			<总标签>
 *				<标签1>文本</标签1>
 *				<标签2><标签5/><标签6/></标签2>
 *			<总标签/>
 */
public abstract class UXmlPull {
	/**
	 * Set only when read() is called with no stream; any later read() then returns at its first
	 * event, without calling endDocument or closing the stream.
	 */
	private boolean mEnd = false;
	/**解析引擎**/
	private XmlPullParser mXmlpull = null;
	/**当前节点type**/
	private int mEventCode = XmlPullParser.START_DOCUMENT;//当前事件标志
	/**流**/
	public InputStream mInStream;
	
	/**主构造**/
	public UXmlPull(){}
	/**构造**/
	public UXmlPull(InputStream instream) throws Exception{
		mInStream = instream;
	}
	
	//==============================================================protected方法-回调
	
	/**开始解析xml文档回调**/
	protected void startDocument() throws Exception{}
	/**解析xml文档结束回调**/
	protected void endDocument() throws Exception{}
	/**开始解析标签回调**/
	protected void startTag(String name) throws Exception{}
	/**解析标签结束回调**/
	protected void endTag(String name) throws Exception{}
	/**解析文本回调**/
	public void text() throws Exception{}
	/**判断结束**/
	public abstract boolean isEmpty();
	//------------------------------------------------------------------------------------
	
	//==============================================================public方法
	/**得到当前Tag Name**/
	public String getName(){
		return mXmlpull.getName();
	}
	/**得到当前文本**/
	public String getText()throws Exception{
		// nextText() needs the parser on a start tag and leaves it on the matching end tag.
		// read()'s next() then steps past that end tag, so endTag is not called for an element
		// whose text was read here.
		return mXmlpull.nextText();
	}
	/**解析文本为int**/
	public int getTextInt()throws Exception{
		// Consumes the element the same way as getText() before converting the text with
		// UConvert.toInt.
		return UConvert.toInt(mXmlpull.nextText());
	}
	//------------------------------------------------------------------------------------
		
	//==============================================================public方法
	/**开始解析**/
	public void read() throws Exception{
		if(mInStream!=null){
			mXmlpull = Xml.newPullParser();
			// The encoding is fixed to UTF-8 whatever the document declares.
			mXmlpull.setInput(mInStream, "utf-8");
			mEventCode = mXmlpull.getEventType();
			while (mEventCode != XmlPullParser.END_DOCUMENT) {
				
				if(mEnd){
					return;
				}else{
					switch (mEventCode) {
						case XmlPullParser.START_DOCUMENT:
							startDocument();
							break;
						case XmlPullParser.START_TAG:
							startTag(getName());
							break;
						case XmlPullParser.END_TAG:
							endTag(getName());
							break;
						case XmlPullParser.TEXT:
							text();
							break;
						case XmlPullParser.END_DOCUMENT:
							endDocument();
							break;
					}
					// Advancing only after the callback keeps the parser on the event the callback
					// was given.
					mEventCode = mXmlpull.next();
				}
			}
			// Reached only when the loop sees END_DOCUMENT. If a callback throws, neither this nor
			// the close below runs.
			endDocument();
			mInStream.close();
		}else{
			mEnd = true;
		}
	}
	/**得到当前Tag属性数量**/
	public int getAttributeCount(){
		return mXmlpull.getAttributeCount();
	}
	
	/**是否有该Tag属性**/
	public boolean isAttributeName(String name,int index){
		// index must be below getAttributeCount(); the name comparison is case-sensitive.
		return mXmlpull.getAttributeName(index).equals(name);
	}
	/**获取当前Tag属性值**/
	public String getAttributeValue(int index){
		return mXmlpull.getAttributeValue(index);
	}
	/**获取当前Tag属性值**/
	public int getAttributeValueInt(int index){
		return UConvert.toInt(getAttributeValue(index));
	}
	
	//------------------------------------------------------------------------------------
}
