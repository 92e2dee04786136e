// Stand-in for the Cocos2d-x engine's network helper (the engine is not on these machines): it keeps
// the context it is given.
package org.cocos2dx.utils;

import android.content.Context;

public class PSNetwork {
	static Context mContext;

	public static void init(Context context) {
		mContext = context;
	}
}
