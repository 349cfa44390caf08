/*
 * Marker subtype of ISkitch that declares no members of its own.
 */
package zte.com.cn.cloudnotepad.skitch.iface;

public interface IDoodle extends ISkitch {
	
}
