/*
 * Abstract MivorioActivity base that also requires handling list item clicks.
 */
package com.mivorio.dev654108.app650243;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
