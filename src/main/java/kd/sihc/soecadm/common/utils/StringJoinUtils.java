/*
 * Joins texts with a full-width semicolon, through one shared instance that getInstance returns.
 */
package kd.sihc.soecadm.common.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 文本拼接工具
 */
public class StringJoinUtils {
    private static final StringJoinUtils INSTANCE = new StringJoinUtils();

    public static StringJoinUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 以“；”拼接非空文本
     *
     * @param texts 文本
     * @return 拼接结果
     */
    public String getJoinStr(String... texts) {
        // Nulls are dropped before trimming, and blank texts after it. For example, (" a ", null,
        // "", "b") gives "a；b", and no usable text gives "".
        return Arrays.stream(texts).filter(Objects::nonNull).map(String::trim).filter(s -> !s.isEmpty())
            .collect(Collectors.joining("；"));
    }
}
