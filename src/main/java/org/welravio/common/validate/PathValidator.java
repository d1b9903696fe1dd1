/*
 * Checks backslash-separated paths against one pattern and splits paths into their segments.
 */
package org.welravio.common.validate;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class PathValidator {
    /***
     * 路径表达式
     */
    public static final String PATH = "^\\\\[\\w\\p{IsHan}-]*(\\\\[\\w\\p{IsHan}-]+)*$";
    /***
     * 针对window系统生效，已废弃
     */
    @Deprecated
    public static final String PATH_WINDOW = "^[a-zA-Z]:\\\\(?:[^\\\\\\p{IsHan}]+\\\\){0,4}[^\\\\\\p{IsHan}]*$";

    /***
     * 路径每级只允许字母、数字、下划线、中文和-，层级数不做限制
     */
    private static final Pattern PATH_PATTERN =Pattern.compile(PATH);

    /***
     * 路径表达式校验
     */
    public static boolean isValidPath(String path){
        // Matches the whole string: \a\b-1 passes, a\b fails for lacking the leading backslash,
        // and a lone \ passes because the first segment may be empty.
        return PATH_PATTERN.matcher(path).matches();
    }

    public static List<String> splitPath(String path){
        // Expects a path that passed isValidPath: it drops the leading backslash and splits on the
        // rest, so \a\b gives [a, b]; the returned list is fixed-size.
        return Arrays.asList(path.substring(1).split("\\\\"));
    }

}
