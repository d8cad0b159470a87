/*
 * Mutable pair of a page number and a type flag, bigPage or smallpage.
 */
package com.telverel.wifidocutil;

public class Page {
	  public int pageNum = 0;
	  public int type = 0;
	  public static final int bigPage  =0;
	  public static final int smallpage  =1;
	  public Page(int pageNum,int type){
		  this.pageNum = pageNum;
		  this.type = type;
	  }
}
