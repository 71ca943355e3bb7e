package org.jumborss.worldnews;

import feed.reader.app.ui.MainActivity;

/**
 * The launcher: the main screen itself (All items, the drawer), under the name the deep-link
 * screen falls back to.
 */
public class OnlineActivity extends MainActivity {
}
