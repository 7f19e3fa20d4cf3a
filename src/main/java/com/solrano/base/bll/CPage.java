/*
 * Paging state shared between callers and BllObject.request. p is the last requested page (0
 * before any fetch), and request increments it before each call. The server's page tag overwrites
 * size, total and the next-page flag, and sets index to 1. reset returns to the start while
 * keeping the page size.
 */
package com.solrano.base.bll;

import java.io.Serializable;

public class CPage implements Serializable , Cloneable{

	public static final int PAGE_SIZE_DEFAULT = 20;
	private static final long serialVersionUID = 4120305485113563568L;
	
	private int mP = 0;
	private int mPagesize = PAGE_SIZE_DEFAULT;
	private int mTotal = 0;
	private boolean mIsnextpage = false;
	private int mIndex = 0;
	
	public CPage() {
		
	}
	public CPage(int pagesize) {
		mPagesize = pagesize;
	}
	
	public CPage(int p, int pagesize){
		mP = p;
		mPagesize = pagesize;
	}
	
	public CPage(int p, int pagesize, int total) {
		mP = p;
		mPagesize = pagesize;
		mTotal = total;
	}
	
	public void setIsnextpage(boolean b){
		mIsnextpage = b;
	}
	
	public boolean getIsnextpage(){
		// Differs from hasNextPage only for negative p.
		return mIsnextpage && mP != 0;
	}
	
	public boolean hasNextPage(){
		return mIsnextpage && mP > 0;
	}
	   
	public void setP(int p){
		mP = p;
	}
	
	public int getP(){
		return mP;
	}
	
	public void setPagesize(int size){
		mPagesize = size;
	}
	
	public int getPagesize(){
		return mPagesize;
	}
	
	public void setTotal(int total){
		mTotal = total;
	}
	
	public int getTotal(){
		return mTotal;
	}
		
	public void setIndex(int index){
		mIndex = index;
	}
	
	public int getIndex(){
		return mIndex;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Number of pages, rounded up. A total of 45 with size 20 gives 44/20+1 = 3, and a total of 0
	 * gives 1.
	 */
	public int getTotalNow(){
		return (getTotal() - 1) / getPagesize() + 1;
	}
	
	/**
	 * Same format that BllHttp appends to request parameters.
	 */
	public String getInParamsStyle(){
		return "p="+getP() +"&total="+getTotal()+"&pagesize="+getPagesize();
	}
	
	/**
	 * Page size is deliberately left unchanged.
	 */
	public void reset(){
		mP = 0;
		mIsnextpage = false;
		mTotal = 0;
		mIndex = 0;
	}
}
