/*
 * Collects the server endpoint addresses the client uses as public static final String constants,
 * grouped by feature under the short comments between them. None of them includes a query string,
 * and nothing here builds or changes them at runtime.
 */
package com.solrano.soft.config;

/**
 * 数据bean 访问接口常量
 */
public class UrlCfg {

	/**
	 * Every endpoint in this class shares one host and the same /client/ path prefix, so moving the server means
	 * editing each constant in this class.
	 */
	public static final String	URL_HOME			= "http://app.softmarket.example/client/toplist.aspx";
	/**
	 * Each constant is a compile-time String constant, so Java inlines its value into the classes
	 * that reference it, and those classes must be recompiled when it changes.
	 */
	public static final String	URL_CATE			= "http://app.softmarket.example/client/classlist.aspx";
	
	public static final String	URL_CATE_LIST			= "http://app.softmarket.example/client/applist.aspx";
	
	public static final String	URL_SOFT_DETAIL			= "http://app.softmarket.example/client/appdetail.aspx";
	public static final String	URL_SOFT_COMMEND			= "http://app.softmarket.example/client/apprelate.aspx";
	public static final String URL_SOFT_UPDATE = "http://app.softmarket.example/client/appcheck.aspx";
	
	// 搜索
	public static final String	URL_HOT_KEY 	 = "http://app.softmarket.example/client/searchkey.aspx";
	public static final String	URL_SEARCH 	 = "http://app.softmarket.example/client/search.aspx";
	// 评论
	public static final String	URL_RLY_ADD 	 = "http://app.softmarket.example/client/rly.aspx";
	public static final String	URL_RLY_LIST 	 = "http://app.softmarket.example/client/rlylist.aspx";
	// 收藏
	public static final String URL_FAV_ADD = "http://app.softmarket.example/client/addfav.aspx";
	public static final String URL_FAV_LIST = "http://app.softmarket.example/client/favlist.aspx";
	public static final String URL_DOWN_MY = "http://app.softmarket.example/client/downlist.aspx";
	// 分享
	public static final String URL_SHARE_ADD = "http://app.softmarket.example/client/addshare.aspx";
	public static final String URL_SHARE_LIST = "http://app.softmarket.example/client/sharelist.aspx";

	
	// 专题
	public static final String	URL_THEME 	 = "http://app.softmarket.example/client/ZtApp/ztapplist.aspx";
	/**
	 * The two theme endpoints sit one level deeper, under ZtApp/, while most others sit directly
	 * under /client/.
	 */
	public static final String	URL_THEME_LIST 	 = "http://app.softmarket.example/client/ZtApp/ztapp.aspx";
	
	// Paper
	public static final String	URL_PAPER_CATE	 = "http://app.softmarket.example/client/paperclass.aspx";
	public static final String	URL_PAPER_LIST 	 = "http://app.softmarket.example/client/paper.aspx";
	
	// 铃声************************************************************************
	public static final String	URL_RING_CATE			= "http://app.softmarket.example/client/Ring/class.aspx";
	/**
	 * The ring endpoints likewise use a Ring/ sub-path.
	 */
	public static final String	URL_RING_LIST			= "http://app.softmarket.example/client/Ring/ringlist.aspx";
	
	/**
	 * Grouped with the ring constants, but it points at plug.aspx directly under /client/.
	 */
	public static final String	URL_VOICE 	 = "http://app.softmarket.example/client/plug.aspx";

	//user
	public static final String URL_USER_SIGN = "http://app.softmarket.example/client/setinfo.aspx";
	
	// 美化**************************************************************************
	public static final String	URL_PRETTIFY_LIST	 = "http://app.softmarket.example/client/diy.aspx";
	public static final String	URL_PRETTIFY_DETAIL  = "http://app.softmarket.example/client/diydetail.aspx";	
	
	
}
