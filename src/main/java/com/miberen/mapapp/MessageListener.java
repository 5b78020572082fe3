/*
 * Package-private callback that receives text messages and a separate onDone notification.
 */
package com.miberen.mapapp;

interface MessageListener {

	void onMessage(String message);

	void onDone();

}
