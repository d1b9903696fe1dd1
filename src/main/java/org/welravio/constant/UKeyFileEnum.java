/*
 * Names the files and directories the SDK stores on a UKey or a host, together with two type
 * codes, as fixed strings read through getFileName. The bare names, such as key-info.json or the
 * .p7 key files, carry no separator. The entries that start with a backslash can be added straight
 * onto a directory string.
 */
package org.welravio.constant;

public enum UKeyFileEnum {

    /**
     * Ukey标识文件
     */
    SKF_UKEY_TAG_FILE("key-info.json"),

    /**
     * Ukey所属文件
     */
    SKF_UKEY_OWN_FILE("owner-info.json"),

    /**
     * review文件标识
     */
    SKF_ADMIN_REVIEW_FILE("review.init"),

    SKF_UKEY_CERT_FILE("admin.cert"),

    /**
     * 红KEY创建
     */
    SKF_UKEY_REVIEW_CERT_FILE("review.cert"),

    /**
     * 签名证书
     */
    HAFS_UKEY_SIGN_CERT_FILE("admin-sign.cert"),

    /**
     * UKEY身份匹配存储
     */
    HAFS_UKEY_MAC_MATCH("\\properties.txt"),

    /**
     * 日志存储
     */
    HAFS_UKEY_LOGS_DIR("\\logs"),

    /**
     * 上报存储
     */
    HAFS_UKEY_REPORT_DIR("\\report"),

    /**
     * 上报签名存储
     */
    HAFS_UKEY_REPORT_SIGN_DIR("\\report-sign"),

    /**
     * 复审存储
     */
    HAFS_UKEY_REVIEW_DIR("\\review"),

    /**
     * 复审签名存储
     */
    HAFS_UKEY_REVIEW_SIGN_DIR("\\review-sign"),

    /**
     * This entry and the two after it have no doc comments, but like the directories above they
     * begin with a backslash, so string concatenation puts them under a parent path.
     */
    HAFS_UKEY_NEED_REVIEW_DIR("\\need-review"),

    HAFS_UKEY_REPORT_INFO_DIR("\\report-info"),

    HAFS_UKEY_REVIEW_INFO_DIR("\\review-info"),

    /**
     * 报告SKF异或密钥存储(弃用)
     */
    @Deprecated
    HAFS_UKEY_MAIN_KEY_FILE("main.p7"),

    /**
     * 报告TECS异或密钥存储
     */
    HAFS_UKEY_MAIN_REPORT_KEY_FILE("main-report.p7"),

    /**
     * 复审TECS异或密钥存储
     */
    HAFS_UKEY_MAIN_REVIEW_KEY_FILE("main-review.p7"),

    /**
     * 报告SKF + 复审TECS异或密钥存储
     */
    HAFS_UKEY_MAIN_ALL_KEY_FILE("main-all.p7"),

    /**
     * 上报
     */
    HAFS_UKEY_REPORT_TYPE("1"),

    /**
     * 复审
     */
    HAFS_UKEY_REVIEW_TYPE("2");


    /**
     * This field also holds "1" and "2" for the report and review types, so not every value here
     * is a name on disk.
     */
    private final String fileName;

    UKeyFileEnum(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
