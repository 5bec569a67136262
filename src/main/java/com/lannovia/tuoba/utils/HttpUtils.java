/*
 * Sends Volley requests through the application's shared queue and fetches one group's details.
 * getGroupInfoByGroupId posts the saved token and the group id. On status 1 it stores each member
 * as a user if absent, then writes the group fields and a comma-joined member id list into
 * table_group_info. Any other status shows the server's message as a toast, and Volley errors show
 * the text from VolleyErrorHelper.
 */
package com.lannovia.tuoba.utils;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.TuobaApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

	/**
	 * Adds the request to the app queue under the given tag, then starts the queue.
	 */
	public static void startVolley(Request req, String TAG) {
		TuobaApplication.getInstance().addToRequestQueue(req, TAG);
		TuobaApplication.getInstance().getRequestQueue().start();
	}

	public static void syncGroupInfo(String TAG, final Context mContext) {

	}

	public static void getGroupInfoByGroupId(final String groupId,
			final Context context) {
		Map<String, String> params = new HashMap<String, String>();
		// The token is read from shared preferences under token_key, with an empty string as the
		// default.
		params.put("token", SpUtils.get(context, "token_key", "")
				.toString());
		params.put("group_id", groupId);
		startVolley(
				new NormalPostRequest("https://api.example/tuoba/group/title",
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									String ret = response
											.getString("status");
									// The status arrives as a string and is parsed to an int; only
									// 1 counts as success.
									switch (Integer.valueOf(ret)) {
									case 1:
										JSONObject jb = response
												.getJSONObject("data");
										JSONObject group_info = jb
												.getJSONObject("groupInfo");
										ContentValues group_value = new ContentValues();
										// The requested group id, not a server field, becomes the
										// row's _id.
										group_value.put(
												"_id",
												groupId);
										group_value
												.put("group_nick",
														group_info
																.getString("group_name"));
										group_value
												.put("group_icon",
														group_info
																.getString("icon"));
										group_value.put("easemob_group_id", group_info.getString("easemobId"));
										group_value.put("end_date", group_info.getString("release_time"));
										group_value.put("group_category", group_info.getString("title_id"));
										group_value.put("self_introduce_in_group", group_info.getString("say_hello"));
										StringBuffer sb = new StringBuffer();
										JSONArray array = jb
												.getJSONArray("memberList");
										for (int i = 0; i < array.length(); i++) {
											JSONObject json = array
													.optJSONObject(i);
											String user_id = json
													.getString("user_id");
											String nick = json
													.getString("nick");
											String photo = json
													.getString("photo");
											// Example: members 7 and 12 build "7,12,", and the cut
											// below gives "7,12".
											sb.append(user_id).append(",");
											Utils.insertUserIfNotInDb(
													TuobaApplication
															.getInstance()
															.getMyDao(),
													user_id, nick, photo);
										}
										// member ids joined by commas, without the trailing one
										group_value
												.put("group_members",
														sb.length() > 0 ? sb.subSequence(
																0,
																sb.lastIndexOf(","))
																.toString() : "");
										// The row is written only after the member loop, so a
										// JSONException there leaves no group row, although users
										// inserted earlier stay.
										TuobaApplication
												.getInstance()
												.getMyDao()
												.insertData(
														"table_group_info",
														group_value);

										break;
									default:
										String message = response
												.getString("message");
										ToastUtils.showToast(context, message);
										break;
									}
								} catch (JSONException e) {
									// Parse failures are only logged; no toast is shown.
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								ToastUtils.showToast(context,
										VolleyErrorHelper
												.getMessage(error, context));
							}
						}, params), "getGroupInfoByGroupId");
	}
}
