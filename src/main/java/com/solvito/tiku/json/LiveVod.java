package com.solvito.tiku.json;

/**
 * A recorded live lesson as stored in the local database: its download status and saved file.
 */
public class LiveVod {

	public String status = "";
	public String localPath = "";
}
