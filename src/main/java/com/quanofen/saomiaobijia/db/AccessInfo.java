/*
 * A mutable holder for one row of scan history, passed to and from InfoHelper. Each field starts
 * out holding the name of its own column, so any value never set is stored or read as that name.
 * ID is read only by InfoHelper.update, to build its where clause.
 */
package com.quanofen.saomiaobijia.db;

public class AccessInfo {
	/**
	 * getAccessInfos and getAccessInfo never set this field, so the objects they return keep "_id"
	 * here.
	 */
	private String ID = "_id";
	private String SaoMaID = "SaoMaID";
	private String SaoMaImageName = "SaoMaImageName";
	private String SaoMaType = "SaoMaType";
	private String SaoMaTypeContent = "SaoMaTypeContent";
	private String SaoMaContent = "SaoMaContent";
	private String SaoMaTime = "SaoMaTime";
	private String SaoMaPrice = "SaoMaPrice";
	private String SaoMaPlace = "SaoMaPlace";

	public String getSaoMaID() {
		return SaoMaID;
	}

	public void setSaoMaID(String saoMaID) {
		SaoMaID = saoMaID;
	}

	public String getSaoMaImageName() {
		return SaoMaImageName;
	}

	public void setSaoMaImageName(String saoMaImageName) {
		SaoMaImageName = saoMaImageName;
	}

	public String getSaoMaType() {
		return SaoMaType;
	}

	public void setSaoMaType(String saoMaType) {
		SaoMaType = saoMaType;
	}

	public String getSaoMaTypeContent() {
		return SaoMaTypeContent;
	}

	public void setSaoMaTypeContent(String saoMaTypeContent) {
		SaoMaTypeContent = saoMaTypeContent;
	}

	public String getSaoMaContent() {
		return SaoMaContent;
	}

	public void setSaoMaContent(String saoMaContent) {
		SaoMaContent = saoMaContent;
	}

	public String getSaoMaTime() {
		return SaoMaTime;
	}

	public void setSaoMaTime(String saoMaTime) {
		SaoMaTime = saoMaTime;
	}

	public String getSaoMaPrice() {
		return SaoMaPrice;
	}

	public void setSaoMaPrice(String saoMaPrice) {
		SaoMaPrice = saoMaPrice;
	}

	public String getSaoMaPlace() {
		return SaoMaPlace;
	}

	public void setSaoMaPlace(String saoMaPlace) {
		SaoMaPlace = saoMaPlace;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

}
