/*
 * Turns territory rows from a cursor into Territory objects, or into name/id string maps for a
 * selection list headed by a placeholder entry. A private helper builds the same name/id map shape
 * from a JSON place.
 */
package com.melronor.ima.support;

import android.database.Cursor;

import com.melronor.ima.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Territory {

	private int ID;
	private String TNAME;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		this.ID = iD;
	}

	public String getTNAME() {
		return TNAME;
	}

	public void setTNAME(String tNAME) {
		this.TNAME = tNAME;
	}

	public Territory(int ID, String TNAME) {
		this.ID = ID;
		this.TNAME = TNAME;
	}

	public Territory() {

	};

	/**
	 * Reads from the cursor's current position onward with moveToNext, so rows already passed are
	 * skipped. An empty cursor gives an empty list, not null.
	 */
	public static List<Territory> parseTerritory(Cursor c) {
		List<Territory> TList = new ArrayList<Territory>();
		Territory T = null;
		while (c.moveToNext()) {
			T = new Territory();
			T.setID(c.getInt(c.getColumnIndex("territory_id")));
			T.setTNAME((c.getString(c.getColumnIndex("territory_name"))));
			TList.add(T);
		}
		return TList;
	}

	/**
	 * The list always begins with a name "Select", id "0" entry, so two territory rows give three
	 * maps, with the real rows at indexes 1 and 2. Ids are kept as strings.
	 */
	public static List<HashMap<String, String>> parseTerritoryNames(Cursor c) {
		List<HashMap<String, String>> TList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> T =  new HashMap<String,String>();
		T.put("name", "Select");
		T.put("id", "0");
		TList.add(T);
		while (c.moveToNext()) {
			T = new HashMap<String,String>();
			String name = c.getString(c.getColumnIndex("territory_name"));
			String id = c.getString(c.getColumnIndex("territory_id"));
			T.put("name", name);
			T.put("id", id);
			
			TList.add(T);
		}
		return TList;
	}

	/**
	 * Parses a place JSON object into a map with "name" and "id".
	 */
	private HashMap<String, String> getPlace(JSONObject jplace) {
		// The map ends up with both keys or with neither. A missing "id" or "reference" throws
		// before "id" is put, the exception is logged and the empty map is returned. The name is
		// taken from the "reference" field.
		String id = "";
		HashMap<String, String> place = new HashMap<String, String>();
		try {
			id = jplace.getString("id");
			place.put("name", jplace.getString("reference"));
			place.put("id", id);

		} catch (JSONException e) {
			LogUtils.e("Exception", e.getMessage());
		}
		return place;
	}
}
