// Stand-in for the cocos2d-x engine's activity: the engine, its GL view and renderer are not in this repository.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty body, unlike cocos2d-x's Cocos2dxActivity, whose onCreate builds its GL surface view.
 */
public class Cocos2dxActivity extends Activity {
}
