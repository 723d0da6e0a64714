package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import dictionary.update.DictionaryFileInfo;
import dictionary.update.FileDigests;

import java.io.File;
import java.math.BigInteger;

/**
 * Node ids in the DictionaryFileInfo form "t-h-p-q": t the server time in seconds (8 base-32
 * digits), h the file's size (6) and SHA-1 (32), p and q the two groups before it in the previous
 * head's id, so each id names its content and the two nodes it follows.
 */
final class NodeIdUtil {

    private NodeIdUtil() {
    }

    /** The previous head's first two 38-digit groups, or zero groups when there is none. */
    static String extractNodeIdPart(String nodeId) {
        if (nodeId == null || !DictionaryFileInfo.isValidFormat(nodeId)) {
            return DictionaryFileInfo.zeroCode() + "-" + DictionaryFileInfo.zeroCode();
        }
        return nodeId.substring(9, 9 + 38 + 1 + 38);
    }

    /** Returns "" when the file can't be hashed or is too large for six digits. */
    static String buildNodeIdFromFile(Long serverMillis, File file, String previousPart) {
        String sha1 = FileDigests.sha1Hex(file.getAbsolutePath());
        if (sha1.length() != 40 || file.length() >= (1L << 30)) {
            return "";
        }
        String id = pad(Long.toString(serverMillis / 1000L, 32), 8) + "-"
                + pad(Long.toString(file.length(), 32), 6) + pad(new BigInteger(sha1, 16).toString(32), 32)
                + "-" + previousPart;
        return DictionaryFileInfo.isValidFormat(id) ? id : "";
    }

    private static String pad(String digits, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }
}
