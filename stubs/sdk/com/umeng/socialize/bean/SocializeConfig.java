// Stand-in for the Umeng social SDK share-board configuration: which platforms the board
// shows and in what order.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {

	private final List<SHARE_MEDIA> order = new ArrayList<SHARE_MEDIA>(Arrays.asList(SHARE_MEDIA.values()));
	private final List<SHARE_MEDIA> removed = new ArrayList<SHARE_MEDIA>();

	public void removePlatform(SHARE_MEDIA... platforms) {
		for (SHARE_MEDIA p : platforms) {
			if (!removed.contains(p)) {
				removed.add(p);
			}
		}
	}

	public void setPlatformOrder(SHARE_MEDIA... platforms) {
		order.clear();
		order.addAll(Arrays.asList(platforms));
	}

	/** The platforms the share board shows, in order. */
	public List<SHARE_MEDIA> getPlatforms() {
		List<SHARE_MEDIA> list = new ArrayList<SHARE_MEDIA>(order);
		list.removeAll(removed);
		return list;
	}
}
