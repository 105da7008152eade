/*
 * Declares one callback that takes an Android Message for the implementer to handle.
 */
package com.lorleren.tools;

import android.os.Message;

public interface baseInterface {
	public void handlerFunction(Message message);
}
