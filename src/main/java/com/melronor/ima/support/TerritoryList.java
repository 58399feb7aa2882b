/*
 * Groups a message, a status string and a list of Territory objects. The list is stored and
 * returned as the same reference, so a change made through either side is seen by the other.
 */
package com.melronor.ima.support;

import java.util.List;

public class TerritoryList {

	private String TerrdetMsg;
	private String TerrdetSts;
	private List<Territory> TerrdetList;

	public TerritoryList() {
	}

	public TerritoryList(String TerrdetMsg, String TerrdetSts,
			List<Territory> TerrdetList) {
		this.TerrdetMsg = TerrdetMsg;
		this.TerrdetSts = TerrdetSts;
		this.TerrdetList = TerrdetList;
	}

	public String getTerrdetMsg() {
		return TerrdetMsg;
	}

	public void setTerrdetMsg(String TerrdetMsg) {
		this.TerrdetMsg = TerrdetMsg;
	}

	public String getTerrdetSts() {
		return TerrdetSts;
	}

	public void setTerrdetSts(String TerrdetSts) {
		this.TerrdetSts = TerrdetSts;
	}

	public List<Territory> getTerritoryList() {
		return TerrdetList;
	}

	public void setTerritoryList(List<Territory> TerrdetList) {
		this.TerrdetList = TerrdetList;
	}

}
