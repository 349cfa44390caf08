/*
 * State-holder contract offering a new flag, an emptiness test, copying and destruction.
 */
package zte.com.cn.cloudnotepad.skitch.iface;

public interface ISkitchMeta {
	
	public void onDestroy();
	
	public void setIsNew(boolean val);
	
	public boolean isNew();
	
	public boolean isEmpty();
	
	public ISkitchMeta copy();
}
