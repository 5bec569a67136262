/*
 * Constants for a content provider of group records: the authority, two content URIs built from it
 * (a group list and a single item), their MIME types, a default sort order and two column names,
 * next to the inherited BaseColumns _ID.
 */
package com.lannovia.tuoba.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class GroupProviderData {

	public static final String AUTHORITY = "com.lannovia.tuoba.provider";

	public static final class GroupProviderMetaData implements BaseColumns {
		public static final Uri GROUPS_CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/group");
		public static final Uri GROUP_ITEM_URI = Uri.parse("content://"
				+ AUTHORITY + "/item");
		public static final String CONTENT_TYPE_ALL = "vnd.android.cursor.dir/group";
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/group_item";
		/**
		 * Sorts by _id descending, so the highest id comes first.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id desc";
		public static final String GROUP_ICON = "group_icon";
		public static final String EASEMOB_GROUPID = "easemob_group_id";

	}
}
