/*
 * Plain holder pairing a friend's name with a mobile number.
 */
package com.dorreto.wjj.bean;

public class ContactBean {
	public String friendName;
	public String friendMobile;

	public ContactBean(String friendName, String friendMobile) {
		this.friendName = friendName;
		this.friendMobile = friendMobile;
	}
}
