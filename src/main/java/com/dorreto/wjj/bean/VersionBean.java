/*
 * Server-described app release with every field a public String; UpdateUtils builds it from JSON
 * data and requires all but createDate to be non-null.
 */
package com.dorreto.wjj.bean;

public class VersionBean {
	public String version;
	public String apkSize;
	public String apkDesc;
	public String apkUrl;
	public String isForceUpdate; //是否强制更新 Y-强制更新，N-不强制更新
	public String createDate;
	
	public VersionBean(String version, String apkSize, String apkDesc,
			String apkUrl, String isForceUpdate, String createDate) {
		this.version = version;
		this.apkSize = apkSize;
		this.apkDesc = apkDesc;
		this.apkUrl = apkUrl;
		this.isForceUpdate = isForceUpdate;
		this.createDate = createDate;
	}
}
