/*
 * Fixed cloud folder path for backups, and the prefix for temporary directory names.
 */
package zte.com.cn.cloudnotepad.backup;

/**
 * 云盘备份和恢复的常量
 */
public interface BackupRestoreConstants {
    String CLOUD_ROOT_DIR = "/apps/zte/\u6211\u7684\u7b14\u8bb0";
    String TEMP_DIR_PREFIX = "temp_";
}
