/*
 * Single-method callback; onChange passes no detail of what changed.
 */
package zte.com.cn.cloudnotepad.skitch.iface;

public interface IDoodleChangeListener {

	public void onChange();
}
