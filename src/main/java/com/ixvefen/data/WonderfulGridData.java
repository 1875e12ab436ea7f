/*
 * Pairs a list of events with a view type code, one of the TYPE constants; typeOfView is zero
 * until set, matching none of them.
 */
package com.ixvefen.data;

import java.util.ArrayList;

public class WonderfulGridData {

	public static final int TYPE_ONE=1,
	TYPE_TWO=2,
	TYPE_THREE=3,
	TYPE_FOUR=4;
	
	private ArrayList<EventData> dataList;
	
	private int typeOfView;

	public ArrayList<EventData> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<EventData> dataList) {
		this.dataList = dataList;
	}

	public int getTypeOfView() {
		return typeOfView;
	}

	public void setTypeOfView(int typeOfView) {
		this.typeOfView = typeOfView;
	}
	
	
}
