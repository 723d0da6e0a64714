package com.taltero.mobile.core.sync.porting.SharedAtokSy;

/**
 * This device as registered on the server: its id, group, title, link and app version.
 */
final class TerminalInfo {
    final String uuid;
    final int groupId;
    final String title;
    final String url;
    final String version;

    TerminalInfo(String uuid, int groupId, String title, String url, String version) {
        this.uuid = uuid;
        this.groupId = groupId;
        this.title = title;
        this.url = url;
        this.version = version;
    }
}
